package TelmeTec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Builds the SQL clauses (WHERE, ORDER BY, LIMIT and OFFSET) per table source.
 */
public class SqlClauseBuilder {
    /** The used condition builder. */
    private ConditionBuilder conditionBuilder = new DefaultConditionBuilder();
    /** The map with the SQL clauses (WHERE part). */
    private HashMap<TableSource, String> whereClauses = new HashMap<TableSource, String>();
    /** The map with the SQL clauses (ORDER BY part). */
    private HashMap<TableSource, String> orderClauses = new HashMap<TableSource, String>();
    
    /** Het groepenmap voor de mappings. */
    private HashMap<Integer, List<TableSource>> groups;
    /** Bevat true als alle filters zijn overgenomen. */
    private boolean filtersPrepared = false;
    /** Bevat alle plaatsen die dienen worden ingevuld bij het opbouwen van de WHERE-clausule. */
    private HashMap<String, List<Param>> lookups = new HashMap<String, List<Param>>();
    /** true als de condities al zijn opgebouwd. */
    private boolean conditionsBuilt = false;
    /** Het maximum aantal records, of -1. */
    private int limit;
    /** De offset van het eerste record, of -1. */
    private int offset;
    /** true als een filter slechts gedeeltelijk in SQL kon worden overgenomen. */
    private boolean partialWhere = false;
    
    /**
     * Constructor.
     * Builds condition based on the given query.
     * 
     * @param groups the mapped groups.
     * @param visitors the filter and order by's for which the where and orderby clause's need to be build.
     * @param fromCombined the defined limit, or -1
     * @param limitCombined the defined offset, or -1
     * @throws java.lang.Exception Bij fouten.
     */
    public SqlClauseBuilder(final HashMap<Integer, List<TableSource>> groups, final List<NodeVisitor> visitors, final int fromCombined, final int limitCombined) throws Exception {
        // The second and third arguments are stored crosswise: fromCombined becomes the limit and
        // limitCombined the offset. Callers must pass them in that order.
        this.groups = groups;
        limit = fromCombined;
        offset = limitCombined;

        // Filters are prepared before conditions are built; both are guarded by flags, so each
        // runs once per instance.
        prepareFilters(visitors);
        buildConditions(visitors);
    }

    /**
     * Checks if queries can be solved using one scan over the structure.
     * 
     * @param visitors all sub expressions to check.
     * @return true if a single scan over the structure is possible.
     */
    private boolean canUseSingleScan(final List<NodeVisitor> visitors) {
        // Only a single table in group 0 can be scanned in one pass; more than one source forces a
        // general scan.
        if (groups.get(0).size() > 1) {
            return false;
        }
        for (NodeVisitor visitor : visitors) {
            if (visitor.isGroupBy() 
                    || visitor.isAggregate() 
                    || visitor.isOrderBy()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the operator is an equal operator.
     * 
     * @param lco the operator to check
     * @return true when the operator is an equal operator.
     */
    private boolean isEqualOp(final ComparisonOperator lco) {
        return lco.equals(ComparisonOperator.EQUAL);
    }

    /**
     * Checks whether the operator is an and operator.
     * 
     * @param lo the operator to check.
     * @return true when the operator is an and operator.
     */
    private boolean isAndOp(final LogicalOperator lo) {
        return lo.equals(LogicalOperator.And);
    }

    /**
     * Builds the sql clauses to be added to the prepared sql statement.
     * 
     * @param visitors the expressions to incorporate in the sql clause.
     * @throws java.lang.Exception in case of errors.
     */
    private void buildConditions(final List<NodeVisitor> visitors) throws Exception {
        if (conditionsBuilt) {
            return;
        }
        Query query = Query.getInstance();

        // Get the first table which is used to select the data.
        List<TableSource> sources = groups.get(0);
        // LIMIT and OFFSET stay valid only while group 0 has exactly one source and every visitor
        // can be turned into SQL for it.
        boolean allSelectable = (sources.size() == 1);

        // Loops over the root nodes of all conditional trees and sets the sql clause for the node/part of the tree.
        for (NodeVisitor visitor : visitors) {
            // Group-by, aggregate, having and join visitors cannot be pushed into per-table SQL,
            // so any of them disables LIMIT and OFFSET.
            if (!visitor.isGroupBy() && !visitor.isAggregate() && !visitor.isHaving() && !visitor.isJoin()) {
                if (visitor.isOrderBy()) {
                    // Checks if a corresponding order by clause is available for each source.
                    for (TableSource source : sources) {
                        String orderByClause = buildOrderBy(visitor, source, query);
                        if (orderByClause != null) {
                            // A later ORDER BY visitor for the same source replaces the earlier
                            // clause rather than adding to it.
                            orderClauses.put(source, orderByClause);
                        } else {
                            // If one source cannot take the ordering, rows come back unsorted for
                            // it, so a limit would cut the wrong rows.
                            allSelectable = false;
                        }
                    }
                } else if (visitor.isFilter()) {
                    for (TableSource source : sources) {
                        String sqlClause = buildWhereClause(visitor, source, query);
                        if (sqlClause != null) {
                            // A later filter visitor overwrites the WHERE clause for the same
                            // source; filters that cannot be expressed are skipped and disable
                            // LIMIT and OFFSET.
                            whereClauses.put(source, sqlClause);
                        } else {
                            allSelectable = false;
                        }
                    }
                }
            } else {
                allSelectable = false;
            }
        }
        // LIMIT en OFFSET worden alleen gebruikt als alle expressies in de query kunnen worden overgenomen.
        if (!allSelectable || partialWhere) {
            this.limit = -1;
            this.offset = -1;
        }
        // Markeer het resultaat als gereed, zodat bij een tweede poging de clausule niet wordt aangepast.
        conditionsBuilt = true;
    }

    /**
     * Selects the filters to be used to reduce the data to be scanned.
     * 
     * @param visitors to be examined.
     */
    private void prepareFilters(final List<NodeVisitor> visitors) {
        if (filtersPrepared) {
            return;
        }
        // Loop over de filteroperaties en verzamel de kolomfilters. Kan een
        // filter niet worden overgenomen, dan worden alle verzamelde filters
        // weggegooid.
        for (NodeVisitor visitor : visitors) {
            // Only plain, non-join filter visitors contribute column filters, always against group
            // 0.
            if (!visitor.isAggregate()) {
                if (!visitor.isOrderBy()) {
                    if (visitor.isFilter()) {
                        if (!visitor.isJoin()) {
                            // One filter that is neither a comparison nor a logical node
                            // invalidates the whole set, because a partial range could exclude
                            // matching rows.
                            if (!collectColumnFilters(visitor, 0, false)) {
                                conditionBuilder.clear();
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Markeer de filters als zijnde gereed, zodat de de zelfde berekeningen niet nogmaals worden uitgevoerd.
        filtersPrepared = true;
    }

    /**
     * Builds the order by sql statement part if there is one.
     * 
     * @param visitor the sub expression of the main expression.
     * @param source the table for which to add the parameter part.
     * @param q the query instance to use to format the sql.
     * @return the sql statement part, or null if it cannot be used.
     * @throws java.lang.Exception in case of errors.
     */
    private String buildOrderBy(final NodeVisitor visitor, final TableSource source, final Query q) throws Exception {
        if (!(visitor instanceof OrderByNode)) {
            return null;
        }
        // Lookups are collected before the column list is checked, so parameters may be recorded
        // even when null is returned afterwards.
        if (!collectLookups(visitor, source, true)) {
            // Er konden niet alle standaard filters worden overgenomen.
            return null;
        }

        StringBuilder orderByStat = new StringBuilder();
        OrderByNode sort = (OrderByNode) visitor;
        TableRefs<OrderColumn> orderColumns = sort.getOrderColumns();
        if (orderColumns == null || orderColumns.size() == 0) {
            return null;
        }

        orderByStat.append(" ORDER BY ");
        // Despite its name, this flag means "a column has already been written"; it places the
        // comma before every column but the first.
        boolean firstCriterium = false;
        for (OrderColumn tableRuntime : orderColumns) {
            if (firstCriterium) {
                orderByStat.append(",");
            }
            orderByStat.append(q.formatColumn(tableRuntime.getColumn()));
            // Ascending is the SQL default, so only DESC is written.
            if (tableRuntime.getDirection().equals(SortDirection.Desc)) {
                orderByStat.append(" DESC");
            }
            firstCriterium = true;
        }
        return orderByStat.toString();
    }

    /**
     * Makes the sql clause for the given expression.
     * 
     * @param visitor the sub expression of the main expression.
     * @param source the table for which to add the parameter part.
     * @param q the query instance to use to format the sql.
     * @return the sql statement part, or null if it cannot be used.
     * @throws java.lang.Exception in case of errors.
     */
    private String buildWhereClause(final NodeVisitor visitor, final TableSource source, final Query q) throws Exception {
        if (visitor instanceof ComparisonNode) {
            // With mustReturnNode false, the compared columns need only belong to this source, not
            // be selectable.
            if (!collectLookups(visitor, source, false)) {
                // Er konden niet alle standaard filters worden overgenomen.
                return null;
            }
            ComparisonNode alo = (ComparisonNode) visitor;
            return q.formatCondition(alo.getCondition());
        } else if (visitor instanceof LogicalNode) {
            LogicalNode clo = (LogicalNode) visitor;
            ExpressionNode leftExpr = clo.getLeft();
            ExpressionNode rightExpr = clo.getRight();
            
            // Check of zowel de halve condities ondersteund kunnen worden.
            String leftFilter = buildWhereClause(leftExpr, source, q);
            String rightFilter = buildWhereClause(rightExpr, source, q);
            // Under AND, dropping an unsupported half only widens the result, which later
            // evaluation filters again; under OR it would lose rows, so null is returned.
            if (leftFilter == null && rightFilter == null) {
                return null;
            }
            if (leftFilter == null || rightFilter == null) {
                if (!clo.getOperator().equals(LogicalOperator.And)) {
                    return null;
                }
                partialWhere = true;
                if (leftFilter != null) {
                    return leftFilter;
                }
                return rightFilter;
            }
            // Both halves are supported, so the full condition is formatted, not the two partial
            // strings.
            return q.formatCondition(clo.getCondition());
        } else if (visitor instanceof UnaryNode) {
            UnaryNode uo = (UnaryNode) visitor;
            // De onderliggende expressie moet kunnen worden overgenomen.
            NodeVisitor childOpExpr = (NodeVisitor) uo.getChildren().get(0);
            String columnName = buildWhereClause(childOpExpr, source, q);
            if (columnName == null) {
                return null;
            }
            return q.formatCondition(uo.getCondition());
        }
        return null;
    }

    /**
     * Collects all parameter placeholders of the expression per table name.
     * 
     * @param source the source to examine.
     * @param metaColumnInfo the table to filter on.
     * @param mustReturnNode if true, the column conditions must also be selectable.
     * @return true if the expression only contains constants and conditions on the given table.
     * @throws java.lang.Exception in case of errors.
     */
    private boolean collectLookups(final NodeVisitor source, final TableSource metaColumnInfo, final boolean mustReturnNode) throws Exception {
        // Any node with children is judged only by its children, so the constant and column test
        // below applies to leaves.
        List<ExpressionNode> nodes = source.getChildren();
        if (nodes != null) {
            // Als er een reeks expressies is, moeten deze allemaal worden verwerkt.
            for (ExpressionNode sub : nodes) {
                if (!collectLookups(sub, metaColumnInfo, mustReturnNode)) {
                    return false;
                }
            }
            return true;
        } else if (source instanceof ColumnCondition) {
            ColumnCondition vp = (ColumnCondition) source;
            // Parameter placeholders are recorded per upper-cased table name even if the method
            // then returns false, so lookups can hold entries for clauses that were not used.
            if (vp.isParameter()) {
                Field f = (Field) vp.getRight();
                List<Param> list;
                Param lookup = new Param(f.getName(), f.getType(), f.getPosition());
                // Keys are upper-cased here and in getLookups so table names match
                // case-insensitively.
                String mapKey = metaColumnInfo.getName().toUpperCase();
                if (lookups.containsKey(mapKey)) {
                    list = lookups.get(mapKey);
                } else {
                    list = new ArrayList<Param>();
                    lookups.put(mapKey, list);
                }
                list.add(lookup);
            }
        }
        // Alleen constanten en kolomcondities op de opgegeven tabel kunnen worden overgenomen.
        return source.isConstant()
                || (source instanceof ColumnCondition 
                    && StringUtil.equalsIgnoreCase((((ColumnCondition) source).getTable().getName()), metaColumnInfo.getName()) 
                    && (!mustReturnNode || ((ColumnCondition) source).isSelectable()));
    }

    /**
     * Zoekt naar kolom filters.
     * 
     * @param source De de bron expressie.
     * @param group Het groepslid.
     * @param inOrScope Geeft aan of er een niet-AND combinatie in de bovenliggende structuur is gemaakt.
     * @return true als de expressie een vergelijking of een logische combinatie is.
     */
    private boolean collectColumnFilters(final NodeVisitor source, final int group, final boolean inOrScope) {
        if (source instanceof ComparisonNode) {
            // An operator other than EQUAL, or any enclosing non-AND, marks the filter as not
            // usable as a pure AND restriction.
            boolean onlyAndScope = inOrScope || !isEqualOp(((ComparisonNode) source).getOperator());

            // Loop nu over de groepsleden.
            List<TableSource> tables = groups.get(group);
            List<TableSource> previousTables = new ArrayList<TableSource>();
            // Each table may use only columns of tables earlier in the group, which keeps the
            // filter order a valid join order.
            for (TableSource table : tables) {
                addFilterForColumn((ComparisonNode) source, table, previousTables, onlyAndScope);
                previousTables.add(table);
            }
            return true;
        } else // Controleer de vergelijking.
        if (source instanceof LogicalNode) {
            LogicalNode clo = (LogicalNode) source;

            // Once a non-AND operator appears, every nested comparison inherits the flag.
            boolean containsAndFilter = inOrScope || !isAndOp(clo.getOperator());

            // Loop over alle onderliggende expressies.
            for (ExpressionNode unaNodeOperationInfo : source.getChildren()) {
                // Child results are ignored: unsupported children are skipped instead of
                // invalidating the whole set.
                collectColumnFilters(unaNodeOperationInfo, group, containsAndFilter);
            }
            return true;
        }
        return false;
    }

    /**
     * Voegt een filter toe voor een kolom.
     * 
     * @param source De vergelijking met de kolom.
     * @param table De tabel waarvoor het filter wordt toegevoegd.
     * @param previous De tabellen uit de groep die al zijn verwerkt.
     * @param setSource Wordt omgekeerd doorgegeven aan de filtergroep.
     */
    private void addFilterForColumn(final ComparisonNode source, final TableSource table, final List<TableSource> previous, final boolean setSource) {
        // The group is built with the inverse of the scope flag, so true here means the filter
        // sits in a pure AND scope with equality.
        FilterGroup filters = new FilterGroup(!setSource);
        ColumnCondition valueConditionAnd = null;

        // Haal de kolomconditie op de tabel en de overige filters op.
        for (ExpressionNode lChildAlo : source.getChildren()) {
            if ((lChildAlo instanceof ColumnCondition) && StringUtil.equalsIgnoreCase(((ColumnReference) lChildAlo).getTable().getName(), table.getName())) {
                valueConditionAnd = (ColumnCondition) lChildAlo;
            } else {
                // A side that references a table not yet processed makes the comparison unusable
                // for this table, so nothing is added.
                if (!matchesColumns(lChildAlo, previous)) {
                    return;
                }
                filters.add(lChildAlo);
            }
        }
        // Comparisons without a column of this table add no condition.
        if (valueConditionAnd == null) {
            return;
        }
        conditionBuilder.addCondition(table, valueConditionAnd, filters, source.isHaving());
    }

    /**
     * Controleert of de expressie alleen constanten en kolommen van de opgegeven tabellen bevat.
     * @param node the expression to check.
     * @param previous the tables whose columns may be used.
     * @return true if there are only constants and columns of the given tables, or false otherwise.
     */
    private boolean matchesColumns(final NodeVisitor node, final List<TableSource> previous) {
        List<ExpressionNode> sub = node.getChildren();
        // Nodes with children are judged only by their children; an empty child list is treated
        // like a leaf.
        if (sub != null && sub.size() != 0) {
            for (ExpressionNode operationToCheck : sub) {
                if (!matchesColumns(operationToCheck, previous)) {
                    return false;
                }
            }
            return true;
        }
        if (node.isConstant()) {
            return true;
        }
        if (!(node instanceof ColumnReference)) {
            return false;
        }
        TableSource source = ((ColumnReference) node).getTable();
        for (TableSource table : previous) {
            if (StringUtil.equalsIgnoreCase(source.getName(), table.getName())) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Methode voor het opvragen van de filters voor een bepaalde tabel.
     * 
     * @param source de tabel waarvan de gegevens nodig zijn.
     * @param limit wordt doorgegeven aan de condition builder.
     * @return De samengestelde filters.
     * @throws java.lang.Exception als de filters niet kunnen worden aangemaakt.
     */
    public TreeMap<ColumnCondition, FilterGroup> selectRanges(final TableSource source, final int limit) throws Exception {
        return conditionBuilder.getConditions(source, limit);
    }

    /**
     * Bouwt de sql dat hoort bij opgegeven selection item.
     * 
     * @param pi Het item, waarvoor een sql clausule opgebouwd moet worden.
     * @return De sql clausule.
     * @throws java.lang.Exception Als de data van de builder niet gereed is.
     */
    public String toSqlClause(final TableSource pi) throws Exception {
        StringBuilder sql = new StringBuilder();
        // A missing clause is treated like an empty one, so an unfiltered source yields no WHERE
        // keyword.
        String where = whereClauses.containsKey(pi) ? whereClauses.get(pi) : "";
        if (where.length() > 0) {
            sql.append("WHERE ").append(where);
        }
        String order = orderClauses.containsKey(pi) ? orderClauses.get(pi) : "";
        if (order.length() > 0) {
            // The stored ORDER BY clause starts with a space, so it joins onto the WHERE text
            // without a separator.
            sql.append(order);
        }
        // Negative values, including -1 set when the query is not fully selectable, leave the
        // clause out.
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit);
        }
        if (offset >= 0) {
            sql.append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }

    /**
     * Haalt de lookupgegevens op van de WHERE-clausule voor parameter waarden.
     * 
     * @param source De bron naar de lookupattributen.
     * @return Een attribuutlijst met de parameter-placeholders, of null als er geen lookup voor deze bron is.
     */
    public List<Param> getLookups(final TableSource source) {
        // Returns null, not an empty list, when the source has no parameters.
        String sourceName = source.getName().toUpperCase();
        return lookups.containsKey(sourceName) ? lookups.get(sourceName) : null;
    }
}
