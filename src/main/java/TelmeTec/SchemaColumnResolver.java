/*
 * Resolves each column of a parsed query to a Cell holding a ColumnDescriptor, and builds
 * bracketed SELECT statements from column lists or row names. Column lists come per table in a map
 * keyed by lower-case table name. The table descriptor must be set through setSchemaMgr before
 * visitColumn, which uses it unconditionally. visitColumn picks a builder by column kind (table,
 * computed, constant, operation or expression) to create the cell, then applyMetadata adjusts the
 * cell name from aliases, internal names and the column cache. The static builders use no resolver
 * state.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SchemaColumnResolver implements ActiveSourceResolver {

  private AbstractConnection c;
  private ColumnCache cc;
  /**
   * Keys are lower-case table names; every lookup lower-cases the name first.
   */
  private Hashtable<String, ColumnList2> tableColumns;
  private TableDescriptor sm;
  protected List<String> cols = new ArrayList<String>();
  /**
   * Maps a lower-case alias to a replacement cell name; applyMetadata checks it on every column.
   */
  private Hashtable<String, String> aliases = new Hashtable<String, String>();
  private SchemaCache ms;
  private String defaultTable;
  private String catalog;
  private String schema;

  /**
   * The caller's map is used as given, so its keys must already be lower case for lookups to
   * match. The connection must be non-null because its schema cache is read here.
   */
  public SchemaColumnResolver(AbstractConnection c, ColumnCache cc,
                              String catalog, String schema,
                              String defaultTable,
                              Hashtable<String, ColumnList2> columns) {
    this.c = c;
    this.cc = cc;
    this.catalog = catalog;
    this.schema = schema;
    this.defaultTable = defaultTable;
    this.tableColumns = columns;
    ms = c.getSchemaCache();
  }

  /**
   * Wraps a single column list under the table of its first column. Example: if column 0 belongs
   * to "Orders", the key is "orders".
   */
  public SchemaColumnResolver(AbstractConnection c, ColumnCache cc,
                              ColumnList2 columnList) {
    this.c = c;
    this.cc = cc;
    this.catalog = null;
    this.schema = null;

    // We use the first column/param's source as the default table if possible.
    defaultTable = "dummy";
    // A failed table-name read is ignored, which leaves "dummy" as the default table.
    try {
      if(columnList.count()>0) {
        String tn = columnList.getTableName(0);
        if (!StringUtil.isNullOrEmpty(tn)) {
          defaultTable = tn;
        }
      }
    }catch (DriverException ex) {
      // Swallow
    }

    // Hash table is lower case.
    tableColumns = new Hashtable<String, ColumnList2>();
    tableColumns.put(defaultTable.toLowerCase(), columnList);
    ms = c.getSchemaCache();
  }

  /**
   * Builds a select from schema statement based on a source table.
   */
  public static GraphQuery buildSelectFromSchema(AuthContext schema, String select)
    throws DriverException {
    // Example: columns a and b with select "t" give "SELECT [a], [b] FROM [t]". A null schema
    // raises the schema error instead.
    if (schema != null) {
      StringBuilder sb = new StringBuilder();
      for (String s : schema.getColumnNames()) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append("[");
        sb.append(s);
        sb.append("]");
      }
      return GraphQuery.parse("SELECT " + sb.toString() + " FROM [" + select + "]");
    } else {
      throw ErrorFactory.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
    }
  }

  /**
   * Passes no table descriptor, so columns get no table prefix and FROM gets no alias.
   */
  public static GraphQuery buildSelect(ColumnList2 c, String select,
                                        boolean skipTableColumns)
    throws DriverException {
    return buildSelectWithTables(c, select, skipTableColumns, null);
  }

  /**
   * Builds a select statement listing the columns of the given column list.
   */
  public static GraphQuery buildSelectWithTables(ColumnList2 c, String select,
                                                  boolean skipTableColumns,
                                                  TableDescriptor sm)
    throws DriverException {
    // An empty column list raises the same schema error as a missing schema.
    if (!c.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      String fromAlias = "";
      for (int i = 0; i < c.count(); i++) {
        // Equivalent to !skipTableColumns || c.isSelected(i): when skipping, only selected columns
        // are listed.
        if (!skipTableColumns || skipTableColumns && c.isSelected(i)) {
          if (sb.length() > 0) {
            sb.append(", ");
          }

          // A table prefix is written only when a descriptor was given, the column names a table,
          // and the descriptor finds its source.
          if (sm != null && !StringUtil.isNullOrEmpty(c.getTableName(i))) {
            TableSource s = sm.getTableSource(c.getTableName(i));
            if (s != null) {
              // Use the table alias if available.
              String tableAlias = s.getAlias();
              // the FROM names the alias the columns are written with
              fromAlias = tableAlias.equals(select) ? "" : " AS [" + tableAlias + "]";
              sb.append("[");
              sb.append(tableAlias);
              sb.append("].");
            }
          }

          String fn = c.getColumnName(i);
          String alias = c.getColumnAlias(i);

          sb.append("[");
          sb.append(fn);
          sb.append("]");

          // Example: column "Name" with alias "n" is written "[Name] AS [n]"; a matching alias
          // adds no AS clause.
          if (!fn.equals(alias)) {
            sb.append(" AS [");
            sb.append(alias);
            sb.append("]");
          }
        }
      }
      return GraphQuery.parse("SELECT " + sb.toString() + " FROM [" + select + "]" + fromAlias);
    } else {
      throw ErrorFactory.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
    }
  }

  /**
   * Selects every value name of a result row from the table, as "SELECT [a], [b] FROM [t]".
   */
  public static GraphQuery buildFromRow(AuthContext row, String table) throws DriverException {
    StringBuilder sb = new StringBuilder();
    for (String name : row.getNames()) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append("[").append(name).append("]");
    }
    // With no row names the list becomes "*", e.g. "SELECT * FROM [t]".
    return GraphQuery.parse("SELECT " + (sb.length() == 0 ? "*" : sb.toString()) + " FROM [" + table + "]");
  }

  /**
   * Like buildSelectWithTables, with the table aliases of the given source statement.
   */
  public static GraphQuery buildSelectFrom(ColumnList2 c, String select, boolean skipTableColumns,
                                           TableDescriptor from) throws DriverException {
    return buildSelectWithTables(c, select, skipTableColumns, from);
  }

  public static GraphQuery buildDefaultSelect(ColumnList2 c)
    throws DriverException {
    // Lists every column against the fixed table name "DUMMY" without skipping.
    return buildSelect(c, "DUMMY", false);

  }

  @Override
  public void visitField(TableSource tableSource) throws DriverException {
  }

  @Override
  public void setSchemaMgr(TableDescriptor sm) throws DriverException {
    this.sm = sm;
  }

  @Override
  public void visitColumn(ColumnBase df) throws DriverException {
    // A column with no table name is resolved against the default table.
    String tableName = df == null ? null : df.getTableName();
    if (StringUtil.isNullOrEmpty(tableName)) {
      tableName = defaultTable;
    }

    // The ordinal is the column's position in the descriptor's column list and is passed into
    // every descriptor built below.
    int ordinal = this.sm.getColumns().indexOf(df);
    ColumnList2 columns = null;
    if (!StringUtil.isNullOrEmpty(tableName)) {
      // The name may be an alias, so the descriptor maps it to the real table name before the
      // lower-case lookup.
      TableSource table = sm.getTableSource(tableName);
      if( table != null) {
        tableName = table.getTableName();
      }

      String lcTableName = tableName.toLowerCase();
      if (tableColumns != null && tableColumns.containsKey(lcTableName)) {
        columns = tableColumns.get(lcTableName);
      }
    }

    // A table column needs a column list for its table. Without joins in a select, the list found
    // here is used directly; otherwise the column is looked up across all tables through its own
    // table name.
    if (df instanceof TableColumn) {
      if (columns == null) {
        throw ErrorFactory.create("MetadataSchemaMgr", "Unable to retrieve columns for table [{0}].", new Object[]{tableName});
      } else {
        if (sm instanceof SelectDescriptor && (((SelectDescriptor) sm).getJoins() == null
                                     || ((SelectDescriptor) sm).getJoins().size() < 1)) {
          addColumnFromTable(ordinal, df, columns);
        } else {
          addColumnFromTables(ordinal, df, tableColumns);
        }
      }
    } else if (df instanceof MetadataColumn) {
      addComputedColumn(ordinal, df, columns);
    } else if (df instanceof ConstantColumn) {
      addConstantColumn(ordinal, df);
    } else if (df instanceof OperationColumn) {
      addOperationColumn(ordinal, df);
    } else if (df instanceof ExpressionColumn) {
      // Nested columns of the expression are visited with this same resolver first. The expression
      // column then always gets a generic cell built from its name and alias.
      ExpressionHandler handler = (ExpressionHandler)((ExpressionColumn)df).getHandler();
      if(handler != null) {
        try {
          handler.getTarget().accept(this);
        } catch(Exception ex) {
          // Any failure while visiting the nested target is rethrown as a DriverException.
          throw new DriverException("", CodecException.wrap(ex));
        }
      }

      Cell c = new Cell(new ColumnDescriptor(df.getName(), df.getAlias(), -1, 2000));
      df.setCell(c);
    }

    // The add methods leave the cell unset when they find no matching cache or table entry, and
    // that case ends here as an unrecognized-column error.
    if (df.getCell() == null) {
      throw ErrorFactory.create("MetadataSchemaMgr", "Unrecognized column [{0}] in query for table [{1}].", new Object[]{df.getName(), tableName});
    }

    // Metadata is applied last, so it works on the final cell.
    applyMetadata(df, columns);
  }

  @Override
  public void visitSource(SourceNode ts) throws DriverException {
  }

  private void applyMetadata(ColumnBase df, ColumnList2 columns)
    throws DriverException {

    Cell c = df.getCell();

    // Starts from the descriptor's column name; a null or empty name becomes "" below.
    c.name = c.getDescriptor().getColumnName();
    String alias = df.getAlias();

    if (StringUtil.isNullOrEmpty(c.name)) {
      c.name = "";
    }

    if (StringUtil.isNullOrEmpty(alias)) {
      alias = "";
    }

    // The lower-case alias is the key for both the alias map and the column cache.
    String key = alias.toLowerCase();

    if (aliases.size() > 0) {
      if (aliases.containsKey(key)) {
        c.name = aliases.get(key);
      }
    }

    String table = c.getDescriptor().getTableName();
    if (StringUtil.isNullOrEmpty(table)) {
      // When the descriptor has no table name, the table descriptor's name is used.
      table = sm.getTableName();
    }

    // Internal names apply only when there is a connection, the table is known, the
    // UseInternalName setting is on, and the lower-cased table name does not start with "sys_".
    boolean useInternal = this.c != null && !StringUtil.isNullOrEmpty(table) && Config.settings.isEnabled(
      ConfigKey.UseInternalName) && !table.toLowerCase().startsWith("sys_");

    if (c != null && useInternal && columns != null) {
      if (columns.containsColumn(c.name)) {
        // A non-empty "internalcolumnname" property replaces the cell name.
        String iname = columns.getColumnProperty(c.name, "internalcolumnname");
        if (!StringUtil.isNullOrEmpty(iname)) {
          c.name = iname;
        }
      }
    }

    // A column has a value only when the cache holds value info that is not an aggregate function.
    // It has a result exactly when result info is cached.
    if (cc != null) {
      c.valueInfo = cc.getValueInfo(key);

      if (c.valueInfo != null) {
        c.hasValue = true;
        Function f = c.valueInfo.getFunction();
        if (f != null && f.isAggregate()) {
          c.hasValue = false;
        }
      } else {
        c.hasValue = false;
      }

      c.resultInfo = cc.getResultInfo(key);
      if (c.resultInfo != null) {
        c.hasResult = true;
      } else {
        c.hasResult = false;
      }

      if (c.valueInfo != null) {
        // An aliased column with cached value info is named by its lower-case alias.
        if (df.hasAlias()) {
          //Use lower case of alias names
          c.name = key;
        }
      }
    }

    // With a case-insensitive schema cache, aliased columns also take the lower-case alias, unless
    // the table name as given starts with "sys_".
    if (ms.isCaseInsensitive() && this.sm != null) {
      if (!sm.getTableName().startsWith("sys_") && df.hasAlias()) { //Use lower case of alias names
        c.name = key;
      }
    }
  }

  /**
   * Always sets a cell. A column found in the list copies that descriptor's table and column name
   * and adds the ordinal, source alias and query alias. Otherwise it gets a plain name/alias
   * descriptor.
   */
  private void addColumnFromTable(int ordinal, ColumnBase df, ColumnList2 columns)
    throws DriverException {

    String name = df.getName();
    String table = null;

    TableSource source = df.getTableSource();
    if (source != null) {
      table = source.getAlias();
    }

    if (columns != null && columns.containsColumn(name)) {
      ColumnDescriptor desc = columns.getColumn(name);
      df.setCell(new Cell(new ColumnDescriptor(ordinal, desc.getTableName(), table,
                                               desc.getColumnName(), df.getAlias(), desc)));
    } else {
      df.setCell(new Cell(new ColumnDescriptor(name, df.getAlias())));
    }
  }

  /**
   * Resolves the table name the same way visitColumn does, then searches the whole table map
   * instead of a single list.
   */
  private void addColumnFromTables(int ordinal, ColumnBase dc,
                                   Hashtable<String, ColumnList2> tables)
    throws DriverException {

    String tn = dc.getTableName();
    if (StringUtil.isNullOrEmpty(tn)) {
      tn = defaultTable;
    }

    TableSource source = sm.getTableSource(tn);
    if (source != null) {
      tn = source.getTableName();
    }

    // A column with no table name uses the default table, as in visitColumn.
    String lcTableName = tn.toLowerCase();
    String table = null;

    TableSource tableSource = dc.getTableSource();
    if (tableSource != null) {
      table = tableSource.getAlias();
    }

    // When no list is keyed by the table, no cell is set and visitColumn reports the column as
    // unrecognized.
    if (tables.containsKey(lcTableName)) {
      ColumnList2 columns = tables.get(lcTableName);
      String name = dc.getName();

      if (columns != null && columns.containsColumn(name)) {
        ColumnDescriptor rnc = columns.getColumn(name);
        dc.setCell(new Cell(new ColumnDescriptor(ordinal, rnc.getTableName(), table,
                                                 rnc.getColumnName(), dc.getAlias(), rnc)));
      } else {
        dc.setCell(new Cell(new ColumnDescriptor(name, dc.getAlias())));
      }
    }
  }

  /**
   * Builds a generated descriptor for a function column from its cached value info; without that
   * info no cell is set. Precision starts at the connection's default column size and scale at
   * "6". An unqualified list entry named by the alias supplies its size and any InternalTableName
   * setting.
   */
  private void addComputedColumn(int ordinal, final ColumnBase df,
                                 final ColumnList2 columns)
    throws DriverException {
    Value2 ci = cc == null ? null : cc.getValueInfo(df.getAlias());
    if (ci != null) {
      Function f = ci.getFunction();

      String typeName = null;
      int type;
      int prec = -1;

      String precision = "" + getDefaultColumnSize();
      String sc = "6";

      ColumnDescriptor rnc = null;
      boolean partial = false;
      Hashtable settings = new Hashtable();

      if (columns != null && columns.containsQualifiedColumn(null, df.getAlias())) {
        rnc = columns.getQualifiedColumn(null, df.getAlias());
        precision = ("" + rnc.getColumnSize());
        String tableAlias = rnc.getSetting("InternalTableName");
        if (!StringUtil.isNullOrEmpty(tableAlias)) {
          settings.put("InternalTableName", tableAlias);
        }
      }

      // Date functions recompute type, scale and precision from their parameters. The second
      // parameter is read as a string and the third and fourth as ints; slot 0 stays null. Scale
      // and precision change only when the result is above -1.
      type = f.getDataType();
      if (f instanceof DateFunction) {
        // Add scale and precision.
        TableRefs parms = ((MetadataColumn) df).getParameters();

        Object[] args = new Object[parms.size()];
        try {
          if (parms.size() >= 2) {
            args[1] = ((ParameterNode) parms.get(1)).getValue().asString((String)null);
          }
          if (parms.size() >= 3) {
            args[2] = ((ParameterNode) parms.get(2)).getValue().asInt(-1);
          }
          if (parms.size() >= 4) {
            args[3] = ((ParameterNode) parms.get(3)).getValue().asInt(-1);
          }

          type = DateFunction.getDataType(args);

          int s = DateFunction.getScale(args);
          if (s > -1) {
            sc = ("" + s);
          }

          int p = DateFunction.getPrecision(args);
          if (p > -1) {
            precision = ("" + p);
          }

        } catch (Exception ex) {
          throw new DriverException("", CodecException.wrap(ex));
        }

        // check underlining column for partial support.
        ColumnBase ictf = (ColumnBase) ci.getExpression().getParameters().get(0);
        if (columns != null && columns.containsColumn(ictf.getName())) {
          partial = columns.isPartialSupported(ictf.getName());
        }
      } else if (f instanceof OperationFunction) {
        TableRefs parms = ((MetadataColumn) df).getParameters();
        if (parms != null && parms.size() > 0
            && parms.get(0) instanceof ExprNode) {
          // A concatenation yields type 12, the same code used as the fallback for unresolved
          // expressions; any other operator yields 8.
          if (((ExprNode) parms.get(0)).getOperator() == OperatorType.CONCAT) {
            type = 12;
          } else {
            type = 8;
          }
        }
      } else if (f instanceof ExpressionFunction) {
        try {
          type = ExpressionFunction.resolveType((MetadataColumn) df,
                                                tableColumns, columns);
        } catch(Exception ex) {
          // Assume a string result when the type can't be resolved.
          type = 12;
        }
      }

      // For type -1, the type name comes from the matching list column when it has a known type,
      // and otherwise from the placeholder name.
      if (type == -1) {
        if (rnc != null && rnc.getDataType() != -1) {
          typeName = ColumnFactory.getTypeName(rnc.getDataType());
        } else {
          typeName = "DATA_TYPE_NOT_SPECIFIED";
        }
      } else {
        typeName = ColumnFactory.getTypeName(type);
      }

      ColumnDescriptor mde = ColumnFactory.create(catalog, schema, defaultTable,
        df.getName(), precision, prec,
        typeName,
        partial, true, null,
        "This column is automatically generated and maps to the formula " +
        f.getFormula(),
        null, sc, false, null, false);

      String ffn = df.getAlias();

      // The descriptor is re-wrapped with the ordinal and alias, then the collected settings are
      // attached.
      mde = new ColumnDescriptor(ordinal, null, null, mde.getColumnName(), ffn, mde);

      ColumnDescriptor mde2 = new ColumnDescriptor(mde, settings);
      df.setCell(new Cell(mde2));
    }
  }

  /**
   * Picks the type from the cached result. A number that parses as an integer is "int" (e.g.
   * "42"), any other number is "double" (e.g. "4.2"), a boolean is "bool", and everything else is
   * "string". Without cached info no cell is set.
   */
  private void addConstantColumn(int ordinal, ColumnBase df)
    throws DriverException {
    Result ci = cc == null ? null : cc.getResultInfo(df.getAlias());
    if (ci != null) {
      String ctype = "string";
      if (ci.getType() == Type.NUMBER) {
        try {
          DefaultPropertiesApplier.toInteger(ci.getString((String)null));
          ctype = "int";
        } catch (Exception ex) {
          ctype = "double";
        }
      } else if (ci.getType() == Type.BOOLEAN) {
        ctype = "bool";
      }

      ColumnDescriptor mde = ColumnFactory.createGenerated(catalog, schema, defaultTable,
        df.getAlias(), -1, ctype, false, true,
        "This column ia automatically generated and maps to a constant.");

      df.setCell(new Cell(mde));
    }
  }

  private void addOperationColumn(int ordinal, ColumnBase df)
    throws DriverException {
    int type;
    // Assumes the operation is an ExprNode: concatenation maps to 12 and any other operator to 8,
    // and the code is then turned into a type name.
    if (((ExprNode) ((OperationColumn) df).getOperation()).getOperator() == OperatorType.CONCAT) {
      type = 12;
    } else {
      type = 8;
    }

    String ctype = ColumnFactory.getTypeName(type);

    ColumnDescriptor mde = ColumnFactory.createGenerated(catalog, schema, defaultTable,
      df.getAlias(), -1, ctype, false, false,
      "This column ia automatically generated and maps to a operation column.");

    df.setCell(new Cell(mde));
  }

  /**
   * Example: when the "defaultcolumnsize" property is missing or empty, this returns 2000.
   */
  int getDefaultColumnSize() throws DriverException {
    String sz = c.getProperty("defaultcolumnsize");
    if (sz == null || sz.length() <= 0) {
      sz = "2000";
    }
    return DefaultPropertiesApplier.toInteger(sz);
  }

}
