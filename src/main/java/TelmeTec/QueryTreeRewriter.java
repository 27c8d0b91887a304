/*
 * Rewrites columns and clause nodes of a query tree so that each column points at its resolved
 * original among the query columns of the given table source. rewriteColumn resolves a column and
 * builds its replacement through prepareColumn, using the inherited parentKind. rewriteNode
 * rebuilds join items, where clauses and joins from their rewritten sides.
 */
package TelmeTec;

// Rewrites the logical query tree so that columns refer to their original columns.
class QueryTreeRewriter extends QueryTreeVisitor {

    TableSource context;

    protected QueryTreeRewriter(TableSource context) {
        super();
        this.context = context;
    }

    @Override
    protected ColumnBase rewriteColumn(TableColumn column) throws Exception {
        // A relation column inside a formula is left as is; outside one it is rebuilt from its
        // original or, when none is found, cloned. Any other column is rebuilt only when an
        // original exists, otherwise the same instance comes back.
        ColumnBase col = column;

        // Look for original column.
        ColumnBase orig = ColumnResolver.findOriginal(column, this.context.getQuery().getColumns());

        // Is the column a relation field?
        if (column instanceof RelationColumn) {
            // If the parent is a Formula, don't convert to original column.
            if (parentKind != ParentKind.FORMULA)
                col = (orig != null) ? prepareColumn(orig, column) : prepareColumn(column, null);
        } else if (orig != null) {
            // The resolved original is passed first and the tree's column second. The result takes
            // the original's name and the tree column's table and alias; inside a formula it is
            // then reduced to table and name.
            col = prepareColumn(orig, column);

            // Inside a formula, use the column without its alias.
            if (parentKind == ParentKind.FORMULA && col.hasAlias() && col instanceof TableColumn)
                col = new TableColumn(col.getTable(), col.getName());
        }

        return col;
    }

    @Override
    protected QueryNode rewriteNode(QueryNode item) throws Exception {
        QueryNode node = item;

        // Each rebuilt node is a new object, so the input tree is not modified. Outer joins, cross
        // joins and any other node type come back as the same instance.
        if (item instanceof JoinItem) {
            JoinItem joinItem = (JoinItem) item;
            Item left = rewriteItem(joinItem.getLeft());
            Item right = rewriteItem(joinItem.getRight());
            node = new JoinItem(left, joinItem.getOperator(), right);
        } else if (item instanceof WhereClause) {
            WhereClause where = (WhereClause) item;
            Item left = rewriteItem(where.getLeft());
            Item right = rewriteItem(where.getRight());
            node = new WhereClause(left, where.getOperator(), where.getModifier(), right, where.getQualifier());
        } else if (item instanceof Join) {
            Join join = (Join) item;
            Item right = rewriteItem(join.getItem());
            node = new Join(right);
        } else if (item instanceof OuterJoin || item instanceof CrossJoin) {
            // Outer and cross joins are kept as they are.
        }

        return node;
    }

    // Prepare the column object.

    private static ColumnBase prepareColumn(ColumnBase column, ColumnBase original) throws Exception {
        // Callers pass the resolved original as column and the column found in the tree as
        // original.
        ColumnBase col = column;

        if (column instanceof TableColumn) {
            if (original != null) {
                // When the tree column is a relation column but the resolved one is not, the
                // resolved name is bound to the tree column's table.
                if (original instanceof RelationColumn) {
                    // Unless both are relation columns, bind the name to the relation column's table.
                    if (!(column instanceof RelationColumn))
                        col = new TableColumn(original.getTable(), column.getName());
                } else {
                    TableSource table = (column.getTable() == null) ? original.getTable() : original.getTable();

                    // Keep the alias of the original column.
                    if (original.hasAlias()) {
                        col = new TableColumn(table, column.getName(), original.getAlias());
                    } else {
                        // With no alias on the tree column, its name becomes the alias when it
                        // differs. A tree column CustomerId resolved to cust_id yields cust_id
                        // aliased as CustomerId, keeping the name the query used.
                        boolean aliasDifferent = !(column.getName().equals((original.getName())));

                        // Do we preserve the original column alias?
                        if (aliasDifferent)
                            col = new TableColumn(table, column.getName(), original.getName());
                        else
                            col = new TableColumn(table, column.getName());
                    }
                }
            } else {
                col = (ColumnBase) column.clone();
            }
        } else if (column instanceof MetadataColumn) {
            MetadataColumn meta = (MetadataColumn) column;

            if (original != null) {
                TableRefs tables = new TableRefs();
                // Each table reference of the metadata column is rewritten against original's
                // table, and the alias comes from original.
                TableRefRewriter parser = new TableRefRewriter(original.getTable());

                for (Item table : meta.getTables()) {
                    parser.setItem(table);
                    tables.add(parser.getResult());
                }

                col = new MetadataColumn(column.getName(), original.getAlias(), tables);
            } else {
                col = (ColumnBase) column.clone();
            }
        } else if (column instanceof FieldColumn) {
            if (original != null) {
                // Field, function and expression columns keep their inner item and take original's
                // alias; other column kinds come back unchanged.
                col = new FieldColumn(original.getAlias(), (Field) column.getInner());
            } else {
                col = (ColumnBase) column.clone();
            }
        } else if (column instanceof FunctionColumn) {
            if (original != null) {
                col = new FunctionColumn(original.getAlias(), (FunctionCall) column.getInner());
            } else {
                col = (ColumnBase) column.clone();
            }
        } else if (column instanceof ExpressionColumn) {
            if (original != null) {
                col = new ExpressionColumn(original.getAlias(), (ExpressionNode) column.getInner());
            } else {
                col = (ColumnBase) column.clone();
            }
        }

        return col;
    }

}
