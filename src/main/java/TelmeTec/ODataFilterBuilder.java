/*
 * Translates a parsed SQL query (its column list, criteria and ORDER BY) into OData query text: an
 * expand list, a filter expression, an order-by list and a count mode. Callers set options and the
 * column table with the setters, call parseQuery, then read the results through the getters.
 * setQueryTable must come before parseQuery because buildExpand walks that table directly. Column
 * names are mapped through the table's descriptors to internal names and dotted paths become slash
 * paths. Columns whose internal name starts with CData. are left out of the expand and order-by
 * and write no comparison in the filter. The OData version decides function names, how LIKE
 * becomes a string function and how literals are written.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.List;

public class ODataFilterBuilder {
	
  /**
   * Version held as a number. Values of 4.0 and above switch contains/substringof naming in
   * checkFunctionName and the literal types in functionArgTypes and formatLiteral.
   * buildStringMatch already uses contains() for any value above 3.0.
   */
  private double odataVersion = 3.0;
  /**
   * Lambda operator written in collection filters as column/any(x: x op value). setAnyValue keeps
   * the current value when given an empty one.
   */
  private String anyValue = "any";
  /**
   * Alias of the count column found by applyCountOnly; a parse with no count column leaves the
   * earlier value in place.
   */
  private String countKeyword = "count";
  /**
   * Pattern passed to DateFormatter when formatLiteral writes date-time and date-time-offset
   * literals; dateFormat and timeFormat serve date and time-of-day literals.
   */
  private String datetimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
  private String dateFormat = "yyyy-MM-dd";
  private String timeFormat = "HH:mm:ss";
  /**
   * Only the value ExpandAll changes buildExpand; any other value, including the empty default,
   * behaves as no mode.
   */
  private String expandMode = "";
 
  private DateFormatter formatter = new DateFormatter();
  
  /**
   * Results of the last parseQuery call. They hold these defaults until parseQuery runs and are
   * overwritten on each call.
   */
  private CountMode countMode = CountMode.NONE;
  private String expand = "";
  private String filter = "";
  private String orderBy = "";
  /**
   * Column names, compared without case, that add no expand entry and whose comparisons write
   * nothing to the filter, except filter, which becomes the pseudo-column read by buildCriteria. A
   * null array ignores nothing.
   */
  private String[] ignoredColumns = {""};
  
  /**
   * Lower-cased names from setExcludedColumns. A comparison naming one of them on either side is
   * skipped, which drops its enclosing groups as well. Null means no exclusions.
   */
  private List<String> excludedColumns = null;
  /**
   * Column table of the OData entity. findColumn looks names up here and buildExpand reads it
   * directly, so it must be set before parseQuery.
   */
  private ColumnList2 queryTable = null;
  
  /**
   * Passed through to DateFormatter.format for date, date-time and offset literals; time literals
   * are formatted without it.
   */
  protected boolean useAlternateFormat = false;

  //
  // Public Methods
  //

  public void parseQuery(ColumnSource queryExpression) throws ODataException {
  	// Runs first so countKeyword holds the count column's alias. The next line then sets countMode
  	// afresh, which also resets it to NONE for a query without a count column.
  	applyCountOnly(queryExpression);
  	countMode = resolveCountMode(queryExpression);
    // The three builders read only the query and the configuration fields, never each other's
    // results, so their order here does not change the output.
    expand = buildExpand(queryExpression);
    filter = buildFilter(queryExpression);
    orderBy = buildOrderBy(queryExpression);
  }

  public String getExpand() {
    return expand;
  }

  public String getOrderBy() {
    return orderBy;
  }

  public String getFilter() {
    return filter;
  }

  public CountMode getCountMode() {
    return countMode;
  }

  public String getInlineCountText() {
    if (countMode == CountMode.INLINE) {
      return "InlineCount";
    } else if (countMode == CountMode.COUNTONLY) {
      return "CountOnly";
    } else {
      return "None";
    }
  }

  public String getCountKeyword() {
    return countKeyword;
  }

  public void setODataVersion(String value) throws ODataException {
    // Takes effect on the next parseQuery; the current version is passed as the second argument to
    // StringUtil.parseDouble.
    odataVersion = StringUtil.parseDouble(value, odataVersion);
  }

  public void setQueryTable(ColumnList2 queryTable) {
    this.queryTable = queryTable;
  }

  public void setDatetimeFormat(String value) {
    datetimeFormat = value;
  }

  public void setDateFormat(String value) {
    dateFormat = value;
  }

  public void setTimeFormat(String value) {
    timeFormat = value;
  }

  public void setAnyValue(String value) {
    // An empty value is ignored, so the current operator stays in use.
    if (!StringUtil.isEmpty(value)) {
      anyValue = value;
    }
  }

  public void setIgnoredColumns(String[] ignoredColumns) {
    // A null array is allowed; isIgnoredColumn then matches nothing.
    this.ignoredColumns = ignoredColumns;
  }
  
  public void setUseAlternateFormat(boolean useAlternateFormat) {
    this.useAlternateFormat = useAlternateFormat;
  }

  public void setExpandMode(String mode) {
    // Compared with equals in buildExpand, so the mode name is case-sensitive and a null mode
    // fails there.
    this.expandMode = mode;
  }
  
  public void setExcludedColumns(String[] cols) {
  	// Replaces any earlier list. Names are lower-cased here because buildCriteria lower-cases the
  	// compared column name, so the match ignores case. A null array throws in the loop.
  	excludedColumns  = new ArrayList<String>();
  	for(String col : cols) {
  		excludedColumns.add(col.toLowerCase());
  	}
  }

	/**
	 * NONE when the query has no count column, COUNTONLY when the count column is the only
	 * selected column, INLINE when it sits beside others, e.g. a count column plus Name.
	 */
	public enum CountMode {
	  NONE,
	  COUNTONLY,
	  INLINE
  }
  
  //
  // Private Methods
  //

  private void applyCountOnly(ColumnSource queryExpression) {
    // see if count column exists
    boolean found = false;
    // Only a MetadataColumn named count, in any case, qualifies; a plain column reference named
    // count does not. The first match wins.
    for (ColumnBase column : queryExpression.getColumns()) {
      if (column instanceof MetadataColumn) {
        if (StringUtil.equalsIgnoreCase(column.getName(), "count")) {
          found = true;
          countKeyword = column.getAlias();
          break;
        }
      }
    }

    // count only or inline count on column
    if (found && queryExpression.getColumns().size() == 1) {
      countMode = CountMode.COUNTONLY;
    } else if (found) {
      countMode = CountMode.INLINE;
    }
  }

  /**
   * Same scan as applyCountOnly, but it returns the mode instead of writing fields, and returns
   * NONE when no count column is present.
   */
  private CountMode resolveCountMode(ColumnSource queryExpression) throws ODataException {
    CountMode mode = CountMode.NONE;

    // see if count column exists
    for (ColumnBase column : queryExpression.getColumns()) {
      if (column instanceof MetadataColumn) {
        if (StringUtil.equalsIgnoreCase(column.getName(), "count")) {
          if (queryExpression.getColumns().size() == 1) {
            mode = CountMode.COUNTONLY;
          } else {
            mode = CountMode.INLINE;
          }
          break;
        }
      }
    }

    return mode;
  }

  /**
   * Each selected column contributes the part of its internal name before the first dot, nested
   * function arguments included. selectTables starts as every non-CData table column and loses
   * each selected one, so at the end it holds the unselected columns. The result is empty when
   * every table column was selected and ExpandAll is off, and also when a wildcard is selected
   * without ExpandAll. With a wildcard and ExpandAll, every table prefix is expanded.
   */
  private String buildExpand(ColumnSource queryExpression) throws ODataException {
    List<String> used = new ArrayList<String>();
    List<String> selectTables = new ArrayList<String>();
  	StringBuilder sb = new StringBuilder();
  	
  	// create a unique list of the OData table fields
    for (int x = 0; x < queryTable.size(); x++) {
      // Internal names are used so they match the names appendColumnName later removes.
      String value = queryTable.getName(x);
      value = getColumnName(value);
      if (!isCDataColumn(value) && (!selectTables.contains(value))) {
        selectTables.add(value);
      }
    }

  	// build expand list from the column list
    boolean found = false;
  	for (ColumnBase item : queryExpression.getColumns()) {
  		if (item instanceof WildcardItem) {
  			// A wildcard discards entries gathered from earlier columns and ends the scan; columns
  			// after it are not looked at.
  			sb.setLength(0);
        found = true;
  			break;
  		} else if (item instanceof ColumnReference) {
  			appendColumnName(queryExpression, (ColumnReference) item, used, selectTables, sb);
      } else if (item instanceof MetadataColumn) {
  			appendFunctionColumns(queryExpression, (MetadataColumn) item, used, selectTables, sb);
  		}
  	}

    if (expandMode.equals("ExpandAll") || selectTables.size() != 0) {
      // selectTables is reused here as the seen-set. Example: table columns Name, Orders.Id and
      // Orders.Total give the prefixes Name, Orders and Orders, passed to appendUnique with the
      // used list.
      if (found && expandMode.equals("ExpandAll")) {
        selectTables.clear();

        String tableValue = "";
        for (int x = 0; x < queryTable.size(); x++) {
          //Get OData column
          ColumnDescriptor col = queryTable.get(x);
          String value = col.getName();
          value = getColumnName(value);
          if (!isCDataColumn(value) && !selectTables.contains(value)) {
            selectTables.add(value);
            //Only the part before the first '.' is used for the expand.
            if (value.indexOf('.') > 0) {
              tableValue = value.substring(0, value.indexOf('.'));
            } else {
              tableValue = value;
            }
            ODataPayloadBuilder.appendUnique(tableValue, sb, used);
          }
        }
      }
    } else {
      // Reached only with ExpandAll off and every non-CData table column selected; the expand is
      // then empty.
      sb.setLength(0);
    }

  	return sb.toString();
  }
  
  /**
   * Adds one column reference's table prefix. Ignored columns add nothing. So do references whose
   * alias resolves to a table other than the query's own table, and columns whose internal name
   * starts with CData. A null lookup result is treated as the query's own table.
   */
  private void appendColumnName(ColumnSource queryExpression, ColumnReference item, List<String> used, List<String> selectTables, StringBuilder sb) throws ODataException {
  	String value;

    TableSource sourceTable = queryExpression.lookupTable(item.getTableAlias());
		if (!isIgnoredColumn(item.getName())) {
		  if (sourceTable != null && !sourceTable.getName().equals(queryExpression.getTableName())) {
			  return;
		  }
		  value = getColumnName(item.getName());
        if (!isCDataColumn(value)) {
          if (selectTables.contains(value)) {
            // Removing marks the column as selected; buildExpand clears the expand when none
            // remain.
            selectTables.remove(value);
          }
          // A dot at index 0 is not treated as a separator, so such a name is used whole;
          // Orders.Total gives Orders.
          value = (value.indexOf('.') > 0) ? value.substring(0, value.indexOf('.')) : value;
          ODataPayloadBuilder.appendUnique(value, sb, used);
        } 
  	}
  }
  
  /**
   * Walks function arguments depth first, so a column used only inside a function call still
   * reaches the expand. Wildcards among the arguments are passed over rather than clearing the
   * list.
   */
  private void appendFunctionColumns(ColumnSource queryExpression, MetadataColumn metadata, List<String> used, List<String> selectTables, StringBuilder sb) throws ODataException {
  	for (Item item : metadata.getChildren()) {
  		if (item instanceof MetadataColumn) {
  			appendFunctionColumns(queryExpression, (MetadataColumn) item, used, selectTables, sb);
  		} else if (item instanceof WildcardItem) {
  			continue;
  		} else if (item instanceof ColumnReference) {
  			appendColumnName(queryExpression, (ColumnReference) item, used, selectTables, sb);
  		}
  	}
  }

  /**
   * Only plain column references are ordered; other expressions are dropped. Each name is resolved
   * through lookupColumn with an empty table alias, then through the column table. It is skipped
   * when that column is a collection or its internal name has the CData. prefix. Example: ORDER BY
   * Address.City DESC gives Address/City desc.
   */
  private String buildOrderBy(ColumnSource queryExpression) throws ODataException {
  	StringBuilder sb = new StringBuilder();  	
  	
  	for (OrderByItem item : queryExpression.getOrderBy()) {
      if (item.getExpression() instanceof ColumnReference) {
      	String joinedName;
      	String o;
      	
      	ColumnReference column = (ColumnReference)item.getExpression();
      	String name = column.getName();
      	
        // An alias used in the ORDER BY resolves to the selected column's name; otherwise the name
        // is used as written.
        ColumnBase col = queryExpression.lookupColumn("", column.getName());
        if (col == null) {
          joinedName = name;
        } else {
        	joinedName = col.getName();
        }

        ColumnDescriptor queryColumn = findColumn(joinedName);
        // Collection columns are left out of the ordering.
        if (StringUtil.parseBoolean(queryColumn.getAnnotation("other:iscollection"), false)) {
      		continue;
        }
        
        name = readColumnName(queryColumn);

        if (name.startsWith("CData.")) {
          continue;
        }

      	o = (name.indexOf('.') > 0) ? name.replace('.', '/') : name;
        
        // A suffix is added only for descending; ascending items carry none.
        ODataPayloadBuilder.appendUnique(o + (item.getDirection() == SortOrder.Desc ? " desc" : ""), sb, null);
      }
  		
  	}

  	return sb.toString();
  }

  /**
   * Renders the WHERE criteria into sb. A filter pseudo-column comparison fills filterText
   * instead, and that raw text replaces the whole built filter; the last such comparison wins.
   * Example: with filter among the ignored columns, WHERE filter = 'Price gt 5' AND Name = 'x'
   * returns Price gt 5 unchanged. Null criteria give an empty string.
   */
  private String buildFilter(ColumnSource queryExpression) throws ODataException {
    StringBuilder sb = new StringBuilder();

  	// build the filter
    StringBuilder filterText = new StringBuilder();
  	if (queryExpression.getCriteria() != null) {
  		buildCriteria(queryExpression, sb, filterText, queryExpression.getCriteria());
  	}

    if (filterText.length() > 0){
      return filterText.toString();
    }
  	
    return sb.toString();
  }

  /**
   * Returns true when this criterion was dropped. A dropped left side or a dropped right side
   * removes the whole group.
   */
  private boolean buildCriteria(ColumnSource queryExpression, StringBuilder sb,StringBuilder filterText, Item criteria) throws ODataException {
    boolean skippingCriteria = false;

    if (criteria instanceof LogicalCondition) {
      LogicalCondition crit = (LogicalCondition) criteria;
      // Both sides are written into this local buffer first, so the bracket and operator can be
      // trimmed once it is known which sides wrote text.
      StringBuilder left = new StringBuilder();
      left.append("(");
      boolean skippingLeft = buildCriteria(queryExpression, left,filterText, crit.getLeft());
      // leftEnd and rightStart mark where the left text ends and the right text begins; a leftEnd
      // of 1 means the left side wrote nothing after the bracket.
      int leftEnd = left.length();
      LogicalOperator op = crit.getOperator();
      if (op == LogicalOperator.And) {
        left.append(" and ");
      } else if (op == LogicalOperator.Or) {
        left.append(" or ");
      }
      int rightStart = left.length();

      boolean skippingRight = buildCriteria(queryExpression, left,filterText, crit.getRight());
      // A side that wrote nothing (such as the ignored Id column or a CData. column) leaves only
      // the other side, without the operator and the brackets.
      if (left.length() == rightStart) {
        // Right side empty: cut back to the left text and drop the bracket, e.g. "(A eq 1 and "
        // becomes "A eq 1". When both sides were empty this leaves nothing.
        left.setLength(leftEnd);
        left.deleteCharAt(0);
      } else if (leftEnd == 1) {
        // Left side empty: keep only the right text, e.g. "( and B eq 2" becomes "B eq 2", with no
        // closing bracket.
        left.delete(0, rightStart);
      } else {
        left.append(")");
      }

      // The skip flag travels up through every enclosing AND, OR and NOT, so one skipped
      // comparison leaves the whole filter empty. Example: (A = 1 AND (B = 2 OR X IS 5)) writes
      // nothing, because IS with a value other than NULL or TRUE is skipped.
      if (skippingLeft || skippingRight) {
        skippingCriteria = true;
        // When this group is the operand of a NOT, the "not " written just before it goes too.
        if (sb.lastIndexOf("not ") == sb.length() - 4) {
          sb.setLength(sb.length() - 4);
        }
      } else {
        sb.append(left);
      }
    } else if (criteria instanceof NotCondition) {
      sb.append("not ");
      NotCondition crit = (NotCondition) criteria;
      int start = sb.length();
      skippingCriteria = buildCriteria(queryExpression, sb,filterText, crit.getOperand());
      // an operand that wrote nothing takes its "not " with it
      if (sb.length() == start) {
        // A dropped logical operand has already cut the "not " itself, leaving sb shorter than
        // start, so this branch does not cut a second time.
        sb.setLength(start - 4);
      }
    } else if (criteria instanceof MetadataColumn) {
      // A bare function used as a condition is written as is. An unrecognized function name throws
      // here instead of being skipped, because only the Comparison branch catches that error.
      Operand operand = functionOperand((MetadataColumn) criteria);

      if (!StringUtil.isEmpty(operand.value)) {
        sb.append(operand.value);
      }
    } else if (criteria instanceof Comparison) {
      Comparison crit = (Comparison) criteria;

      Operand left = new Operand();
      Operand right = new Operand();

      // An unrecognized function on either side marks the comparison skipped instead of failing
      // the query; a side that was not built keeps the empty UNKNOWN operand.
      try {
        if (crit.getLeft() instanceof ColumnReference) {
          left = toOperand((ColumnReference) crit.getLeft());
        } else if (crit.getLeft() instanceof Field) {
          left = literalOperand((Field) crit.getLeft());
        } else if (crit.getLeft() instanceof MetadataColumn) {
          left = functionOperand((MetadataColumn) crit.getLeft());
        }

        if (crit.getRight() instanceof ColumnReference) {
          right = toOperand((ColumnReference) crit.getRight());
        } else if (crit.getRight() instanceof Field) {
          right = literalOperand((Field) crit.getRight());
        } else if (crit.getRight() instanceof MetadataColumn) {
          right = functionOperand((MetadataColumn) crit.getRight());
        }
      } catch (ODataException ode) {
        String message = StringUtil.getMessage(ode);

        // This matches the message template thrown by checkFunctionName, so the two texts must
        // stay in step.
        if (message.endsWith(" is not a recognized OData function.")) {
          skippingCriteria = true;
        } else {
          throw ode;
        }
      }

      // filter = 'text', in either order, against the pseudo-column stores the raw text as the
      // whole filter; the comparison itself still goes through the steps below.
      if (crit.getOperator() == ComparisonOperator.EQUAL && ((left.type == OperandType.PSEUDOCOLUMN && right.type == OperandType.STRING) || (right.type == OperandType.PSEUDOCOLUMN && left.type == OperandType.STRING))) {
        String function = "";
        String value = "";

        if (left.type == OperandType.PSEUDOCOLUMN) {
          function = left.value;
          value = right.value;
        } else {
          function = right.value;
          value = left.value;
        }

        if (function.equalsIgnoreCase("filter")) {
          filterText.setLength(0);
          filterText.append(value);
        }
      }



      String op = "eq";
      // The right value decides IS and IS NOT: a NULL literal carries a null value, giving eq or
      // ne.
      op = mapOperator(crit, right.value);

      if (op.equals("skipcriteria")) {
        skippingCriteria = true;
      } else {
        if (excludedColumns != null) {
          // Names are lower-cased to match the lower-cased excluded list.
          if ((crit.getLeft() instanceof ColumnReference && excludedColumns.contains(((ColumnReference) crit.getLeft()).getName().toLowerCase())) ||
              (crit.getRight() instanceof ColumnReference && excludedColumns.contains(((ColumnReference) crit.getRight()).getName().toLowerCase()))) {
            skippingCriteria = true;
          }
        }
      }

      if (!skippingCriteria) {
        // One type formats both literals, so a literal is written in the type of the column it
        // meets. Example: Price of internal type Edm.Double compared with 5 gives 5d below version
        // 4.0.
        String type = resolveColumnName(left, right);
        String encoding = "";

        // The left column is checked first. A column with an other:values annotation and a data
        // type containing .Edm. makes string literals take the text before .Edm. as a prefix, e.g.
        // type Sales.Edm.Color turns Red into Sales'Red'.
        if (left.type == OperandType.COLUMN && left.column != null && !StringUtil.isEmpty(left.column.getAnnotation("other:values")) && left.dataType.indexOf(".Edm.") > -1) {
          String dataType = left.dataType;
          encoding = dataType.substring(0, dataType.indexOf(".Edm."));
        } else if (right.type == OperandType.COLUMN && right.column != null && !StringUtil.isEmpty(right.column.getAnnotation("other:values")) && right.dataType.indexOf(".Edm.") > -1) {
          String dataType = right.dataType;
          encoding = dataType.substring(0, dataType.indexOf(".Edm."));
        }

        String filter = "";

        // An empty column value means the column mapped to a CData. name in toOperand. The
        // comparison then appends an empty filter, but the criterion is still reported as not
        // skipped; an AND, OR or NOT around it then leaves it out.
        if (left.type == OperandType.COLUMN && left.value.equals("")) {
          //Do nothing
        } else if (right.type == OperandType.COLUMN && right.value.equals("")) {
          //Do nothing
        } else if (left.isCollection || right.isCollection) {
          // The any() form needs the collection column on the left. When the literal is on the
          // left the sides are swapped, and each ordering operator is replaced by its mirrored form
          // (gt to lt, ge to le and so on).
          if (left.type != OperandType.COLUMN) {
            Operand temp = right;
            right = left;
            left = temp;
            //Since we swap the left and the right, we have to change it around.
            if (op.equals("gt")) {
              op = "lt";
            } else if (op.equals("ge")) {
              op = "le";
            } else if (op.equals("lt")) {
              op = "gt";
            } else if (op.equals("le")) {
              op = "ge";
            }
          }
          //A LIKE on a collection becomes an eq check inside any()
          if (op.equals("like")) {
            op = "eq";
            if (right.type == OperandType.STRING) {
              String pattern = right.value;
              // One leading and one trailing % are stripped, so LIKE '%red%' on a Tags collection
              // becomes Tags/any(x: x eq ...) with red as the literal. A % in the middle stays in
              // the value.
              if (pattern.indexOf('%') == 0) {
                pattern = pattern.substring(1);
              }
              if (pattern.endsWith("%")) {
                pattern = pattern.substring(0, pattern.length() - 1);
              }
              right.value = pattern;
            }
          }

          // The literal is formatted with the resolved type, and takes the encoding prefix only
          // when it is a string.
          filter = left.value + "/" + anyValue + "(x: x " + op + " " + formatLiteral(right.value, type, (right.type == OperandType.STRING) ? encoding : "") + ")";
        } else {
          if (op.equals("like")) {
            if (left.type == OperandType.STRING || left.type == OperandType.NUMBER || left.type == OperandType.BOOLEAN) {
              left.value = formatLiteral(left.value, type, (left.type == OperandType.STRING) ? encoding : "");
            }

            // The pattern goes in unformatted because buildStringMatch quotes and escapes it
            // itself; only a literal on the left is formatted.
            filter = buildStringMatch(left.value, right.value);
          } else if (op.equals("booleanformula")) {
            // With no right value, the left side, typically a boolean function, is the whole
            // condition. Otherwise it is compared with eq, e.g. IS TRUE on a boolean-typed formula
            // gives ... eq true once TRUE is formatted as edm.boolean.
            if (right.value.equals("")) {
              filter = left.value;

            } else {
              if (right.type == OperandType.STRING || right.type == OperandType.NUMBER || right.type == OperandType.BOOLEAN) {
                right.value = formatLiteral(right.value, type, (right.type == OperandType.STRING) ? encoding : "");
              }
              //Not using a string match, so we will do a boolean operation
              filter = left.value + " eq " + right.value;

            }
          } else {
            if (left.type == OperandType.STRING || left.type == OperandType.NUMBER || left.type == OperandType.BOOLEAN) {
              left.value = formatLiteral(left.value, type, (left.type == OperandType.STRING) ? encoding : "");
            }

            if (right.type == OperandType.STRING || right.type == OperandType.NUMBER || right.type == OperandType.BOOLEAN) {
              right.value = formatLiteral(right.value, type, (right.type == OperandType.STRING) ? encoding : "");
            }

            // Example: Price <= 10 with Price of internal type Edm.Int64 gives Price le 10l below
            // version 4.0, and no suffix from 4.0. Name IS NULL gives Name eq null, since a null
            // value is concatenated as the text null.
            filter = left.value + " " + op + " " + right.value;


          }
        }
        sb.append(filter);
      }
    }

    return skippingCriteria;
  }

  /**
   * Working form of one side of a comparison. value is the OData text or raw literal and dataType
   * the internal type used for formatting. column is the descriptor for column operands, and
   * isCollection selects the any() form.
   */
  class Operand {
  	public String value = "";
  	public String dataType = "";
  	public boolean isCollection = false;
    public OperandType type = OperandType.UNKNOWN;
    public ColumnDescriptor column = null;  	
  }
  
  /**
   * Chooses the string function from where the % signs sit: %a% gives contains (substringof, with
   * the arguments reversed, at 3.0 and below), a% gives startswith, %a gives endswith, and
   * anything else gives eq. Only the outer % signs are removed and quotes are doubled, e.g. O'B%
   * gives startswith(Name, 'O''B'). A lone % has nothing after its first character, so it becomes
   * startswith with empty text.
   */
  private String buildStringMatch(String left, String right) {
  	String patternMatch = "";

    String sb = right;
    if (sb.startsWith("%") && sb.substring(1).endsWith("%")) {
    	sb = escapeLiteral(sb.substring(1, sb.length()-1));
      
      if (odataVersion > 3.0)  {
        patternMatch = "contains("+left+",'"+sb+"')";
      } else  {
        patternMatch = "substringof('"+sb+"',"+left+")";
      }
    } else if (sb.endsWith("%")) {
      // start with
      sb = escapeLiteral(sb.substring(0, sb.length()-1));
      patternMatch = "startswith("+left+", '"+sb+"')";
    } else if (sb.startsWith("%")) {
      // end with
      sb = escapeLiteral(sb.substring(1));
      patternMatch = "endswith("+left+", '"+sb+"')";
    }  else {
      // Use equals
      patternMatch = left + " eq '" +escapeLiteral(sb)+"'";
    }
  	
  	return patternMatch;
  }
  
  /**
   * OData string literals escape a single quote by doubling it.
   */
  private String escapeLiteral(String value) {
    return value.replace("'", "''");
  }
  
  /**
   * Picks the type for formatting: the left operand's data type, otherwise the right's, otherwise
   * the Edm name for DOUBLE when either side is a number literal and for VARCHAR when not.
   */
  private String resolveColumnName(Operand left, Operand right) {
  	String dataType = left.dataType;
  	
  	if (StringUtil.isEmpty(dataType)) {
  		dataType = right.dataType;
  	} 
  	
  	if (StringUtil.isEmpty(dataType)) {
  		dataType = right.dataType;
  	}
  	
  	if (StringUtil.isEmpty(dataType)) {
  		if (right.type == OperandType.NUMBER || left.type == OperandType.NUMBER) {
  			dataType = ODataPayloadBuilder.getEdmTypeName(java.sql.Types.DOUBLE);
  		} else {
  			dataType = ODataPayloadBuilder.getEdmTypeName(java.sql.Types.VARCHAR);
  		}
  	}
  	
  	return dataType;
  }
  
  /**
   * Maps the SQL operator to an OData one or to the markers like, booleanformula and skipcriteria
   * handled by buildCriteria. IS NULL gives eq, IS TRUE gives booleanformula, and IS NOT NULL
   * gives ne. Any other IS or IS NOT value skips the criterion, as do unlisted operators. The TRUE
   * test is case-sensitive.
   */
  private String mapOperator(Comparison crit, String value) {
 	 String op = "";

   if (crit.getOperator() == ComparisonOperator.EQUAL) {
    op = "eq";
   } else if (crit.getOperator() == ComparisonOperator.NOT_EQUAL)  {
    op = "ne";
   } else if (crit.getOperator() == ComparisonOperator.BIGGER)  {
     op = "gt";
   } else if (crit.getOperator() == ComparisonOperator.BIGGER_EQUAL)  {
     op = "ge";
   } else if (crit.getOperator() == ComparisonOperator.SMALLER)  {
     op = "lt";
   } else if (crit.getOperator() == ComparisonOperator.SMALLER_EQUAL)  {
     op = "le";
   } else if (crit.getOperator() == ComparisonOperator.IS)  {
     if (value == null) {
   	 op = "eq";
     } else if (value.equals("TRUE")) {
   	 //IS TRUE is treated as a boolean expression
   	 op = "booleanformula";
     } else {
   	 op = "skipcriteria";
     }
   } else if (crit.getOperator() == ComparisonOperator.IS_NOT)  {
 	  if (value != null) {
     op = "skipcriteria";
 	  } else {
 	  	op = "ne";
 	  }
   } else if (crit.getOperator() == ComparisonOperator.LIKE)  {
	 op = "like";
   } else if (crit.getOperator() == ComparisonOperator.CONTAINS)  {
 	 op = "booleanformula";
   }  else {
     op = "skipcriteria";
   }
   
   return op;
 }

  /**
   * Builds a column operand from its descriptor: internal name with dots as slashes (Customer.Name
   * gives Customer/Name), internal data type and collection flag. An ignored column gives a COLUMN
   * operand with an empty value, which writes no comparison, except filter, which becomes the
   * pseudo-column. A CData. name also gives an empty value.
   */
  private Operand toOperand(ColumnReference item) throws ODataException {
  	Operand op = new Operand();
  	op.type = OperandType.COLUMN;

		if (isIgnoredColumn(item.getName())) {
		  if (StringUtil.equalsIgnoreCase(item.getName(), "filter")) {		  	
		  	op.value = item.getName();
		  	op.type = OperandType.PSEUDOCOLUMN;
		  }
		} else {
      ColumnDescriptor column = findColumn(item.getName());

      op.column = column;
      op.isCollection = StringUtil.parseBoolean(column.getAnnotation("other:iscollection"), op.isCollection);
      op.dataType = column.getAnnotation("other:internaldatatype");
      
      String colName = column.getAnnotation("other:internalcolumnname");
      
      if (StringUtil.isEmpty(colName)) {
        colName = column.getName();
      }
    
      if (colName.startsWith("CData.")) {
        colName = "";
      } else if (colName.indexOf('.') > -1) {
        colName = colName.replace('.', '/');
      }
      
      op.value = colName;
		}
		
		return op;
	}
	
  /**
   * Result types other than string, number, boolean and null leave the operand UNKNOWN, and it is
   * then written unformatted. A NULL literal gets a null value, which mapOperator reads as IS NULL
   * or IS NOT NULL.
   */
  private Operand literalOperand(Field item) {
  	Operand op = new Operand();
    Result result = item.getResult();
    
    if (result.getType() == Type.STRING) {
      op.type = OperandType.STRING;
    } else if (result.getType() == Type.NUMBER) {
      op.type = OperandType.NUMBER;
    } else if (result.getType() == Type.BOOLEAN) {
      op.type = OperandType.BOOLEAN;
    }

    op.value = result.getString((String)null);
    if (result.getType() == Type.NULL) {
      op.type = OperandType.NULL;
      op.value = null;
    }

    return op;
  }
   
  /**
   * The rendered call becomes the value and the function's return type the dataType, so a literal
   * compared with startswith(...) is formatted as a boolean.
   */
  private Operand functionOperand(MetadataColumn op) throws ODataException {
    Operand operand = new Operand();
    operand.type = OperandType.FORMULA;

    operand.value = functionText(op);
    operand.dataType = functionReturnType(op);
    
  	return operand;
  }
  
  private String functionText(MetadataColumn op) throws ODataException {
    StringBuilder sb = new StringBuilder();
    return appendFunction(sb, op);
  }
  
  /**
   * Writes name(arg, arg) using the version-adjusted name, formatting each argument with the type
   * at its position. An unknown name fails in checkFunctionName first. Fewer arguments than
   * argTypes lists are accepted; more throw.
   */
  private String appendFunction(StringBuilder sb, MetadataColumn op) throws ODataException {
    String name = op.getName();
    name = checkFunctionName(name);
    
    String[] argTypes = functionArgTypes(name);
    
    if (op.getChildren().size() > argTypes.length) {
      throw ConnectionErrors.create("SQL Exception", "The function {0} has too many inputs. Input a maximum of {1} inputs.", new Object[]{op.getName(), Integer.valueOf(argTypes.length)});
    }
    
  	sb.append(name+"(");
  	
  	// Example: at version 4.0, substringof('a', Name) becomes contains(Name, 'a'). A name that
  	// already matches the version keeps its argument order.
  	if (op.getChildren().size() == 2 && ((name.equals("contains") && StringUtil.equalsIgnoreCase("substringof", op.getName())) || (name.equals("substringof") && StringUtil.equalsIgnoreCase("contains", op.getName())))) {
  		//The contains function is flipped from the substringof function
  		appendValue((Item) op.getChildren().get(1), argTypes[1], sb);
  		sb.append(", ");
  		appendValue((Item) op.getChildren().get(0), argTypes[0], sb);
  	} else {
    	for (int x = 0; x < op.getChildren().size(); x++) {
    		if (x > 0) {
    			sb.append(", ");
    		}
    		
    		appendValue((Item) op.getChildren().get(x), argTypes[x], sb);
    	}
  	}

  	sb.append(")");
  	
  	return sb.toString();
  }
  
  /**
   * Nested functions recurse, and columns are written by internal name with dots as slashes.
   * Literals are formatted for the argument type with no encoding prefix.
   */
  private void appendValue(Item item, String type, StringBuilder sb) throws ODataException {
		if (item instanceof MetadataColumn) {					    			
			sb.append(functionText((MetadataColumn) item));
		} else if (item instanceof ColumnReference) {
    	String columnName = getColumnName(((ColumnReference) item).getName());
      sb.append(columnName.replace(".","/"));
   	} else if (item instanceof Field) {
   		sb.append(formatLiteral(((Field) item).getResult().getString((String)null), type, ""));			
		}
 	}

  /**
   * Accepts the listed names in any case and returns them lower-cased, with contains and
   * substringof swapped to the form for the version: substringof below 4.0, contains from 4.0. Any
   * other name throws, and buildCriteria reads the message ending to skip that comparison instead
   * of failing.
   */
  private String checkFunctionName(String name) throws ODataException {
  	String fName = name.toLowerCase();

  	if (fName.equals("substring") ||
  			fName.equals("endswith") ||
  			fName.equals("startswith") ||
  			fName.equals("isof") ||
  			fName.equals("length") ||
  			fName.equals("indexof") ||
  			fName.equals("day") ||
  			fName.equals("hour") ||
  			fName.equals("minute") ||
  			fName.equals("month") ||
  			fName.equals("second") ||
  			fName.equals("year") ||
  			fName.equals("replace") ||
  			fName.equals("substringof") ||
  			fName.equals("tolower") ||
  			fName.equals("toupper") ||
  			fName.equals("trim") ||
  			fName.equals("concat") ||
  			fName.equals("round") ||
  			fName.equals("floor") ||
  			fName.equals("ceiling") ||
  			fName.equals("fractionalseconds") ||
  			fName.equals("totaloffsetminutes") ||
  			fName.equals("date") ||
  			fName.equals("now") ||
  			fName.equals("mindatetime") ||
  			fName.equals("maxdatetime") ||
  			fName.equals("cast") ||
  			fName.equals("geo.distance") ||
  			fName.equals("geo.length") ||
  			fName.equals("geo.intersects") ||
  			fName.equals("totalseconds") ||
  			fName.equals("time") ||
	  		fName.equals("contains")) {
  		
  		if (odataVersion < 4.0) {
  			if (fName.equals("contains")) {
  				fName = "substringof";
  			}
  		} else if (odataVersion >= 4.0) {
  			if (fName.equals("substringof")) {
  				fName = "contains";
  			}
  		}

  		name = fName;
  	} else {
  		throw ConnectionErrors.create("SQL Exception", "The function {0} is not a recognized OData function.", new Object[]{fName});
  	}
  	
  	return name;
  }
  
  /**
   * The array length is the maximum argument count, and each entry the type used to format the
   * literal at that position. The type expression matches no formatLiteral case, so that argument
   * is written as given. Names with no entry, such as now, take no arguments.
   */
  private String[] functionArgTypes(String name) throws ODataException {
  	String[] argTypes = new String[0];

  	String fName = name.toLowerCase();
  	if (fName.equals("now") ||
  			fName.equals("maxdatetime") ||
  			fName.equals("mindatetime")) {

  		  	// no inputs
  		
  	} else if (fName.equals("length") ||
  			fName.equals("tolower") ||
  			fName.equals("toupper") ||
  			fName.equals("trim")) {
  		
    	argTypes = new String[]{"edm.string"};
      
    } else if (fName.equals("substringof") ||
    		fName.equals("startswith") ||
    		fName.equals("indexof") ||
    		fName.equals("endswith") ||
  			fName.equals("contains") ||
    		fName.equals("concat")) {
    	
      argTypes = new String[]{"edm.string" , "edm.string"};
      
    } else if (fName.equals("replace")) {
    	
      argTypes = new String[]{"edm.string" , "edm.string" , "edm.string"};

      // substring('CoolString', 3) eq 'lString'
    } else if (fName.equals("substring")) {
      
      argTypes = new String[]{"edm.string", "edm.int", "edm.int"};
      
    } else if (fName.equals("day") ||
    		fName.equals("hour") ||
    		fName.equals("minute") ||
    		fName.equals("month") ||
    		fName.equals("second") ||
    		fName.equals("year") ||
    		fName.equals("fractionalseconds") ||
    		fName.equals("totaloffsetminutes") ||
    		fName.equals("date") ||
    		fName.equals("time")) {
    	
    	// Date part arguments take a datetimeoffset literal from version 4.0 and a datetime
    	// literal before it, matching the literal forms formatLiteral writes for each version.
    	if (odataVersion >= 4.0)  {
        argTypes = new String[] {"edm.datetimeoffset"};
      } else  {
        argTypes = new String[] {"edm.datetime"};
      }

    } else if (fName.equals("round") ||
    		fName.equals("floor") ||
    		fName.equals("ceiling")) {

      argTypes = new String[] {"edm.double"};

    } else if (fName.equals("isof") ||
    		fName.equals("cast")) {
    		  
      argTypes = new String[] {"expression", "edm.string"};

    } else if (fName.equals("totalseconds")) {
    	
      argTypes = new String[] {"edm.duration"};

    } else if (fName.equals("geo.distance") ||
    		fName.equals("geo.intersects")) {
      argTypes = new String[] {"edm.geometrypoint", "edm.geometrypoint"};
   } else if (fName.equals("geo.length")) {
     argTypes = new String[] {"edm.geometrylinestring"};
   }
  	
  	return argTypes;
  }

  /**
   * Gives the type used to format literals compared with a function call. It reads the name as
   * written in SQL, not the version-adjusted one; unlisted names default to edm.string.
   */
  private String functionReturnType(MetadataColumn op) throws ODataException {
    String functName = op.getName().toLowerCase();
    String columnType = "edm.string";
    
    if (functName.equals("substringof") || functName.equals("endswith") || functName.equals("startswith") || functName.equals("isof") || functName.equals("contains") || functName.equals("geo.intersects")) {
      columnType = "edm.boolean";
    } else if (functName.equals("length") || 
    		functName.equals("indexof") || 
    		functName.equals("day")||
    		functName.equals("hour") ||
    		functName.equals("minute") ||
    		functName.equals("month") ||
    		functName.equals("second") ||
    		functName.equals("year") ||
    		functName.equals("totaloffsetminutes")) {
    	
      columnType = "edm.int";
    } else if (functName.equals("replace") || 
    		functName.equals("substring") ||
    		functName.equals("tolower") ||
    		functName.equals("toupper") ||
    		functName.equals("trim") ||
    		functName.equals("concat")) {
    	
      columnType = "edm.string";  
    } else if (functName.equals("totalseconds") || functName.equals("fractionalseconds")) {
    	columnType = "edm.decimal";
    } else if (functName.equals("geo.distance") || functName.equals("geo.length")) {
      columnType = "edm.double";
    } else if (functName.equals("date")) {
      columnType = "edm.date";
    } else if (functName.equals("now") || functName.equals("maxdatetime") || functName.equals("mindatetime")) {
      columnType = "edm.datetimeoffset";
    } else if (functName.equals("time")) {
      columnType = "edm.timeofday";
    } else if (functName.equals("round") || functName.equals("floor") || functName.equals("ceiling")) {
    	// if the input is decimal the output is the same, but if the input is a double, the output will be a double.
    	if (op.getChildren().size() > 0 && op.getChildren().get(0) instanceof ColumnReference) {
    		columnType = getInternalType(((ColumnReference)op.getChildren().get(0)).getName());
    	} else if (op.getChildren().size() > 0 && op.getChildren().get(0) instanceof MetadataColumn) {
    		columnType = functionReturnType((MetadataColumn)op.getChildren().get(0));
    	}
    	
      // round, floor and ceiling keep a double or decimal type from their first argument and fall
      // back to edm.double otherwise. Example: round(Qty) with Qty of type Edm.Int32 gives
      // edm.double, and round(Price) with Edm.Decimal gives edm.decimal.
      columnType = columnType.toLowerCase();
    	if (!columnType.equals("edm.double") && !columnType.equals("edm.decimal")) {
    		columnType = "edm.double";
    	}
    }

    return columnType;
  }
  
  /**
   * The lower-cased type is matched on its ending, so qualified names still match. A null value
   * gives null, and an encoding prefix wraps the quoted text whatever the type. Types with no
   * case, such as edm.int32, return the value unchanged, and empty date and time values are not
   * parsed.
   */
  private String formatLiteral(String value, String internalType, String encoding) throws ODataException {
  	String type = internalType.toLowerCase();
  	
 		if (value == null) {
 			value = "null";
 		} else if (!StringUtil.isEmpty(encoding)) {
 			value = encoding +"'" + escapeLiteral(value) + "'";
    } else {
    	// From version 4.0, dates and times are written bare and numbers take no suffix. Below it,
    	// prefixes such as datetime'...' and the suffixes l, m, d and f mark the type.
    	if (odataVersion >= 4.0) {
    	  if (type.endsWith("edm.date")) {
        	if (!StringUtil.isEmpty(value)) {
                DateFormatter fo = formatter.parse(value);
                value = fo.format(dateFormat, useAlternateFormat);
            }
    	  } else if (type.endsWith("edm.datetimeoffset")) {
            	if (!StringUtil.isEmpty(value)) {
                    DateFormatter fo = formatter.parse(value);
                    value = fo.format(datetimeFormat, useAlternateFormat);
                }
    	  } else if (type.endsWith("edm.timeofday")) {
        	if (!StringUtil.isEmpty(value)) {
        		value = formatter.parse(value).format(timeFormat);
        	}
        } else if (type.endsWith("edm.binary")) {
          value = "binary'" + escapeLiteral(value) + "'";
        } else if (type.endsWith("edm.duration")) {
          value = "duration'"+escapeLiteral(value)+"'";
        } else if (type.endsWith("edm.boolean")) {
          // MySQL's booleans are the numbers 1 and 0.
          value = value.equals("1") ? "true" : value.equals("0") ? "false" : value.toLowerCase();
        } else if (type.endsWith("edm.string")) {
          value = "'" + escapeLiteral(value) + "'";
        }
    	} else {
	      if (type.endsWith("edm.datetime")) {
	      	if (!StringUtil.isEmpty(value)) {
                DateFormatter fo = formatter.parse(value);
	            value = "datetime'" + fo.format(datetimeFormat, useAlternateFormat) + "'";
                }
	      } else if (type.endsWith("edm.datetimeoffset")) {
            	if (!StringUtil.isEmpty(value)) {
                    DateFormatter fo = formatter.parse(value);
                    value = "datetimeoffset'" + fo.format(datetimeFormat, useAlternateFormat) + "'";
                }
	      } else if (type.endsWith("edm.time")) {
	        	if (!StringUtil.isEmpty(value)) {
	            value = "time'" + formatter.parse(value).format(timeFormat) + "'";
	        	}
	    	} else if (type.endsWith("edm.guid")) {
	    		value = "guid'" + escapeLiteral(value) + "'";
      	} else if (type.endsWith("edm.int64")) {
      		value = value + "l";
    	} else if (type.endsWith("edm.decimal")) {
      		value = value + "m";
    	} else if (type.endsWith("edm.double")) {
    		value = value + "d";
      	} else if (type.endsWith("edm.single") || type.equals("edm.float")) {
      		value = value + "f";
      	} else if (type.endsWith("edm.binary")) {
	    		value = "binary'"+escapeLiteral(value)+"'";
    	} else if (type.endsWith("edm.boolean")) {
      		// As in the version 4.0 branch, 1 and 0 become true and false and other text is
      		// lower-cased, so TRUE becomes true.
      		value = value.equals("1") ? "true" : value.equals("0") ? "false" : value.toLowerCase();
      	} else if (type.endsWith("edm.string")) {
      		value = "'"+escapeLiteral(value)+"'";
    	}
    }
    }
  	
    return value;
  }

	/**
	 * Matches colName against ignoredColumns without case; a null array matches nothing.
	 */
	private boolean isIgnoredColumn(String colName) {
    boolean ignored = false;
    for (int idx = 0; ignoredColumns != null && idx < ignoredColumns.length; idx++) {
      if (StringUtil.equalsIgnoreCase(colName, ignoredColumns[idx])) {
        ignored = true;
        break;
      }
    }

    return ignored;
  }

  /**
   * The prefix test is case-sensitive, so a name starting with cdata. in lower case does not
   * count.
   */
  static boolean isCDataColumn(String columnName) {
    boolean isCDataColumn = false;
    if (columnName.startsWith("CData.")) {
      isCDataColumn = true;
    }
    return isCDataColumn;
  }

  @SuppressWarnings("unused")
	class Binding {
	  public String name;
	  public String value;
	  public boolean required;
	}
  
	/**
	 * Internal data type of a named column, or an empty string when no table is loaded.
	 */
	private String getInternalType(String value) throws ODataException {
		String type = "";
    ColumnDescriptor queryColumn = findColumn(value);

    if (queryColumn != null) {
      type = readDataType(queryColumn);
    }
		
		return type;
	}
	
	private String readDataType(ColumnDescriptor column) throws ODataException {
    String dataType = "";
    if (column != null) {
      dataType = column.getAnnotation("other:internaldatatype");
    }
    return dataType;
	}

	/**
	 * Maps a query name to the column's internal name; with no table loaded, the name comes back
	 * unchanged.
	 */
	private String getColumnName(String value) throws ODataException {
		String newName = value;
    ColumnDescriptor queryColumn = findColumn(value);

    if (queryColumn != null) {
      newName = readColumnName(queryColumn);
    }
		
		return newName;
	}
	
	/**
	 * Prefers the other:internalcolumnname annotation and falls back to the descriptor's name; a
	 * null descriptor gives an empty string.
	 */
	private String readColumnName(ColumnDescriptor column) throws ODataException {
    String colName = "";
    if (column != null) {
      colName = column.getAnnotation("other:internalcolumnname");
      if (StringUtil.isEmpty(colName)) {
        colName = column.getName();
      }
    }
    return colName;
	}

  /**
   * Returns null when no table is set or the table is empty. Any exception from getColumn becomes
   * an unrecognized-column ODataException naming the column and the table name at index 0.
   */
  private ColumnDescriptor findColumn(String columnName) throws ODataException {
    ColumnDescriptor column = null;
    try {
      if (queryTable != null && !queryTable.isEmpty()) {
        column = queryTable.getColumn(columnName);
      }
    } catch (Exception x) {
      throw ConnectionErrors.create("ODataSQLParser","Unrecognized column [{0}] in query for table [{1}].",new Object[]{columnName,queryTable.getTableName(0)});
    }
    return column;
  }  
  
  /**
   * PSEUDOCOLUMN marks the filter column and FORMULA a function call. UNKNOWN marks an operand
   * that was not built or a literal of another type. NULL carries a null value.
   */
  enum OperandType {
  	STRING, NUMBER, BOOLEAN, FORMULA, COLUMN, PSEUDOCOLUMN, NULL, UNKNOWN
  }
}
