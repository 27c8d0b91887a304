/*
 * Rewrites a parsed SELECT model by running a list of normalization steps chosen from a set of
 * flags. The steps turn FROM lists into explicit join chains, fold derived tables into the outer
 * query, turn RIGHT joins into LEFT joins, turn WHERE comparisons against sub-queries into INNER
 * joins, push NOT down to comparisons and drop constant criteria. normalize and normalizeStrict
 * both go through normalizeCollecting, which runs the steps in list order, each on the result of
 * the one before. A failing step leaves the model as it was before that step, and the run goes on.
 * Each step builds a new SelectStatement from the parts of the old one, but several helpers also
 * change the old model's column, child and table lists in place, so the input model cannot be
 * relied on afterwards.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Normalizes a SQL statement model by applying the rewrite steps selected
 * by a set of normalization flags.
 */
public final class QueryNormalizer {

    /**
     * Error codes passed to throwNotSupported, which hands them to ErrorFactory.create together
     * with the statement rendered as SQL; each names the rewrite that could not handle the
     * statement.
     */
    private static final String CRITERIA_SUB_QUERY = "normalizeCriteriaSubQuery";
    private static final String TABLE_EXPR_WITH_QUERY = "normalizeTableExprWithQuery";
    private static final String NESTED_QUERY_TABLE_NAME = "normalizeNestedQueryTableName";
    private static final String IMPLICIT_JOIN = "normalizeImplicitJoin";
    /**
     * Code of the NormalizationException that bundles all collected step failures in normalize and
     * normalizeStrict.
     */
    private static final String NORMALIZE = "normalize";

    /**
     * Set only by normalize. It is null after a run in which no step failed, and otherwise holds
     * one exception wrapping every failure of the last run on this instance.
     */
    private NormalizationException failure;

    /**
     * Performs the selected normalization steps on the model and returns the
     * resulting model. Failures of single steps are collected and can be
     * queried with {@link #getFailure()}.
     */
    public TableDescriptor normalize(NormalizationFlags flags, TableDescriptor model) {
        // Raw list that normalizeCollecting fills with one exception per failed step, in the order
        // the steps ran.
        ArrayList myEx = new ArrayList();
        TableDescriptor ret = QueryNormalizer.normalizeCollecting(flags, model, myEx);
        // The failure of an earlier run on this instance is cleared first, so that a run without
        // errors reports none.
        this.failure = null;
        // Failures are wrapped, not thrown, and the model is still returned, carrying the changes
        // of every step that succeeded.
        if (myEx.size() > 0) {
            this.failure = new NormalizationException(QueryNormalizer.NORMALIZE, myEx);
        }
        return ret;
    }

    /**
     * Returns any failure which occurred during normalization
     * @return the failure or <code>null</code> if no
     * failure occurred
     */
    public Exception getFailure() {
        // Always either null or the NormalizationException built by the last normalize call.
        return this.failure;
    }

    /**
     * Performs the selected normalization steps on the model and returns the
     * resulting model.
     *
     * @throws NormalizationException if any normalization step failed
     */
    public static TableDescriptor normalizeStrict(NormalizationFlags flags, TableDescriptor model) throws Exception {
        // No instance state is touched here. All steps still run before anything is thrown, so the
        // exception lists every failed step, and the partly normalized model is discarded.
        ArrayList myEx = new ArrayList();
        TableDescriptor ret = QueryNormalizer.normalizeCollecting(flags, model, myEx);
        if (myEx.size() > 0) {
            throw new NormalizationException(QueryNormalizer.NORMALIZE, myEx);
        }
        return ret;
    }

    /**
     * Applies each step to the result of the previous one, in the order listNormalizationSteps
     * gives. A model that is not a ColumnSource, or that has no columns or no main table, comes
     * back unchanged and with no errors. The instanceof test here is what allows applyStep to cast
     * to ColumnSource.
     */
    private static TableDescriptor normalizeCollecting(NormalizationFlags flags, TableDescriptor model, List<Exception> err) {
        TableDescriptor tm = model;
        ArrayList n = QueryNormalizer.listNormalizationSteps(flags);
        if (model instanceof ColumnSource && QueryNormalizer.hasColumnsAndSource(model)) {
            for (int i = 0; i < n.size(); i++) {
                NormalizationStep ns = (NormalizationStep) n.get(i);
                try {
                    tm = QueryNormalizer.applyStep(ns, tm);
                } catch (Exception ex) {
                    // The assignment to tm never happened for this step, so tm keeps the model
                    // from before the failing step and the later steps still run on it.
                    err.add(ex);
                }
            }
        }
        return tm;
    }

    /**
     * Dispatches one step to its rewrite. The four implicit join steps share applyJoinType and
     * differ only in the join type. A step with no matching branch returns tm unchanged, and so
     * does TableExprWithQuery when its guard fails. The casts hold because each rewrite returns a
     * ColumnSource and the first input was checked by normalizeCollecting.
     */
    private static TableDescriptor applyStep(NormalizationStep ns, TableDescriptor tm) throws Exception {
        TableDescriptor ret = tm;
        if (NormalizationStep.ImplicitCrossJoin == ns) {
            ret = QueryNormalizer.applyJoinType((ColumnSource) ret, JoinType.CROSS);
        } else if (NormalizationStep.ImplicitNaturalJoin == ns) {
            ret = QueryNormalizer.applyJoinType((ColumnSource) ret, JoinType.NATURAL);
        } else if (NormalizationStep.ImplicitCommaJoin == ns) {
            ret = QueryNormalizer.applyJoinType((ColumnSource) ret, JoinType.COMMA);
        } else if (NormalizationStep.ImplicitInnerJoin == ns) {
            ret = QueryNormalizer.applyJoinType((ColumnSource) ret, JoinType.INNER);
        } else if (NormalizationStep.TableExprWithQuery == ns && QueryNormalizer.hasNestedQuery(tm.getTable())) {
            ret = QueryNormalizer.mergeSubQuery((ColumnSource) ret);
        } else if (NormalizationStep.CriteriaInJoin == ns) {
            ret = QueryNormalizer.promoteInnerJoin((ColumnSource) ret);
        } else if (NormalizationStep.ResolveTableAlias == ns) {
            ret = QueryNormalizer.resolveTableAliases((ColumnSource) ret);
        } else if (NormalizationStep.CriteriaWithSubQuery == ns) {
            ret = QueryNormalizer.resolveNestedCriteria((ColumnSource) ret);
        } else if (NormalizationStep.CriteriaWithNot == ns) {
            ret = QueryNormalizer.pushNotDown((ColumnSource) ret);
        } else if (NormalizationStep.Criteria == ns) {
            ret = QueryNormalizer.simplifyCriteria((ColumnSource) ret);
        } else if (NormalizationStep.FixUniqueAlias == ns) {
            ret = QueryNormalizer.resolveAliasesInTables((ColumnSource) ret);
        } else if (NormalizationStep.OperationExpression == ns) {
            ret = QueryNormalizer.wrapCriteriaInSubQuery((ColumnSource) ret);
        } else if (NormalizationStep.AppendNestedQueryTableName == ns) {
            ret = QueryNormalizer.appendNestedQueryName((ColumnSource) ret);
        } else if (NormalizationStep.RightJoin == ns) {
            ret = QueryNormalizer.fixRightJoins((ColumnSource) ret);
        } else if (NormalizationStep.MinimizeCriteria == ns) {
            ret = QueryNormalizer.minimizeCriteria((ColumnSource) ret);
        }
        return ret;
    }

    /**
     * Assigns generated names to literal, expression and sub-query columns
     * which have no alias.
     */
    public static void nameAnonymousColumns(TableRefs<ColumnBase> cols) throws Exception {
        // One counter is shared by all three kinds, so names are numbered in list order across
        // kinds. Example: an unaliased literal, expression and sub-query column in that order
        // become Column0, Column1 and Column2. Aliased columns do not advance the counter, and
        // columns of any other kind are skipped.
        int counter = 0;
        for (int i = 0; i < cols.size(); i++) {
            ColumnBase col = cols.get(i);
            if (col instanceof FieldColumn) {
                if (null == col.getAlias()) {
                    String name = "Column" + counter++;
                    FieldColumn fc = (FieldColumn) col;
                    // The column is rebuilt with the generated name and its old expression and
                    // written back into the caller's list, so whoever owns cols sees the change.
                    cols.set(i, new FieldColumn(name, (Field) fc.getExpression()));
                }
            } else if (col instanceof ExprColumn) {
                if (null == col.getAlias()) {
                    String name = "Column" + counter++;
                    ExprColumn ec = (ExprColumn) col;
                    cols.set(i, new ExprColumn(name, (ExprNode) ec.getExpression()));
                }
            } else if (col instanceof SubQueryColumn && null == col.getAlias()) {
                String name = "Column" + counter++;
                SubQueryColumn sc = (SubQueryColumn) col;
                cols.set(i, new SubQueryColumn(name, (SubQuery) sc.getExpression()));
            }
        }
    }

    /**
     * Lets a new model visitor process the given model.
     */
    public static void applyModelVisitor(ColumnSource model) throws Exception {
        // A fresh visitor is made for each call, so no visitor state carries over from one model
        // to the next.
        model.accept(new ModelVisitor());
    }

    /**
     * Gives a numeric suffix to the alias of each aliased column reference (wildcards excluded)
     * and each metadata column whose alias clashes with another column of the same table. Columns
     * are visited from last to first and compared with all others, including ones already renamed.
     * Example: three columns all aliased ID with no table: the third sees two clashes and becomes
     * ID2; the second then sees only the first and becomes ID1; the first sees ID1 and ID2, no
     * clash, and stays ID.
     */
    private static void makeAliasesUnique(TableRefs<ColumnBase> cols, TableSource tbl) throws Exception {
        if (cols == null) {
            return;
        }
        for (int i = cols.size() - 1; i >= 0; i--) {
            ColumnBase item = cols.get(i);
            if (((item instanceof ColumnReference) && !(item instanceof WildcardColumn))
                    || (item instanceof MetadataColumn)) {
                String alias = item.getAlias();
                int count = 0;

                // A null alias never clashes. Other columns with a null alias are skipped as well.
                if (alias != null) {
                    for (int j = 0; j < cols.size(); j++) {
                        ColumnBase prev = cols.get(j);

                        if (j != i && prev.getAlias() != null) {
                            boolean c = false;

                            if (alias.equals(prev.getAlias())) {
                                // Same table is decided by table alias, ignoring case. When only
                                // one side names a table, that alias is compared with the alias of
                                // the statement's main table tbl. When neither names one, both are
                                // taken to belong to the same table.
                                if ((null != prev.getTable()) && (null != item.getTable())) {
                                    if (prev.getTable().getAlias().equalsIgnoreCase(item.getTable().getAlias())) {
                                        c = true;
                                    }
                                } else if (prev.getTable() != null) {
                                    if (prev.getTable().getAlias().equalsIgnoreCase(tbl.getAlias())) {
                                        c = true;
                                    }
                                } else if (item.getTable() != null) {
                                    if (item.getTable().getAlias().equalsIgnoreCase(tbl.getAlias())) {
                                        c = true;
                                    }
                                } else {
                                    c = true;
                                }
                            }

                            if (c) {
                                count = count + 1;
                            }
                        }
                    }
                }

                if (count > 0) {
                    // The suffix is the number of clashes: NAME with two clashing columns becomes
                    // NAME2.
                    String tmp = alias + count;

                    // A rebuilt reference keeps its table, name and data type; a rebuilt metadata
                    // column keeps its name and children.
                    if (item instanceof ColumnReference) {
                        item = new ColumnReference(item.getTable(), item.getName(), tmp, item.getDataType());
                    } else if (item instanceof MetadataColumn) {
                        item = new MetadataColumn(item.getName(), tmp, ((MetadataColumn) item).getChildren());
                    }
                    // Written back into the caller's list, so the statement that owns cols sees
                    // the new aliases.
                    cols.set(i, item);
                }
            }
        }
    }

    /**
     * Removes column references whose name (ignoring case) already occurred
     * earlier in the list. Other items are kept.
     * @param tables The list of columns to be processed
     * @param removeDupColumnRefs not evaluated
     * @return the list without duplicate column references
     * @exception Exception The operation failed
     */
    public static TableRefs<ColumnBase> removeDuplicateTables(
            TableRefs<ColumnBase> tables, boolean removeDupColumnRefs)
            throws Exception {
        // The first occurrence wins. Kept names are stored upper-cased in ts, so NAME and name
        // count as the same, and the input order is kept. Items that are not column references are
        // always kept and never entered into ts. Example: the references a, B, A and a literal
        // column give a, B and the literal.
        TableRefs<ColumnBase> out = new TableRefs<ColumnBase>();
        Hashtable ts = new Hashtable();

        for (ColumnBase c : tables) {

            if (!(c instanceof ColumnReference)) {
                out.add(c);

                continue;
            }

            String item = c.getName();

            if (!ts.containsKey(item.toUpperCase())) {
                out.add(c);
                ts.put(item.toUpperCase(), c);
            }
        }

        return out;
    }

    /**
     * Expands the columns referenced by an item and resolves them against the
     * given columns.
     * @param item The item to be traversed
     * @param cols The columns to resolve against
     * @return the expanded columns
     * @exception Exception The operation failed
     */
    public static TableRefs<ColumnBase> expandItems(Item item,
            TableRefs<ColumnBase> cols) throws Exception {
        // The result follows a depth-first walk: children of a metadata column in list order, and
        // left before right for expression columns, comparisons and logical conditions. Items of
        // any other kind give an empty list.
        TableRefs<ColumnBase> ret = new TableRefs<ColumnBase>();

        if (item instanceof MetadataColumn) {
            MetadataColumn ml = (MetadataColumn) item;

            // Expand each child list item and resolve column if applicable
            for (Item child : ml.getChildren()) {
                // Column references are resolved directly and literal field columns are kept as
                // they are. Nested expression and function columns are expanded first, and each
                // column they yield is resolved.
                if (child instanceof ColumnReference) {
                    ret.add(QueryNormalizer.resolveColumn((ColumnBase) child, cols));
                } else if (child instanceof FieldColumn) {
                    ret.add((ColumnBase) child);
                } else if ((child instanceof ExprColumn) || (child instanceof MetadataColumn)) {
                    for (ColumnBase c : QueryNormalizer.expandItems((ColumnBase) child, cols)) {
                        ret.add(QueryNormalizer.resolveColumn(c, cols));
                    }
                } else if (child instanceof ExprNode) {
                    // A bare expression node is wrapped in an unnamed ExprColumn so that the
                    // ExprColumn branch of the recursive call can expand it.
                    ExprColumn tmp = new ExprColumn(null, (ExprNode) child);
                    for (ColumnBase c : QueryNormalizer.expandItems(tmp, cols)) {
                        ret.add(QueryNormalizer.resolveColumn(c, cols));
                    }
                } else {
                    // Any other child, such as a condition, is expanded by recursion; kinds this
                    // method does not handle add nothing.
                    for (ColumnBase c : QueryNormalizer.expandItems(child, cols)) {
                        ret.add(QueryNormalizer.resolveColumn(c, cols));
                    }
                }
            }
        } else if (item instanceof ExprColumn) {
            ExprColumn ec = (ExprColumn) item;
            ExprNode op = (ExprNode) ec.getExpression();

            // Only operands that are columns are expanded. Literals and other operands add nothing
            // to the result.
            if (op.getLeft() instanceof ColumnBase) {
                for (ColumnBase c : QueryNormalizer.expandItems((ColumnBase) op.getLeft(), cols)) {
                    ret.add(c);
                }
            }

            if (op.getRight() instanceof ColumnBase) {
                for (ColumnBase c : QueryNormalizer.expandItems((ColumnBase) op.getRight(), cols)) {
                    ret.add(QueryNormalizer.resolveColumn(c, cols));
                }
            }
        } else if (item instanceof ColumnReference) {
            ret.add(QueryNormalizer.resolveColumn((ColumnReference) item, cols));
        } else if (item instanceof Comparison) {
            Comparison oc = (Comparison) item;

            // Both sides of a comparison contribute their columns, left before right; the operator
            // is not kept.
            for (ColumnBase c : QueryNormalizer.expandItems(oc.getLeft(), cols)) {
                ret.add(QueryNormalizer.resolveColumn(c, cols));
            }

            for (ColumnBase c : QueryNormalizer.expandItems(oc.getRight(), cols)) {
                ret.add(QueryNormalizer.resolveColumn(c, cols));
            }
        } else if (item instanceof LogicalCondition) {
            LogicalCondition lo = (LogicalCondition) item;

            for (ColumnBase c : QueryNormalizer.expandItems(lo.getLeft(), cols)) {
                ret.add(QueryNormalizer.resolveColumn(c, cols));
            }

            for (ColumnBase c : QueryNormalizer.expandItems(lo.getRight(), cols)) {
                ret.add(QueryNormalizer.resolveColumn(c, cols));
            }
        } else if (item instanceof NotCondition) {
            NotCondition nc = (NotCondition) item;

            // A NOT contributes the columns of its operand, so a negated condition is expanded
            // like a plain one.
            for (ColumnBase c : QueryNormalizer.expandItems(nc.getOperand(), cols)) {
                ret.add(QueryNormalizer.resolveColumn(c, cols));
            }
        }

        return ret;
    }

    /**
     * Returns the column references of the list.
     * @param cols The item list
     * @return the column references contained in the list
     */
    public static TableRefs<ColumnBase> keepTableItems(TableRefs<ColumnBase> cols) {
        // Filters by type alone, so anything that is an instance of ColumnReference passes,
        // subclasses included. The input list is not changed.
        TableRefs<ColumnBase> newLst = new TableRefs<ColumnBase>();
        for (ColumnBase col : cols) {
            if (col instanceof ColumnReference) {
                newLst.add(col);
            }
        }
        return newLst;
    }

    /**
     * Resolves an item against the given columns. Column references without
     * a table are replaced by the column whose alias matches their name,
     * aliased column references lose their alias, and items which contain
     * sub-expressions are resolved recursively.
     * @param col The item to resolve
     * @param cols The list of columns to check the items against
     * @return Returns the possibly resolved item
     * @exception Exception The operation failed
     */
    public static ColumnBase resolveColumn(ColumnBase col, TableRefs<ColumnBase> cols)
            throws Exception {
        // Branch order matters: WildcardColumn is tested before ColumnReference, so a wildcard
        // that is also a ColumnReference is left unchanged.
        ColumnBase item = col;

        if (item instanceof MetadataColumn) {
            MetadataColumn ml = (MetadataColumn) item;
            // A new child list is built instead of editing ml, so the metadata column that was
            // passed in stays as it was.
            TableRefs<Item> newLst = new TableRefs<Item>();
            for (Item child : ml.getChildren()) {
                if (child instanceof ColumnBase) {
                    newLst.add(QueryNormalizer.resolveColumn((ColumnBase) child, cols));
                } else {
                    newLst.add(child);
                }
            }

            item = new MetadataColumn(ml.getName(), ml.getAlias(), newLst);
        } else if (item instanceof ExprColumn) {
            ExprColumn ec = (ExprColumn) item;
            ExprNode op = (ExprNode) ec.getExpression();
            Item parm1 = op.getLeft();
            Item parm2 = op.getRight();

            if (parm1 instanceof ColumnBase) {
                parm1 = QueryNormalizer.resolveColumn((ColumnBase) parm1, cols);
            }

            if (parm2 instanceof ColumnBase) {
                parm2 = QueryNormalizer.resolveColumn((ColumnBase) parm2, cols);
            }

            // A new ExprColumn and ExprNode are built with the same alias and operator, and only
            // column operands are resolved; the original expression is not changed.
            item = new ExprColumn(ec.getAlias(), new ExprNode(op.getOperator(), parm1, parm2));
        } else if (item instanceof WildcardColumn) {
            // Unmodified item
        } else if (item instanceof ColumnReference) {
            ColumnReference ref = (ColumnReference) item;
            // An aliased reference is replaced by one with the same table and name but no alias.
            // An unaliased reference with no table is looked up in cols by alias. A reference with
            // a table and no alias is kept as it is.
            if (ref.hasAlias()) {
                item = new ColumnReference(ref.getTable(), ref.getName());
            } else if (ref.getTable() == null) {
                item = QueryNormalizer.resolveAliasRef(ref, cols);
            }
        } else if (item instanceof FieldColumn || item instanceof SubQueryColumn) {
            // Unmodified item
        }

        return item;
    }

    /**
     * Finds the first column in cols whose alias equals the reference's name, ignoring case, and
     * returns a new reference to that column's table and name. Example: if cols holds CUST_NO
     * aliased as C, a reference to C becomes a reference to CUST_NO of that column's table. With
     * no match, or a null name, the item comes back unchanged.
     */
    private static ColumnBase resolveAliasRef(ColumnBase item, TableRefs<ColumnBase> cols) throws Exception {
        ColumnBase ret = item;
        if (item instanceof ColumnReference) {
            for (ColumnBase ref : cols) {
                String name = item.getName();
                if ((null != name) && name.equalsIgnoreCase(ref.getAlias())) {
                    ret = new ColumnReference(ref.getTable(), ref.getName());
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * The test is isSubQueryOperand, which accepts only expression columns and expression nodes.
     * The search stops at the first hit.
     */
    private static boolean containsSubQueryColumn(TableRefs<ColumnBase> items) {
        boolean ret = false;

        for (ColumnBase item : items) {
            if (QueryNormalizer.isSubQueryOperand(item)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Searches for an expression operand on either side of a comparison, going through logical
     * conditions depth first and stopping at the first hit. Null, NOT conditions, column
     * predicates and other kinds of condition give false, so an expression under a NOT is not
     * found.
     */
    private static boolean needsSubQueryRewrite(Condition condition) {
        boolean ret = false;

        if (condition instanceof Comparison) {
            Comparison comp = (Comparison) condition;
            Item parm1 = comp.getLeft();
            Item parm2 = comp.getRight();

            if (QueryNormalizer.isSubQueryOperand(parm1) || QueryNormalizer.isSubQueryOperand(parm2)) {
                ret = true;
            }
        } else if (condition instanceof LogicalCondition) {
            LogicalCondition lcat = (LogicalCondition) condition;
            ret = QueryNormalizer.needsSubQueryRewrite((Condition) lcat.getLeft());
            if (!ret) {
                ret = QueryNormalizer.needsSubQueryRewrite((Condition) lcat.getRight());
            }
        }
        return ret;
    }

    /**
     * Accepts exactly the two expression types that wrapAsExpr can wrap.
     */
    private static boolean isSubQueryOperand(Item item) {
        boolean ret = false;
        if (item instanceof ExprColumn) {
            ret = true;
        } else if (item instanceof ExprNode) {
            ret = true;
        }
        return ret;
    }

    /**
     * Wraps an expression in a metadata column named EXPR with the expression as its only child.
     * An ExprColumn keeps its alias; a bare node gets none. Any other item gives null, so callers
     * test isSubQueryOperand first.
     */
    private static MetadataColumn wrapAsExpr(Item item) throws Exception {
        MetadataColumn ret = null;
        TableRefs<Item> lst = new TableRefs<Item>();
        if (item instanceof ExprNode) {
            lst.add(item);
            ret = new MetadataColumn("EXPR", null, lst);
        } else if (item instanceof ExprColumn) {
            ExprColumn oc = (ExprColumn) item;
            lst.add((ExprNode) oc.getExpression());
            ret = new MetadataColumn("EXPR", oc.getAlias(), lst);
        }
        return ret;
    }

    /**
     * Rebuilds a condition with each expression operand wrapped by wrapAsExpr. In a logical
     * condition, a side is rebuilt only when needsSubQueryRewrite finds an expression in it, so
     * untouched sides keep their original objects. Other kinds of condition are returned as they
     * are.
     */
    private static Condition wrapOperands(Condition condition) throws Exception {
        Condition ret = condition;

        if (condition instanceof Comparison) {
            Comparison comp = (Comparison) condition;
            Item parm1 = comp.getLeft();
            if (QueryNormalizer.isSubQueryOperand(parm1)) {
                parm1 = QueryNormalizer.wrapAsExpr(parm1);
            }
            Item parm2 = comp.getRight();
            if (QueryNormalizer.isSubQueryOperand(parm2)) {
                parm2 = QueryNormalizer.wrapAsExpr(parm2);
            }
            // The five-argument constructor carries over the custom operator and the escape value,
            // so neither is lost in the rewrite.
            ret = new Comparison(parm1, comp.getOperator(), comp.getCustomOperator(), parm2, comp.getEscape());
        } else if (condition instanceof LogicalCondition) {
            LogicalCondition lcat = (LogicalCondition) condition;
            Item parm1 = lcat.getLeft();
            if (parm1 instanceof Condition && QueryNormalizer.needsSubQueryRewrite((Condition) parm1)) {
                parm1 = QueryNormalizer.wrapOperands((Condition) parm1);
            }
            Item parm2 = lcat.getRight();
            if (parm2 instanceof Condition && QueryNormalizer.needsSubQueryRewrite((Condition) parm2)) {
                parm2 = QueryNormalizer.wrapOperands((Condition) parm2);
            }
            ret = new LogicalCondition(parm1, lcat.getOperator(), parm2);
        }
        return ret;
    }

    /**
     * Builds the alias list that resolveTableAliases resolves against: every FROM entry of a
     * multi-table select, or the single main table otherwise. JoinTables.addTable decides how each
     * entry, with its joins, goes into the list.
     */
    private static TableRefs<TableSource> collectTables(ColumnSource model) throws Exception {
        TableRefs<TableSource> ret = new TableRefs<TableSource>();

        if (QueryNormalizer.hasMultipleTables(model)) {
            for (TableSource item : ((SelectStatement) model).getTables()) {
                JoinTables.addTable(ret, item);
            }
        } else {
            JoinTables.addTable(ret, model.getTable());
        }

        return ret;
    }

    /**
     * makeAliasesUnique changes the column list in place; the new statement is then built from the
     * same parts, so the old and new statements share that list. Models that are not selects are
     * returned unchanged.
     */
    private static ColumnSource resolveAliasesInTables(ColumnSource model) throws Exception {
        if (model instanceof SelectStatement) {
            SelectStatement el = (SelectStatement) model;
            TableRefs<ColumnBase> cols = el.getColumns();
            Condition having = el.getHaving();
            Condition where = el.getWhere();
            TableRefs<SortItem> sm = el.getOrderBy();
            TableRefs<Item> gb = el.getGroupBy();
            TableRefs<TableSource> tables = el.getTables();
            TableRefs<Field> fields = el.getFields();
            boolean isDistinct = el.isDistinct();
            Item limit = el.getLimit();
            Item offset = el.getOffset();

            QueryNormalizer.makeAliasesUnique(cols, el.getTable());
            return new SelectStatement(cols, having, where, sm, gb, el.isForUpdate(), tables, fields, isDistinct, limit, offset,
                    el.isWithTies(), model.getDialect());
        }
        return model;
    }

    /**
     * Wraps expression operands in the select list, WHERE and HAVING into EXPR metadata columns.
     * When none of the three holds an expression, the very same model is returned. A new column
     * list is built only when at least one column is an expression; otherwise the old list is
     * reused.
     */
    private static ColumnSource wrapCriteriaInSubQuery(ColumnSource model) throws Exception {
        if (model instanceof SelectStatement) {
            SelectStatement el = (SelectStatement) model;
            TableRefs<ColumnBase> cols = el.getColumns();
            Condition having = el.getHaving();
            Condition where = el.getWhere();
            TableRefs<SortItem> sm = el.getOrderBy();
            TableRefs<Item> gb = el.getGroupBy();
            TableRefs<TableSource> tables = el.getTables();
            TableRefs<Field> fields = el.getFields();
            boolean isDistinct = el.isDistinct();
            Item limit = el.getLimit();
            Item offset = el.getOffset();

            boolean oc = QueryNormalizer.containsSubQueryColumn(cols);
            // needsSubQueryRewrite gives false for null, so a statement without WHERE or HAVING
            // passes here.
            boolean snrwc = QueryNormalizer.needsSubQueryRewrite(where);
            boolean snrhc = QueryNormalizer.needsSubQueryRewrite(having);
            TableRefs<ColumnBase> ac = new TableRefs<ColumnBase>();

            if (!oc && !snrwc && !snrhc) {
                return model;
            }

            if (oc) {
                // Wrap each expression column into an EXPR function column
                for (int i = 0; i < cols.size(); i++) {
                    ColumnBase col = cols.get(i);
                    if (QueryNormalizer.isSubQueryOperand(col)) {
                        ac.add(QueryNormalizer.wrapAsExpr(col));
                    } else {
                        ac.add(col);
                    }
                }
            } else {
                ac = cols;
            }

            if (snrwc) {
                where = QueryNormalizer.wrapOperands(where);
            }

            if (snrhc) {
                having = QueryNormalizer.wrapOperands(having);
            }

            return new SelectStatement(ac, having, where, sm, gb, el.isForUpdate(), tables, fields, isDistinct, limit, offset,
                    el.isWithTies(), model.getDialect());
        }
        return model;
    }

    /**
     * Follows the join chain to its last table and adds the new join there. The last table is
     * rebuilt with the join, and the tables before it are rebuilt too, so the returned source is
     * the head of the chain.
     */
    private static TableSource appendJoin(TableSource current, TableSource item, JoinType jt, Condition jc) throws Exception {
        TableSource ret;
        // Recurses along the chain. Example: for A JOIN B, appending C gives a new A whose join
        // holds a new B whose join is C, with the given type and condition. Each rebuilt table
        // keeps its catalog, schema, name, alias, nested table, query and table function, and each
        // rebuilt join keeps its type, condition, USING list and hint.
        if (null != current.getJoin()) {
            TableRef cj = current.getJoin();
            TableSource tail = QueryNormalizer.appendJoin(cj.getTable(), item, jt, jc);
            ret = new TableSource(current.getCatalog(), current.getSchema(), current.getName(), current.getAlias(),
                    new TableRef(cj.getJoinType(), tail, cj.getCondition(), cj.getUsing(), cj.getHint()),
                    current.getNestedTable(), current.getQuery(), current.getTableFunction());
        } else {
            TableRef join = new TableRef(jt, item, jc);
            ret = new TableSource(current.getCatalog(), current.getSchema(), current.getName(), current.getAlias(),
                    join, current.getNestedTable(), current.getQuery(), current.getTableFunction());
        }
        return ret;
    }

    /**
     * Checks whether WHERE holds a condition that links the two tables. It can be a top-level
     * comparison, or one direct operand of a top-level AND that compares two column references. OR
     * and deeper nesting are not searched. Example: WHERE a.id = b.id AND a.x > 1 matches for
     * tables a and b through its left operand, because a.x > 1 has a literal operand.
     */
    private static boolean matchesJoinCondition(Condition where, TableSource prev, TableSource item) {
        boolean ret = false;

        if (where instanceof LogicalCondition) {
            LogicalCondition lo = (LogicalCondition) where;

            if (lo.getOperator() == LogicalOperator.And) {
                Item parm1 = lo.getLeft();
                Item parm2 = lo.getRight();
                if ((parm1 instanceof Comparison)
                        && QueryNormalizer.isColumnEqualityOr((Comparison) parm1)) {
                    ret = QueryNormalizer.criteriaMatchesTables((Comparison) parm1,
                            prev.getAlias(), item.getAlias());
                }

                if (!ret && (parm2 instanceof Comparison)
                        && QueryNormalizer.isColumnEqualityOr((Comparison) parm2)) {
                    ret = QueryNormalizer.criteriaMatchesTables((Comparison) parm2,
                            prev.getAlias(), item.getAlias());
                }
            }
        } else if (where instanceof Comparison) {
            ret = QueryNormalizer.criteriaMatchesTables((Comparison) where, prev.getAlias(), item.getAlias());
        }

        return ret;
    }

    /**
     * Counterpart of matchesJoinCondition that also takes the match out of WHERE; the one-element
     * array is an in-out parameter. For a top-level AND, the left operand is tried first; the
     * matching operand is returned and where[0] becomes the other operand. For a single matching
     * comparison, where[0] becomes null. With no match, null is returned and where[0] is
     * unchanged. Example: a.id = b.id AND a.x > 1 returns a.id = b.id and leaves a.x > 1.
     */
    private static Comparison extractJoinCriteria(Condition[] where,
            TableSource prev, TableSource item) {
        Comparison ret = null;
        boolean found = false;
        Condition criteria = where[0];

        if (criteria instanceof LogicalCondition) {
            Comparison candidate = null;
            LogicalCondition lc = (LogicalCondition) criteria;

            if (lc.getOperator() == LogicalOperator.And) {
                Item tmp1 = lc.getLeft();
                Item tmp2 = lc.getRight();
                if (tmp1 instanceof Comparison && QueryNormalizer.isColumnEqualityOr((Comparison) tmp1)) {
                    candidate = (Comparison) tmp1;
                    found = QueryNormalizer.criteriaMatchesTables(candidate,
                            prev.getAlias(), item.getAlias());
                }

                if (found) {
                    ret = candidate;
                    where[0] = (Condition) tmp2;
                } else {
                    if (tmp2 instanceof Comparison && QueryNormalizer.isColumnEqualityOr((Comparison) tmp2)) {
                        candidate = (Comparison) tmp2;
                        found = QueryNormalizer.criteriaMatchesTables(candidate,
                                prev.getAlias(), item.getAlias());
                    }
                    if (found) {
                        ret = candidate;
                        where[0] = (Condition) tmp1;
                    }
                }
            }
        } else if (criteria instanceof Comparison
                && QueryNormalizer.criteriaMatchesTables((Comparison) criteria, prev.getAlias(), item.getAlias())) {
            ret = (Comparison) criteria;
            where[0] = null;
        }

        return ret;
    }

    /**
     * The comparison matches when the table names of its two columns are the two given aliases in
     * either order, compared ignoring case through StringUtil. Both operands are cast to
     * ColumnBase.
     */
    private static boolean criteriaMatchesTables(Comparison item,
            String leftTable, String rightTable) {
        boolean ret = false;
        ColumnBase left = (ColumnBase) item.getLeft();
        ColumnBase right = (ColumnBase) item.getRight();

        if (StringUtil.equalsIgnoreCase(leftTable, left.getTableName()) &&
                StringUtil.equalsIgnoreCase(rightTable, right.getTableName())) {
            ret = true;
        } else if (StringUtil.equalsIgnoreCase(leftTable, right.getTableName()) &&
                StringUtil.equalsIgnoreCase(rightTable, left.getTableName())) {
            ret = true;
        }

        return ret;
    }

    /**
     * Walks the join chain. It is true when there is no join, or when each join condition along
     * the chain passes isColumnEqualityOr; the first failing condition ends the walk with false. A
     * join with no condition passes, because isColumnEqualityOr gives true for null.
     */
    private static boolean isJoinSafe(TableRef jt) {
        boolean ret = true;

        if (null != jt) {
            ret = QueryNormalizer.isColumnEqualityOr(jt.getCondition());

            if (ret) {
                ret = QueryNormalizer.isJoinSafe(jt.getTable().getJoin());
            }
        }

        return ret;
    }

    /**
     * Gives true for a comparison whose operands are both column references, whatever the
     * operator; for any OR; and for an AND whose two sides both pass. Null and every other kind of
     * condition also give true, so only comparisons can make the result false. Example: a.id =
     * b.id AND a.x > 1 gives false because a.x > 1 has a literal operand, while a.x > 1 OR b.y = 2
     * gives true.
     */
    private static boolean isColumnEqualityOr(Condition jc) {
        boolean ret = true;

        if (jc instanceof Comparison) {
            Comparison comp = (Comparison) jc;
            Item parm1 = comp.getLeft();
            Item parm2 = comp.getRight();

            if (!(parm1 instanceof ColumnReference) ||
                    !(parm2 instanceof ColumnReference)) {
                ret = false;
            }
        } else if (jc instanceof LogicalCondition) {
            LogicalCondition lo = (LogicalCondition) jc;

            if (LogicalOperator.Or == lo.getOperator()) {
                ret = true;
            } else {
                ret = QueryNormalizer.isColumnEqualityOr((Condition) lo.getLeft());

                if (ret) {
                    ret = QueryNormalizer.isColumnEqualityOr((Condition) lo.getRight());
                }
            }
        }

        return ret;
    }

    /**
     * Moves join conditions that are not plain column-to-column comparisons out of the ON clauses
     * and into WHERE. The model comes back unchanged when any join is not INNER, or when every ON
     * condition along the main table's chain already passes the check in isJoinSafe.
     */
    private static ColumnSource promoteInnerJoin(ColumnSource model) throws Exception {
        if (model instanceof SelectStatement) {
            SelectStatement ml = (SelectStatement) model;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sort = ml.getOrderBy();
            TableRefs<Item> gcols = ml.getGroupBy();
            TableSource table = ml.getTable();
            TableRefs<Field> fields = ml.getFields();
            boolean isDistinct = ml.isDistinct();
            Item limit = ml.getLimit();
            Item offset = ml.getOffset();
            TableRefs<TableRef> joins = ml.getJoins();

            // Only statements whose joins are all INNER joins are handled
            boolean allInner = true;
            if (null != joins) {
                for (TableRef join : joins) {
                    if (JoinType.INNER != join.getJoinType()) {
                        allInner = false;
                        break;
                    }
                }
            }

            if (!allInner) {
                return model;
            }

            if (QueryNormalizer.isJoinSafe(table.getJoin())) {
                return model;
            }

            // Split criteria from JOIN conditions
            TableSource[] tables = new TableSource[] {table};
            // One-element arrays let splitCriteria hand back both the rebuilt join chain and the
            // new WHERE.
            Condition[] sq = new Condition[] {where};

            QueryNormalizer.splitCriteria(tables, sq);

            // A table source made from the main table's alias is the only alias entry. Through
            // findMatchingTable's single-entry rule, it qualifies columns with no table in the
            // select list, ORDER BY, GROUP BY, HAVING and WHERE.
            TableSource dt = new TableSource(table.getAlias());
            TableRefs<TableSource> aliases = new TableRefs<TableSource>();
            aliases.add(dt);
            // renameColumns changes cols in place, so the list the old model still holds is
            // changed too.
            QueryNormalizer.renameColumns(aliases, cols);

            TableRefs<SortItem> newSort = QueryNormalizer.resolveSortItems(sort, aliases);
            TableRefs<Item> newGcols = QueryNormalizer.resolveGroupItems(gcols, aliases);

            Condition newHaving = QueryNormalizer.resolveCriteria(aliases, having);
            // sq[0] now holds the original WHERE, ANDed with the conditions moved out of the
            // joins.
            Condition newWhere = QueryNormalizer.resolveCriteria(aliases, sq[0]);

            return new SelectStatement(cols, newHaving, newWhere, newSort, newGcols, model.isForUpdate(), tables[0], fields,
                    isDistinct, limit, offset, ml.isWithTies(), model.getDialect());
        }
        return model;
    }

    /**
     * Each FROM entry with a RIGHT join anywhere in its chain or nested tables is first flattened
     * by unwrapRightJoin and then rewritten by rewriteRightJoin. Entries are replaced in the
     * statement's own table list, and a new statement is built only when at least one entry
     * changed.
     */
    private static ColumnSource fixRightJoins(ColumnSource model) throws Exception {
        if (model instanceof SelectStatement) {
            SelectStatement ml = (SelectStatement) model;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sm = ml.getOrderBy();
            TableRefs<Item> gb = ml.getGroupBy();
            TableRefs<Field> fields = ml.getFields();
            boolean isDistinct = ml.isDistinct();
            Item limit = ml.getLimit();
            Item offset = ml.getOffset();
            TableRefs<TableSource> tables = ml.getTables();
            boolean set = false;

            for (int i = 0; i < tables.size(); i++) {
                TableSource table = tables.get(i);
                if (QueryNormalizer.containsRightJoin(table)) {
                    set = true;
                    tables.set(i, QueryNormalizer.rewriteRightJoin(QueryNormalizer.unwrapRightJoin(table)));
                }
            }

            if (set) {
                return new SelectStatement(cols, having, where, sm, gb, model.isForUpdate(), tables, fields, isDistinct, limit, offset,
                        ml.isWithTies(), model.getDialect());
            }
            return model;
        }

        return model;
    }

    /**
     * Rebuilds a join chain so that it nests to the left. The first table becomes the seed: its
     * nested table, its query with alias, or its name with alias. Each joined table, cut off from
     * its own join, is then appended to a nested source wrapping everything built so far. Example:
     * A RIGHT JOIN B JOIN C becomes ((A RIGHT JOIN B) JOIN C), so rewriteRightJoin finds the RIGHT
     * join inside the nested left part.
     */
    private static TableSource unwrapRightJoin(TableSource item) throws Exception {
        if (null != item && null != item.getJoin()) {
            TableSource prev;
            if (item.isNested()) {
                prev = item.getNestedTable();
            } else if (item.isDerived()) {
                prev = new TableSource(item.getQuery(), item.getAlias());
            } else {
                prev = new TableSource(item.getName(), item.getAlias());
            }
            TableRef jtItem = item.getJoin();

            // A do-while loop is enough here, because the guard above ensures the first join
            // exists.
            do {
                TableSource t = jtItem.getTable();
                // The joined table is copied with a null join so that the rest of the chain is not
                // carried twice; the next iteration appends the following table.
                TableSource detached = new TableSource(t.getCatalog(), t.getSchema(), t.getName(), t.getAlias(),
                        null, t.getNestedTable(), t.getQuery(), t.getTableFunction());
                prev = QueryNormalizer.appendJoin(new TableSource(null, prev), detached,
                        jtItem.getJoinType(), jtItem.getCondition());
                jtItem = t.getJoin();
            } while (null != jtItem);

            return prev;
        }

        return item;
    }

    /**
     * Turns A RIGHT JOIN B ON c into B LEFT JOIN A ON c, keeping the condition, USING list and
     * hint. Nested tables on either side are rewritten first by recursion. Only the join directly
     * on the given table is examined; deeper RIGHT joins are reached through nested tables, which
     * is the shape unwrapRightJoin produces.
     */
    private static TableSource rewriteRightJoin(TableSource table) throws Exception {
        if (null != table && table.hasJoin()) {
            if (table.isNested()) {
                TableSource pt = table.getNestedTable();
                TableSource tf = QueryNormalizer.rewriteRightJoin(pt);
                // Identity test: the table is rebuilt only when the recursion returned a new
                // object.
                if (pt != tf) {
                    table = new TableSource(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(),
                            table.getJoin(), tf, table.getQuery(), table.getTableFunction());
                }
            }
            if (null != table.getJoin()) {
                TableRef jtItem = table.getJoin();
                if (JoinType.RIGHT == jtItem.getJoinType()) {
                    TableSource rt = jtItem.getTable();
                    if (rt.isNested()) {
                        rt = QueryNormalizer.rewriteRightJoin(rt);
                    }
                    TableSource fj = rt;
                    TableSource sj;
                    // The former left table is copied without its join, in whichever form it has:
                    // nested, derived query, table function or plain table.
                    if (table.isNested()) {
                        TableSource nested = table.getNestedTable();
                        sj = new TableSource(null, nested);
                    } else if (table.isDerived()) {
                        sj = new TableSource(table.getQuery(), table.getName(), table.getAlias());
                    } else if (table.isTableFunction()) {
                        sj = new TableSource(table.getTableFunction());
                    } else {
                        sj = new TableSource(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(),
                                null, table.getNestedTable(), table.getQuery(), table.getTableFunction());
                    }
                    // The former right side becomes the left side of a LEFT join
                    TableRef leftJoin = new TableRef(JoinType.LEFT, sj, jtItem.getCondition(),
                            jtItem.getUsing(), jtItem.getHint());
                    table = new TableSource(fj.getCatalog(), fj.getSchema(), fj.getName(), fj.getAlias(), leftJoin,
                            fj.getNestedTable(), fj.getQuery(), fj.getTableFunction());
                }
            }
            return table;
        }

        return table;
    }

    /**
     * Searches the nested table first, then the join type of each join along the chain, recursing
     * into each joined table. A table is searched only when hasJoin is true for it.
     */
    private static boolean containsRightJoin(TableSource table) {
        boolean ret = false;

        if (null != table && table.hasJoin()) {
            if (table.isNested()) {
                ret = QueryNormalizer.containsRightJoin(table.getNestedTable());
            }
            if (!ret && table.hasJoin()) {
                TableRef jtItem = table.getJoin();
                if (JoinType.RIGHT == jtItem.getJoinType()) {
                    ret = true;
                } else {
                    ret = QueryNormalizer.containsRightJoin(jtItem.getTable());
                }
            }
        }

        return ret;
    }

    /**
     * Qualifies unqualified columns of the ON condition with the aliases. A join with no condition
     * is returned as the same object.
     */
    private static TableRef resolveJoinCriteria(TableRef table, TableRefs<TableSource> aliases)
            throws Exception {
        TableRef ret = table;
        if (null != table.getCondition()) {
            Condition join = QueryNormalizer.resolveCriteria(aliases, table.getCondition());
            ret = new TableRef(table.getJoinType(), table.getTable(),
                    join, table.getUsing(), table.getHint());
        }

        return ret;
    }

    /**
     * Builds a new list. Sort expressions that are columns with no table are qualified through
     * renameColumn, keeping direction, null ordering and collation. Everything else, including
     * columns that already name a table and non-column expressions, is copied as the same
     * SortItem.
     */
    private static TableRefs<SortItem> resolveSortItems(TableRefs<SortItem> sm,
            TableRefs<TableSource> aliases) throws Exception {

        TableRefs<SortItem> ret = new TableRefs<SortItem>();

        for (SortItem item : sm) {
            if (item.getExpression() instanceof ColumnBase) {
                ColumnBase col = (ColumnBase) item.getExpression();

                if (null == col.getTable()) {
                    ColumnBase newcol = QueryNormalizer.renameColumn(aliases, col);
                    ret.add(new SortItem(newcol, item.getDirection(),
                            item.getNullOrdering(), item.getCollation()));
                } else {
                    ret.add(item);
                }
            } else {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Same rule as resolveSortItems for GROUP BY: only columns with no table are qualified, and
     * all other items are copied as they are into a new list.
     */
    private static TableRefs<Item> resolveGroupItems(TableRefs<Item> gb,
            TableRefs<TableSource> aliases)
            throws Exception {
        TableRefs<Item> ret = new TableRefs<Item>();

        for (Item item : gb) {
            if (item instanceof ColumnBase) {
                ColumnBase col = (ColumnBase) item;

                if (null == col.getTable()) {
                    ret.add(QueryNormalizer.renameColumn(aliases, col));
                } else {
                    ret.add(item);
                }
            } else {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Moves JOIN conditions which are no plain column comparisons into the
     * WHERE criteria and rebuilds the join chain.
     */
    private static void splitCriteria(TableSource[] table, Condition[] criteria)
            throws Exception {
        // Walks the join chain of table[0]. Each ON condition that fails isColumnEqualityOr goes
        // to moveCriteria, which keeps its column-equality parts in the join and collects the rest
        // in criteria[0]. Example: FROM a JOIN b ON a.id = b.id AND b.x = 1 WHERE a.y = 2 gives ON
        // a.id = b.id and WHERE a.y = 2 AND b.x = 1.
        TableSource t = table[0];
        TableSource result = table[0];
        Condition c = criteria[0];

        // Cleared so that criteria[0] collects only the moved parts; the original WHERE, saved in
        // c, is put in front of them at the end.
        criteria[0] = null;

        TableSource jt = t;
        Vector<TableSource> taList = new Vector<TableSource>();

        for (TableRef tr = jt.getJoin(); tr != null; tr = jt.getJoin()) {
            Condition sol = tr.getCondition();

            if (!QueryNormalizer.isColumnEqualityOr(sol)) {
                Condition[] copy = new Condition[] {sol};
                QueryNormalizer.moveCriteria(copy, criteria);
                tr = new TableRef(tr.getJoinType(), tr.getTable(), copy[0],
                        tr.getUsing(), tr.getHint());
            }

            // Each table of the chain is copied, with its possibly rewritten join, into taList.
            // The copy still points at the old next table, which the restore loop below replaces.
            taList.add(new TableSource(jt.getCatalog(), jt.getSchema(), jt.getName(), jt.getAlias(), tr,
                    jt.getNestedTable(), jt.getQuery(), jt.getTableFunction()));
            // Moves on to the original joined table, not a copy, so the walk follows the old
            // chain.
            jt = tr.getTable();
        }

        // Restore source tables
        if (taList.size() > 0) {
            // Relinks the copies from the back. Example: for a JOIN b JOIN c, taList holds copies
            // of a and b. The copy of b, which still joins the unchanged c, is kept as the tail,
            // and a is rebuilt to join it, so every rewritten ON condition is in the new chain.
            result = taList.get(taList.size() - 1);
            for (int i = taList.size() - 1; i >= 1; i--) {
                TableSource s = result;
                TableSource parent = taList.get(i - 1);
                TableRef jta = parent.getJoin();

                result = new TableSource(parent.getCatalog(), parent.getSchema(), parent.getName(), parent.getAlias(),
                        new TableRef(jta.getJoinType(), s, jta.getCondition(), jta.getUsing(), jta.getHint()),
                        parent.getNestedTable(), parent.getQuery(), parent.getTableFunction());
            }
        }

        table[0] = result;

        // With a null original WHERE, the moved parts alone become the WHERE; when nothing was
        // moved, the original WHERE is restored as it was.
        if (null != c) {
            if (null != criteria[0]) {
                criteria[0] = new LogicalCondition(c, LogicalOperator.And, criteria[0]);
            } else {
                criteria[0] = c;
            }
        }
    }

    /**
     * Moves criteria which is no join condition to the WHERE criteria.
     */
    private static void moveCriteria(Condition[] criteria,
            Condition[] where) throws Exception {
        // Both arrays are one-element in-out parameters. A comparison that fails
        // isColumnEqualityOr is taken out of the join (criteria[0] becomes null) and ANDed after
        // the existing WHERE. For a logical condition, each failing side is handled by recursion,
        // and the parts left in the join are put back together with the original operator; a side
        // that was moved entirely drops out. Sides that pass stay in the join as they are.
        Condition sc = criteria[0];
        Condition jc = criteria[0];
        Condition whc = where[0];
        // jc and wc start as the inputs, so a condition that needs no move leaves both arrays as
        // they were.
        Condition wc = where[0];

        if (sc instanceof LogicalCondition) {
            LogicalCondition lc = (LogicalCondition) criteria[0];
            Condition left = (Condition) lc.getLeft();
            Condition[] copy1 = new Condition[] {left};
            boolean moved1 = false;
            boolean moved2 = false;

            if (!QueryNormalizer.isColumnEqualityOr(left)) {
                // The recursion updates where[0] directly, so the right side sees a WHERE that
                // already holds the left side's moved parts; moved parts end up in left-to-right
                // order.
                QueryNormalizer.moveCriteria(copy1, where);
                moved1 = true;
            }

            Condition right = (Condition) lc.getRight();
            Condition[] copy2 = new Condition[] {right};
            if (!QueryNormalizer.isColumnEqualityOr(right)) {
                QueryNormalizer.moveCriteria(copy2, where);
                moved2 = true;
            }

            if (moved1 || moved2) {
                if ((null != copy1[0]) && (null != copy2[0])) {
                    jc = new LogicalCondition(copy1[0], lc.getOperator(), copy2[0]);
                    // wc is read back from where[0] because the recursive calls changed it there.
                    wc = where[0];
                } else if (copy1[0] != null) {
                    jc = copy1[0];
                    wc = where[0];
                } else if (copy2[0] != null) {
                    jc = copy2[0];
                    wc = where[0];
                } else {
                    jc = null;
                    wc = where[0];
                }
            }
        } else if (sc instanceof Comparison) {
            Comparison oc = (Comparison) sc;
            if (!QueryNormalizer.isColumnEqualityOr(oc)) {
                jc = null;
                // wc is still the old WHERE here. If there was no WHERE, the moved comparison
                // becomes the whole WHERE.
                if (null != wc) {
                    wc = new LogicalCondition(whc, LogicalOperator.And, oc);
                } else {
                    wc = oc;
                }
            }
        }

        criteria[0] = jc;
        where[0] = wc;
    }

    /**
     * Turns a multi-table FROM list into one explicit join chain of the given type. For INNER,
     * there must be exactly two tables and a column comparison in WHERE linking them; that
     * comparison is taken out of WHERE and becomes the ON condition. Other join types get no ON
     * condition. Single-table models are returned unchanged.
     */
    private static ColumnSource applyJoinType(ColumnSource model, JoinType jt) throws Exception {
        if (QueryNormalizer.hasMultipleTables(model)) {
            SelectStatement ml = (SelectStatement) model;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sm = ml.getOrderBy();
            TableRefs<Item> gb = ml.getGroupBy();
            TableRefs<TableSource> tables = ml.getTables();
            TableRefs<Field> fields = ml.getFields();
            boolean isDistinct = ml.isDistinct();
            Item limit = ml.getLimit();
            Item offset = ml.getOffset();

            boolean c = false;
            if (jt == JoinType.INNER) {
                c = 2 == tables.size() && QueryNormalizer.matchesJoinCondition(where,
                        tables.get(0), tables.get(1));
            }

            // This reduces to: refuse only when jt is INNER and c is false. throwNotSupported
            // always throws, so the step ends here.
            if (!(jt == JoinType.INNER && c || jt != JoinType.INNER)) {
                QueryNormalizer.throwNotSupported(IMPLICIT_JOIN, model);
            }

            Comparison join = null;

            // Move the condition which meets the requirements of the join criteria
            if (c) {
                // WHERE goes into a one-element array so that extractJoinCriteria can return what
                // is left of it after taking out the join comparison.
                Condition[] org = new Condition[] {where};
                join = QueryNormalizer.extractJoinCriteria(org, tables.get(0), tables.get(1));
                where = org[0];
            }

            // The chain is built from the last table backward. Example: with tables a, b, c and
            // CROSS, the loop first appends c to b and then appends b-join-c to a, giving a CROSS
            // JOIN b CROSS JOIN c. The same join condition is passed to each append, and it is
            // only non-null for INNER, which has a single append.
            TableSource dt = ml.getTables().get(ml.getTables().size() - 1);
            if (dt.isDerived()) {
                // A derived table's query is normalized recursively with the same join type before
                // it is chained; a single-table query comes back unchanged.
                dt = new TableSource(QueryNormalizer.applyJoinType(dt.getQuery(), jt), dt.getName(), dt.getAlias());
            }

            for (int i = tables.size() - 1; i >= 1; i--) {
                TableSource tb1 = tables.get(i - 1);
                if (tb1.isDerived()) {
                    tb1 = new TableSource(QueryNormalizer.applyJoinType(tb1.getQuery(), jt), tb1.getName(), tb1.getAlias());
                }
                dt = QueryNormalizer.appendJoin(tb1, dt, jt, join);
            }

            return new SelectStatement(cols, having, where, sm, gb, ml.isForUpdate(), dt, fields,
                    isDistinct, limit, offset, ml.isWithTies(), model.getDialect());
        }

        return model;
    }

    /**
     * Requalifies column references that already name a table, using the aliases collected from
     * the FROM clause. This covers the select list, WHERE, HAVING, GROUP BY, ORDER BY and the ON
     * conditions of each FROM entry. The column, group, sort and table lists are changed in place
     * and reused in the new statement.
     */
    private static ColumnSource resolveTableAliases(ColumnSource model) throws Exception {
        if (model instanceof SelectStatement) {
            SelectStatement ml = (SelectStatement) model;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sm = ml.getOrderBy();
            TableRefs<Item> gb = ml.getGroupBy();
            TableRefs<TableSource> tables = ml.getTables();
            TableRefs<Field> fields = ml.getFields();
            TableRefs<TableSource> aliases = QueryNormalizer.collectTables(model);
            boolean isDistinct = ml.isDistinct();
            Item limit = ml.getLimit();
            Item offset = ml.getOffset();

            TableRefs<ColumnBase> newCols = QueryNormalizer.resolveColumns(cols, aliases);
            Condition newWhere = QueryNormalizer.resolveOperandsCondition(where, aliases);
            Condition newHaving = QueryNormalizer.resolveOperandsCondition(having, aliases);
            TableRefs<Item> newGb = QueryNormalizer.resolveOperands(gb, aliases);
            TableRefs<SortItem> newSm = QueryNormalizer.resolveSortColumns(sm, aliases);
            for (int i = 0; i < tables.size(); i++) {
                tables.set(i, QueryNormalizer.resolveTableRefs(tables.get(i), aliases));
            }

            return new SelectStatement(newCols, newHaving, newWhere, newSm, newGb, ml.isForUpdate(),
                    tables, fields, isDistinct, limit, offset, ml.isWithTies(), model.getDialect());
        }
        return model;
    }

    private static ColumnSource pushNotDown(ColumnSource el) throws Exception {
        if (el instanceof SelectStatement) {
            SelectStatement ml = (SelectStatement) el;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sm = ml.getOrderBy();
            TableRefs<Item> gb = ml.getGroupBy();
            TableRefs<TableSource> tables = ml.getTables();
            TableRefs<Field> fields = ml.getFields();
            boolean isDistinct = ml.isDistinct();
            Item limit = ml.getLimit();
            Item offset = ml.getOffset();
            // Only WHERE is processed; HAVING and all other parts are passed on unchanged.
            Condition am = QueryNormalizer.eliminateNegations(where);
            return new SelectStatement(cols, having, am, sm, gb, ml.isForUpdate(), tables, fields,
                    isDistinct, limit, offset, ml.isWithTies(), el.getDialect());
        }
        return el;
    }

    private static ColumnSource simplifyCriteria(ColumnSource el) throws Exception {
        if (el instanceof SelectStatement) {
            SelectStatement ml = (SelectStatement) el;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sm = ml.getOrderBy();
            TableRefs<Item> gb = ml.getGroupBy();
            TableRefs<TableSource> tables = ml.getTables();
            TableRefs<Field> fields = ml.getFields();
            boolean isDistinct = ml.isDistinct();
            Item limit = ml.getLimit();
            Item offset = ml.getOffset();
            // As in pushNotDown, only WHERE is rewritten, and the new statement is always built
            // even when nothing changed.
            Condition am = QueryNormalizer.simplifyComparisons(where);
            return new SelectStatement(cols, having, am, sm, gb, ml.isForUpdate(), tables, fields,
                    isDistinct, limit, offset, ml.isWithTies(), el.getDialect());
        }
        return el;
    }

    private static ColumnSource minimizeCriteria(ColumnSource el) throws Exception {
        if (el instanceof SelectStatement) {
            SelectStatement ml = (SelectStatement) el;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sm = ml.getOrderBy();
            TableRefs<Item> gb = ml.getGroupBy();
            TableRefs<TableSource> tables = ml.getTables();
            TableRefs<Field> fields = ml.getFields();
            boolean isDistinct = ml.isDistinct();
            Item limit = ml.getLimit();
            Item offset = ml.getOffset();
            boolean b = false;

            // Both clauses are minimized, and a new statement is built only when either result is
            // a different object. A null result means the clause was found always true, and it is
            // dropped from the new statement.
            Condition am = (Condition) QueryNormalizer.minimizeBoolean(where);
            if (am != where) {
                b = true;
            }
            Condition newHaving = (Condition) QueryNormalizer.minimizeBoolean(having);
            if (newHaving != having) {
                b = true;
            }
            if (b) {
                return new SelectStatement(cols, newHaving, am, sm, gb, ml.isForUpdate(), tables, fields,
                        isDistinct, limit, offset, ml.isWithTies(), el.getDialect());
            }
            return el;
        }
        return el;
    }

    /**
     * Returns null for a part that is always true and can be dropped. An AND with a false constant
     * gives the placeholder for a FALSE expression, so the whole AND is turned into false. The default
     * of holds differs for AND (true) and OR (false), which decides how unreadable constants are treated.
     */
    private static Item minimizeBoolean(Item cond) throws Exception {
        Item ret = cond;

        // Example: WHERE 1 = 1 AND x > 5, where the left comparison reports itself constant. holds
        // works 1 = 1 out as true, so the result is the minimized right side, x > 5. With 1 = 2
        // instead, the result is the FALSE placeholder. holds is called with def true here, so a
        // constant whose truth cannot be worked out counts as true and is dropped from the AND.
        if (cond instanceof LogicalCondition) {
            LogicalCondition lcat = (LogicalCondition) cond;
            Item l = lcat.getLeft();
            Item r = lcat.getRight();

            if (LogicalOperator.And == lcat.getOperator()) {
                // The left side is tested first. When both sides are constant, the right side is
                // only minimized after the left one holds.
                if (l.isConstant()) {
                    if (QueryNormalizer.holds(l, true)) {
                        ret = QueryNormalizer.minimizeBoolean(r);
                    } else {
                        // A false constant under AND makes the whole condition false.
                        ret = new Comparison(null, ComparisonOperator.FALSE, null);
                    }
                } else if (r.isConstant()) {
                    if (QueryNormalizer.holds(r, true)) {
                        ret = QueryNormalizer.minimizeBoolean(l);
                    } else {
                        ret = new Comparison(null, ComparisonOperator.FALSE, null);
                    }
                } else {
                    Item lnew = QueryNormalizer.minimizeBoolean(l);
                    Item rnew = QueryNormalizer.minimizeBoolean(r);
                    // A side minimized to null was always true and drops out of the AND. When both
                    // did, the AND itself is always true and null is returned.
                    if (null != lnew && null != rnew) {
                        ret = new LogicalCondition(lnew, LogicalOperator.And, rnew);
                    } else if (null != lnew) {
                        ret = lnew;
                    } else if (null != rnew) {
                        ret = rnew;
                    } else {
                        ret = null;
                    }
                }
            } else if (LogicalOperator.Or == lcat.getOperator()) {
                if (l.isConstant()) {
                    // holds is called with def false here, so an OR constant whose truth cannot be
                    // worked out counts as false and the other side is kept.
                    if (QueryNormalizer.holds(l, false)) {
                        // TRUE OR ... is always true and can be removed
                        ret = null;
                    } else {
                        // A false constant adds nothing to an OR, so only the other side remains,
                        // itself minimized.
                        ret = QueryNormalizer.minimizeBoolean(r);
                    }
                } else if (r.isConstant()) {
                    if (QueryNormalizer.holds(r, false)) {
                        // ... OR TRUE is always true and can be removed
                        ret = null;
                    } else {
                        ret = QueryNormalizer.minimizeBoolean(l);
                    }
                } else {
                    Item lnew = QueryNormalizer.minimizeBoolean(l);
                    Item rnew = QueryNormalizer.minimizeBoolean(r);
                    // Both sides are put back under OR only when both survive; otherwise the one
                    // that survives is returned alone.
                    if (null != lnew && null != rnew) {
                        ret = new LogicalCondition(lnew, LogicalOperator.Or, rnew);
                    } else if (null != lnew) {
                        ret = lnew;
                    } else if (null != rnew) {
                        ret = rnew;
                    } else {
                        ret = null;
                    }
                }
            }
        } else if (cond instanceof NotCondition) {
            Item val = ((NotCondition) cond).getOperand();
            // A constant operand of NOT is decided directly: NOT of a true constant becomes the
            // FALSE placeholder, and NOT of a false one is dropped as always true.
            if (val.isConstant()) {
                if (QueryNormalizer.holds(val, true)) {
                    // NOT true is replaced with the placeholder for a FALSE expression
                    ret = new Comparison(null, ComparisonOperator.FALSE, null);
                } else {
                    // This statement is always true and can be removed
                    ret = null;
                }
            } else {
                Item tmp = QueryNormalizer.minimizeBoolean(val);
                // A NOT is rebuilt only when its operand changed and did not vanish. If the
                // operand minimized to null, the original NOT is kept as it was.
                if (tmp != val && null != tmp) {
                    ret = new NotCondition(tmp);
                }
            }
        } else if (cond instanceof Comparison && ((Comparison) cond).isConstant()) {
            // A constant comparison that is true is removed, and one that is false becomes the
            // placeholder for a FALSE expression
            if (QueryNormalizer.holds(cond, true)) {
                ret = null;
            } else {
                ret = new Comparison(null, ComparisonOperator.FALSE, null);
            }
        }
        return ret;
    }

    /**
     * Whether a constant part is true: FALSE never is, and a comparison of two literals is worked
     * out; def when it cannot be told.
     */
    private static boolean holds(Item cond, boolean def) throws Exception {
        // For a comparison, FALSE is never true. The six ordering operators compare two literal
        // operands with QueryPlanner.compare and let the operator judge the result. Any other
        // operator, or an operand that is not a literal, gives def. Other items fall back to their
        // value's asBoolean with def. Example: 3 < 5 has two numeric literals, and SMALLER judges
        // the result of comparing 3 with 5.
        if (cond instanceof Comparison) {
            Comparison c = (Comparison) cond;
            switch (c.getOperator()) {
                case FALSE:
                    return false;
                case EQUAL:
                case NOT_EQUAL:
                case BIGGER:
                case BIGGER_EQUAL:
                case SMALLER:
                case SMALLER_EQUAL:
                    Object a = QueryNormalizer.literal(c.getLeft());
                    Object b = QueryNormalizer.literal(c.getRight());
                    if (null != a && null != b) {
                        return c.getOperator().holds(QueryPlanner.compare(a, b));
                    }
                    // Falls through to return def when either operand has no literal value.
                    break;
                default:
                    break;
            }
            return def;
        }
        return cond.getValue().asBoolean(def);
    }

    /** The value of a literal, numbers as numbers; null for anything else. */
    private static Object literal(Item i) {
        // A non-field operand, or one with no value, gives null, which makes holds fall back to
        // its default. Values of NUMBER type are converted with QueryPlanner.toNumber before
        // comparison; other literal values are returned as they are.
        if (!(i instanceof Field) || null == i.getValue()) {
            return null;
        }
        Result v = i.getValue();
        return v.getType() == Type.NUMBER ? QueryPlanner.toNumber(v.getValue()) : v.getValue();
    }

    private static Condition simplifyComparisons(Condition where) throws Exception {
        /* If the left side is a constant and the right side a column, swap the operands.
         * 5=x -> x=5
         * 5<x -> x>5
         */
        Condition ret = where;

        // Only comparisons with a literal field on the left and a column reference on the right
        // are turned around. The operator is mirrored, so >= becomes <= and > becomes <, while =
        // and <> keep theirs. Other operators such as LIKE or IN keep their operand order. Logical
        // conditions are rebuilt with both sides processed; NOT conditions and other kinds are not
        // entered.
        if (where instanceof LogicalCondition) {
            LogicalCondition lcat = (LogicalCondition) where;
            Item l = lcat.getLeft();
            Item r = lcat.getRight();

            if (l instanceof Condition) {
                l = QueryNormalizer.simplifyComparisons((Condition) l);
            }
            if (r instanceof Condition) {
                r = QueryNormalizer.simplifyComparisons((Condition) r);
            }
            ret = new LogicalCondition(l, lcat.getOperator(), r);
        } else if (where instanceof Comparison) {
            Comparison crit = (Comparison) where;
            if (crit.getRight() instanceof ColumnReference &&
                    crit.getLeft() instanceof Field) {
                switch (crit.getOperator()) {
                    case EQUAL:
                        // The three-argument constructor is used for the swapped comparison, so
                        // only the operands and the operator are carried into it.
                        ret = new Comparison(crit.getRight(), ComparisonOperator.EQUAL, crit.getLeft());
                        break;
                    case BIGGER_EQUAL:
                        ret = new Comparison(crit.getRight(), ComparisonOperator.SMALLER_EQUAL, crit.getLeft());
                        break;
                    case BIGGER:
                        ret = new Comparison(crit.getRight(), ComparisonOperator.SMALLER, crit.getLeft());
                        break;
                    case SMALLER_EQUAL:
                        ret = new Comparison(crit.getRight(), ComparisonOperator.BIGGER_EQUAL, crit.getLeft());
                        break;
                    case SMALLER:
                        ret = new Comparison(crit.getRight(), ComparisonOperator.BIGGER, crit.getLeft());
                        break;
                    case NOT_EQUAL:
                        ret = new Comparison(crit.getRight(), ComparisonOperator.NOT_EQUAL, crit.getLeft());
                        break;
                    default:
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * Walks AND and OR trees and replaces each NOT with its operand inverted by invertCondition,
     * so the negation ends up at the leaves. Example: NOT (a = 1 AND b > 2) becomes a <> 1 OR b <=
     * 2.
     */
    private static Condition eliminateNegations(Condition where) throws Exception {
        Condition ret = where;

        if (where instanceof LogicalCondition) {
            LogicalCondition lcat = (LogicalCondition) where;
            Item l = lcat.getLeft();
            Item r = lcat.getRight();

            if (l instanceof Condition) {
                l = QueryNormalizer.eliminateNegations((Condition) l);
            }
            if (r instanceof Condition) {
                r = QueryNormalizer.eliminateNegations((Condition) r);
            }
            ret = new LogicalCondition(l, lcat.getOperator(), r);
        } else if (where instanceof NotCondition) {
            // The operand of a NOT is cast to Condition.
            ret = QueryNormalizer.invertCondition((Condition) ((NotCondition) where).getOperand());
        }
        return ret;
    }

    private static Condition invertCondition(Condition where) throws Exception {
        Condition ret = where;

        // Column predicates and constant conditions are not inverted here and get a plain NOT
        // instead.
        if (where instanceof ColumnPredicate) {
            ret = new NotCondition(where);
        } else if (where instanceof ConstantCondition) {
            ret = new NotCondition(where);
        } else if (where instanceof LogicalCondition) {
            LogicalCondition lo = (LogicalCondition) where;
            Item l = lo.getLeft();
            Item r = lo.getRight();

            LogicalOperator neg;
            // De Morgan: AND becomes OR of the negated sides and OR becomes AND.
            // eliminateNegations then pushes the two new NOTs further down.
            if (lo.getOperator() == LogicalOperator.And) {
                neg = LogicalOperator.Or;
            } else {
                neg = LogicalOperator.And;
            }
            ret = QueryNormalizer.eliminateNegations(new LogicalCondition(new NotCondition(l),
                    neg, new NotCondition(r)));
        } else if (where instanceof NotCondition) {
            // A double NOT cancels: the inner operand is returned, with its own NOTs pushed down.
            ret = QueryNormalizer.eliminateNegations((Condition) ((NotCondition) where).getOperand());
        } else if (where instanceof Comparison) {
            Comparison crit = (Comparison) where;
            // Comparisons are negated by swapping the operator: = with <>, >= with <, > with <=,
            // and IS with IS NOT. FALSE, LIKE, IN and custom operators keep a wrapping NOT.
            switch (crit.getOperator()) {
                case EQUAL:
                    ret = new Comparison(crit.getLeft(), ComparisonOperator.NOT_EQUAL, crit.getRight());
                    break;
                case BIGGER_EQUAL:
                    ret = new Comparison(crit.getLeft(), ComparisonOperator.SMALLER, crit.getRight());
                    break;
                case BIGGER:
                    ret = new Comparison(crit.getLeft(), ComparisonOperator.SMALLER_EQUAL, crit.getRight());
                    break;
                case SMALLER_EQUAL:
                    ret = new Comparison(crit.getLeft(), ComparisonOperator.BIGGER, crit.getRight());
                    break;
                case SMALLER:
                    ret = new Comparison(crit.getLeft(), ComparisonOperator.BIGGER_EQUAL, crit.getRight());
                    break;
                case NOT_EQUAL:
                    ret = new Comparison(crit.getLeft(), ComparisonOperator.EQUAL, crit.getRight());
                    break;
                case IS_NOT:
                    ret = new Comparison(crit.getLeft(), ComparisonOperator.IS, crit.getRight());
                    break;
                case IS:
                    ret = new Comparison(crit.getLeft(), ComparisonOperator.IS_NOT, crit.getRight());
                    break;
                case FALSE:
                case LIKE:
                case IN:
                    ret = new NotCondition(crit);
                    break;
                case CUSTOM:
                    ret = new NotCondition(crit);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Rewrites a comparison against a sub-query inside the WHERE clause into
     * an INNER JOIN.
     */
    private static ColumnSource resolveNestedCriteria(ColumnSource model) throws Exception {
        if (model instanceof SelectStatement) {
            SelectStatement ml = (SelectStatement) model;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sm = ml.getOrderBy();
            TableRefs<Item> gb = ml.getGroupBy();
            TableSource lSource = ml.getTable();
            TableRefs<TableSource> tables = ml.getTables();
            TableRefs<Field> fields = ml.getFields();
            boolean isDistinct = ml.isDistinct();
            Item limit = ml.getLimit();
            Item offset = ml.getOffset();
            ml.getJoins();

            // The main table and WHERE go into one-element arrays so that moveCriteriaToJoins can
            // return the table with its new INNER join and the remaining WHERE. Only the first
            // FROM entry is rewritten and put back into the statement's own table list, and the
            // column list is qualified in place.
            TableSource[] plainTables = new TableSource[] {lSource};
            Condition[] join = new Condition[] {where};
            QueryNormalizer.moveCriteriaToJoins(cols, plainTables, join);
            TableSource newSource = plainTables[0];
            Condition newWhere = join[0];
            tables.set(0, newSource);

            return new SelectStatement(cols, having, newWhere, sm, gb, ml.isForUpdate(),
                    tables, fields, isDistinct, limit, offset, ml.isWithTies(), model.getDialect());
        }

        return model;
    }

    /**
     * Collects the derived tables for appendNestedQueryName. For each FROM entry that holds a
     * sub-query somewhere, it adds the entry itself if it is derived, plus each derived table
     * along its join chain. Tables inside a nested table are not added, even when hasNestedQuery
     * found a sub-query there.
     */
    private static TableRefs<TableSource> collectNestedTables(TableRefs<TableSource> nestedTables)
            throws Exception {
        TableRefs<TableSource> ret = new TableRefs<TableSource>();

        for (TableSource ta : nestedTables) {
            if (QueryNormalizer.hasNestedQuery(ta)) {
                if (ta.isDerived()) {
                    ret.add(ta);
                }

                if (ta.hasJoin()) {
                    TableRef jtItem = ta.getJoin();
                    TableSource tt;
                    do {
                        tt = jtItem.getTable();
                        if (tt.isDerived()) {
                            ret.add(tt);
                        }
                        jtItem = tt.getJoin();
                    } while (tt.hasJoin());
                }
            }
        }

        return ret;
    }

    private static TableSource findMatchingTable(
            ColumnBase item, TableRefs<TableSource> tables) throws Exception {
        // Picks the alias entry a column belongs to. A derived entry matches by alias, or, for a
        // column with no table, when JoinTables.findColumn finds the column in the entry's select
        // list. Any other entry matches by alias; if none does and the list has exactly one entry,
        // that entry is taken as it is. A matched plain table comes back as a new source with only
        // name and alias, a matched derived table as a clone, and a match that is neither gives
        // null.
        TableSource ret = null;
        String tname = null;

        if (null != item.getTable()) {
            tname = item.getTable().getAlias();
        }

        for (TableSource ta : tables) {
            boolean match = false;
            TableSource t = null;
            if (ta.isDerived()) {
                if (StringUtil.equalsIgnoreCase(ta.getAlias(), tname)) {
                    match = true;
                    t = ta;
                } else if (null == tname && null != JoinTables.findColumn(item, ta.getQuery().getColumns())) {
                    match = true;
                    t = ta;
                }
            } else if (StringUtil.equalsIgnoreCase(ta.getAlias(), tname)) {
                match = true;
                t = ta;
            } else {
                // A single table matches columns without a table
                if (1 != tables.size()) {
                    continue;
                }
                match = true;
                ret = ta;
            }

            if (!match) {
                continue;
            }

            // ret is already set only by the single-entry rule, which returns the entry without
            // copying it.
            if (ret == null) {
                if (QueryNormalizer.isPlainTableRef(t)) {
                    ret = new TableSource(t.getName(), t.getAlias());
                } else if (t.isDerived()) {
                    ret = (TableSource) t.clone();
                }
            }
            break;
        }

        return ret;
    }

    /**
     * Appends the name of the nested query to the columns which refer to it.
     */
    private static ColumnSource appendNestedQueryName(ColumnSource model) throws Exception {
        if (model instanceof SelectStatement) {
            SelectStatement ml = (SelectStatement) model;
            TableRefs<ColumnBase> cols = ml.getColumns();
            Condition having = ml.getHaving();
            Condition where = ml.getWhere();
            TableRefs<SortItem> sm = ml.getOrderBy();
            TableRefs<Item> gb = ml.getGroupBy();
            TableRefs<TableSource> tables = ml.getTables();
            TableRefs<Field> fields = ml.getFields();

            // Runs only when some FROM entry holds a sub-query. Unqualified columns in the select
            // list, the main table's ON condition, ORDER BY, GROUP BY, HAVING and WHERE are then
            // qualified with the matching derived table. A statement whose main table has a join
            // while getJoins does not hold exactly one is refused through throwNotSupported.
            if (QueryNormalizer.hasDerivedTables(tables)) {
                TableSource table = ml.getTable();
                boolean hasJoin = table.hasJoin();
                boolean singleJoin = 1 == ml.getJoins().size();

                // A joined main table is only supported with exactly one join
                if (hasJoin && !singleJoin) {
                    QueryNormalizer.throwNotSupported(NESTED_QUERY_TABLE_NAME, model);
                }

                TableRefs<TableSource> aliases = QueryNormalizer.collectNestedTables(tables);
                QueryNormalizer.renameColumns(aliases, cols);

                if (hasJoin) {
                    // Only the first join of the main table has its condition resolved. The
                    // rebuilt table replaces the first entry of the statement's own list in place.
                    TableRef join = QueryNormalizer.resolveJoinCriteria(table.getJoin(), aliases);
                    tables.set(0, new TableSource(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(),
                            join, table.getNestedTable(), table.getQuery(), table.getTableFunction()));
                }
                TableRefs<SortItem> newSm = QueryNormalizer.resolveSortItems(sm, aliases);
                TableRefs<Item> newGb = QueryNormalizer.resolveGroupItems(gb, aliases);
                Condition newHaving = QueryNormalizer.resolveCriteria(aliases, having);
                Condition newWhere = QueryNormalizer.resolveCriteria(aliases, where);
                return new SelectStatement(cols, newHaving, newWhere, newSm, newGb, ml.isForUpdate(),
                        tables, fields, ml.isDistinct(), ml.getLimit(), ml.getOffset(), ml.isWithTies(), model.getDialect());
            }
            return model;
        }

        return model;
    }

    private static void moveCriteriaToJoins(TableRefs<ColumnBase> cols, TableSource[] tables, Condition[] where) throws Exception {
        Condition sc = where[0];
        // A logical condition is split, and each side is handled on its own. A side that was moved
        // to the joins comes back as null and is left out; when both sides were moved, the
        // top-level where becomes null. Other kinds of condition stay as they are.
        if (!(sc instanceof ColumnPredicate) && !(sc instanceof Comparison)) {
            if (sc instanceof LogicalCondition) {
                // Handle both sides separately
                LogicalCondition lo = (LogicalCondition) sc;
                Item left = lo.getLeft();
                Condition[] copy1 = new Condition[] {(Condition) left};
                Item right = lo.getRight();
                Condition[] copy2 = new Condition[] {(Condition) right};
                QueryNormalizer.moveCriteriaToJoins(cols, tables, copy1);
                QueryNormalizer.moveCriteriaToJoins(cols, tables, copy2);
                if (null != copy1[0] && null != copy2[0]) {
                    where[0] = new LogicalCondition(copy1[0], lo.getOperator(), copy2[0]);
                } else if (null != copy1[0]) {
                    where[0] = copy1[0];
                } else if (null != copy2[0]) {
                    where[0] = copy2[0];
                } else {
                    where[0] = null;
                }
            }
        } else {
            // Example:
            // CUSTOMERS.CUSTOMER_ID = (select CUSTOMER_ID from ORDERS)
            TableSource table1 = tables[0];
            Comparison compare = (Comparison) sc;

            // Only comparisons whose right side is a sub-query are rewritten; any other right side
            // leaves tables and where unchanged.
            if (compare.getRight() instanceof SubQuery) {
                ColumnSource linkedTable = ((SubQuery) compare.getRight()).getQuery();

                // A sub-query with an aggregate column or a GROUP BY is refused through
                // throwNotSupported; only plain selects are turned into joins.
                boolean isPlain = !QueryNormalizer.containsAggregate(linkedTable.getColumns())
                        && linkedTable.getGroupBy().size() == 0;
                if (!isPlain) {
                    QueryNormalizer.throwNotSupported(CRITERIA_SUB_QUERY, linkedTable);
                }

                // When both sides carry the same alias (compared case-sensitively), both get a
                // suffix, so ORDERS and ORDERS become ORDERS1 and ORDERS2.
                String item1Name = table1.getAlias();
                String item2Name = linkedTable.getTable().getAlias();
                if (item1Name.equals(item2Name)) {
                    item1Name = item1Name + "1";
                    item2Name = item2Name + "2";
                }

                // Rename the tables and alias the elements of the nested select
                TableSource innerTable = new TableSource(linkedTable.getTable().getCatalog(),
                        linkedTable.getTable().getSchema(), linkedTable.getTable().getName(), item2Name);

                // One-entry alias lists: a stands for the outer table and b for the sub-query's
                // table. findMatchingTable's single-entry rule lets each of them qualify columns
                // that have no table.
                TableSource a = new TableSource(table1.getCatalog(), table1.getSchema(), item1Name, item1Name);
                TableRefs<TableSource> aliases = new TableRefs<TableSource>();
                aliases.add(a);

                TableSource b = new TableSource(innerTable.getCatalog(), table1.getSchema(), item2Name, item2Name);
                TableRefs<TableSource> tmp = new TableRefs<TableSource>();
                tmp.add(b);

                // The ON condition compares the outer column, qualified with the outer alias if it
                // had no table, with the sub-query's selected column qualified with the inner
                // alias; the operator and custom operator are kept. Example: CUSTOMERS.CUSTOMER_ID
                // = (select CUSTOMER_ID from ORDERS) joins ORDERS ON CUSTOMERS.CUSTOMER_ID =
                // ORDERS.CUSTOMER_ID.
                Comparison joinCondition = new Comparison(
                        QueryNormalizer.renameColumn(aliases, (ColumnBase) compare.getLeft()),
                        compare.getOperator(), compare.getCustomOperator(),
                        QueryNormalizer.renameColumn(tmp, new ColumnReference(compare.getSubQueryColumnName())));

                TableRef jtinner = new TableRef(JoinType.INNER, innerTable, joinCondition);

                // The outer table is rebuilt under the possibly suffixed alias and keeps its
                // joins, and appendJoin adds the sub-query's table at the end of that chain. The
                // compared condition then leaves WHERE; the sub-query's own WHERE takes its place,
                // qualified with the inner alias, or null if the sub-query had none.
                tables[0] = QueryNormalizer.appendJoin(new TableSource(table1.getCatalog(), table1.getSchema(), table1.getName(), item1Name,
                        table1.getJoin(), table1.getNestedTable(), table1.getQuery(), table1.getTableFunction()),
                        jtinner.getTable(), jtinner.getJoinType(), jtinner.getCondition());
                where[0] = QueryNormalizer.resolveCriteria(tmp, linkedTable.getWhere());

                // Qualify the selected columns with the renamed outer table
                QueryNormalizer.renameColumns(aliases, cols);
            }
        }
    }

    /**
     * Replaces the entries of cols in place with their renamed versions, so any statement that
     * shares the list sees the change.
     */
    private static void renameColumns(TableRefs<TableSource> aliases, TableRefs<ColumnBase> cols) throws Exception {
        for (int i = 0; i < cols.size(); i++) {
            cols.set(i, QueryNormalizer.renameColumn(aliases, cols.get(i)));
        }
    }

    /**
     * Qualifies columns that have no table, throughout a condition tree, with the given aliases. A
     * column predicate always passes its column through renameColumn, which leaves qualified
     * columns alone. Comparisons rename only operands that have no table. Constant conditions are
     * kept as they are.
     */
    private static Condition resolveCriteria(TableRefs<TableSource> aliases,
            Condition crit) throws Exception {
        Condition ret = crit;

        if (crit instanceof ColumnPredicate) {
            ColumnPredicate p = (ColumnPredicate) crit;
            ColumnBase col = QueryNormalizer.renameColumn(aliases, (ColumnBase) p.getLeft());
            ret = new ColumnPredicate(col, p.getFirstOperand(), p.getSecondOperand(), p.getOperator());
        } else if (crit instanceof ConstantCondition) {
            // Do nothing
        } else if (crit instanceof NotCondition) {
            NotCondition cnot = (NotCondition) crit;
            ret = new NotCondition(QueryNormalizer.resolveCriteria(aliases,
                    (Condition) cnot.getOperand()));
        } else if (crit instanceof LogicalCondition) {
            LogicalCondition lo = (LogicalCondition) crit;
            Item l = lo.getLeft();
            Item r = lo.getRight();

            if (l instanceof Condition) {
                l = QueryNormalizer.resolveCriteria(aliases, (Condition) l);
            }
            if (r instanceof Condition) {
                r = QueryNormalizer.resolveCriteria(aliases, (Condition) r);
            }
            ret = new LogicalCondition(l, lo.getOperator(), r);
        } else if (crit instanceof Comparison) {
            Comparison oc = (Comparison) crit;
            Item left = oc.getLeft();
            Item right = oc.getRight();

            if (left instanceof ColumnBase) {
                ColumnBase col = (ColumnBase) left;
                if (col.getTable() == null) {
                    left = QueryNormalizer.renameColumn(aliases, col);
                }
            }
            if (right instanceof ColumnBase) {
                ColumnBase col = (ColumnBase) right;
                if (col.getTable() == null) {
                    right = QueryNormalizer.renameColumn(aliases, col);
                }
            }

            ret = new Comparison(left, oc.getOperator(), oc.getCustomOperator(), right);
        }

        return ret;
    }

    private static ColumnBase renameColumn(TableRefs<TableSource> aliases,
            ColumnBase col) throws Exception {

        // Only column references with no table get one: the table findMatchingTable picks, with
        // the column's alias kept. With no match, the column is left as it is. Metadata columns
        // are changed in place and returned as the same object with renamed children; expression
        // columns come back as new objects with renamed operands.
        ColumnBase ret = col;

        if (col instanceof ColumnReference) {
            ColumnReference colRef = (ColumnReference) col;
            if (null == colRef.getTable()) {
                TableSource t = QueryNormalizer.findMatchingTable(colRef, aliases);

                if (null != t) {
                    if (colRef.hasAlias()) {
                        ret = new ColumnReference(t, colRef.getName(), colRef.getAlias());
                    } else {
                        ret = new ColumnReference(t, colRef.getName());
                    }
                }
            }
        } else if (col instanceof MetadataColumn) {
            // The children are renamed in place
            MetadataColumn ml = (MetadataColumn) col;
            for (int i = 0; i < ml.getChildren().size(); i++) {
                Item child = ml.getChildren().get(i);
                if (child instanceof ColumnBase) {
                    ml.getChildren().set(i, QueryNormalizer.renameColumn(aliases, (ColumnBase) child));
                }
            }
        } else if (col instanceof ExprColumn) {
            ExprColumn ec = (ExprColumn) col;
            ExprNode op = (ExprNode) ec.getExpression();
            Item parm1 = op.getLeft();
            Item parm2 = op.getRight();

            if (parm1 instanceof ColumnBase) {
                parm1 = QueryNormalizer.renameColumn(aliases, (ColumnBase) parm1);
            }

            if (parm2 instanceof ColumnBase) {
                parm2 = QueryNormalizer.renameColumn(aliases, (ColumnBase) parm2);
            }

            ret = new ExprColumn(ec.getAlias(), new ExprNode(op.getOperator(), parm1, parm2));
        }
        return ret;
    }

    /**
     * True as soon as one column has an alias; an empty list gives false.
     */
    private static boolean containsAliasedColumn(TableRefs<ColumnBase> cols) {
        boolean ret = false;
        for (ColumnBase col : cols) {
            if (col.hasAlias()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Decides whether the derived query el2 can be folded into the outer query exp. All four parts
     * must hold: el2 is a select; the nested query has no joins or the outer main table has no
     * join; the aggregate use fits; and aliases in el2's select list are acceptable. Plain over
     * plain is fine, and an outer query with aggregates or GROUP BY over a plain nested one is
     * fine. A grouped nested query under a plain outer query needs exactly one column on each
     * side, and two grouped queries are never merged.
     */
    private static boolean canMergeSubQuery(ColumnSource exp, ColumnSource el2) {
        boolean isSelect = el2 instanceof SelectStatement;
        boolean nestedWithoutJoins = !QueryNormalizer.hasJoinClauses(el2);
        boolean outerWithoutJoin = !exp.getTable().hasJoin();
        boolean joinsOk = nestedWithoutJoins || outerWithoutJoin;
        boolean outerPlain = !QueryNormalizer.containsAggregate(exp.getColumns()) && 0 == exp.getGroupBy().size();
        boolean nestedPlain = !QueryNormalizer.containsAggregate(el2.getColumns()) && 0 == el2.getGroupBy().size();
        boolean columnsOk = false;
        boolean nestedAliased = QueryNormalizer.containsAliasedColumn(el2.getColumns());

        // Example: SELECT x FROM (SELECT MAX(a) x FROM t) has a plain outer query and a grouped
        // nested one, and each selects one column, so the column rule passes.
        if (outerPlain && nestedPlain) {
            columnsOk = true;
        } else if (outerPlain) {
            if (1 == exp.getColumns().size() && 1 == el2.getColumns().size()) {
                columnsOk = true;
            }
        } else if (nestedPlain) {
            columnsOk = true;
        }

        boolean aliasesOk = false;
        // Aliases in the nested select list are accepted when the outer main table has no join, or
        // when its join condition is constant.
        if (nestedAliased) {
            if (outerWithoutJoin) {
                aliasesOk = true;
            } else {
                Condition joinCondition = exp.getTable().getJoin().getCondition();
                if (joinCondition != null && joinCondition.isConstant()) {
                    aliasesOk = true;
                }
            }
        } else {
            aliasesOk = true;
        }

        return isSelect && joinsOk && columnsOk && aliasesOk;
    }

    /**
     * Merges sub-queries in the FROM clause into the statement.
     * @param exp The model to be merged
     * @return The model which contains the merged sub-query
     * @exception Exception The operation failed
     */
    private static ColumnSource mergeSubQuery(ColumnSource exp)
            throws Exception {
        // Folds derived tables in FROM into the statement. A derived main table is merged through
        // mergeDerivedTable when canMergeSubQuery allows it. A sub-query in the main table's join
        // chain is handled by unnestTables. Either case that cannot be merged is refused through
        // throwNotSupported.
        if (exp instanceof SelectStatement) {
            SelectStatement el = (SelectStatement) exp;
            ColumnSource el2 = exp.getTable().getQuery();

            if (QueryNormalizer.hasNestedQuery(exp.getTable())) {
                if (exp.getTable().isDerived()) {
                    if (QueryNormalizer.canMergeSubQuery(exp, el2)) {
                        el = QueryNormalizer.mergeDerivedTable((SelectStatement) exp, exp.getTable());
                    } else {
                        QueryNormalizer.throwNotSupported(TABLE_EXPR_WITH_QUERY, exp);
                    }
                }

                // This check still looks at exp, the statement from before the first merge, while
                // unnestTables works on el, its result. Only the first joined table decides
                // whether the chain is unnested, and whether its query has joins that rule it out.
                if (QueryNormalizer.hasJoinClauses(exp)
                        && QueryNormalizer.hasNestedQuery(exp.getTable().getJoin().getTable())) {
                    if (!QueryNormalizer.hasJoinClauses(exp.getTable().getJoin().getTable().getQuery())) {
                        TableSource first = el.getTable();
                        el = QueryNormalizer.unnestTables(el, new TableSource[] {first});
                    } else {
                        QueryNormalizer.throwNotSupported(TABLE_EXPR_WITH_QUERY, exp);
                    }
                }
            }

            return el;
        }

        return exp;
    }

    /**
     * True if the table or one of its nested or joined tables is a sub-query.
     */
    private static boolean hasNestedQuery(TableSource ta) throws Exception {
        // True when the table itself has a query, when its nested table holds one at any depth, or
        // when any table along its join chain does. Each joined table is searched by recursion,
        // together with its own nested tables and joins.
        boolean ret = false;

        if (ta.getQuery() != null) {
            ret = true;
        } else if (ta.getNestedTable() != null) {
            ret = QueryNormalizer.hasNestedQuery(ta.getNestedTable());
        }
        if (!ret) {
            TableSource t;
            for (TableRef tr = ta.getJoin(); tr != null; tr = t.getJoin()) {
                t = tr.getTable();
                if (QueryNormalizer.hasNestedQuery(t)) {
                    return true;
                }
            }
            return ret;
        }

        return ret;
    }

    /**
     * Uses hasNestedQuery, so an entry also counts when a sub-query sits only in its nested table
     * or join chain, not just when the entry itself is derived.
     */
    private static boolean hasDerivedTables(TableRefs<TableSource> tables) throws Exception {
        boolean ret = false;

        for (TableSource ta : tables) {
            if (QueryNormalizer.hasNestedQuery(ta)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    private static ColumnSource skipNormalization(ColumnSource el) throws Exception {
        if (el instanceof SelectStatement) {
            if (QueryNormalizer.hasNestedQuery(el.getTable())) {
                return el;
            }
            return el;
        }
        return el;
    }

    /**
     * Chooses the LIMIT after a merge: a is the outer limit and b the nested one. When both are
     * literals the smaller wins, each read with asInt and -1 as the default. A literal nested
     * limit replaces a non-literal or null outer one, and a non-literal nested limit leaves the
     * outer one. Example: outer LIMIT 10 over nested LIMIT 5 gives 5.
     */
    private static Item simplifyItem(Item a, Item b) throws Exception {
        Item ret = a;
        // Keep the smaller of two literal limits
        if (b instanceof Field) {
            if (a instanceof Field) {
                int c1 = a.getValue().asInt(-1);
                if (b.getValue().asInt(-1) < c1) {
                    ret = b;
                }
            } else {
                ret = b;
            }
        }
        return ret;
    }

    /**
     * Plain table references are returned unchanged. Otherwise the nested table and the join chain
     * are rebuilt with resolved conditions; the USING list and hint of the join are kept.
     */
    private static TableSource resolveTableRefs(
            TableSource table, TableRefs<TableSource> aliases) throws Exception {
        TableSource ret = table;

        if (!QueryNormalizer.isPlainTableRef(table)) {
            if (table.isNested()) {
                TableSource nt = QueryNormalizer.resolveTableRefs(table.getNestedTable(), aliases);
                table = new TableSource(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(),
                        table.getJoin(), nt, table.getQuery(), table.getTableFunction());
                ret = table;
            }
            // When the table was nested, the join read here comes from the rebuilt table, so the
            // resolved nested table is carried into the result.
            if (table.hasJoin()) {
                TableRef tr = table.getJoin();
                Condition crit = QueryNormalizer.resolveOperandsCondition(tr.getCondition(), aliases);
                TableSource t = QueryNormalizer.resolveTableRefs(tr.getTable(), aliases);
                TableRef newTr = new TableRef(tr.getJoinType(), t, crit, tr.getUsing(), tr.getHint());
                ret = new TableSource(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(),
                        newTr, table.getNestedTable(), table.getQuery(), table.getTableFunction());
            }
        }

        return ret;
    }

    /**
     * Folds the derived table into model. The nested query is first normalized itself, with its
     * sub-queries merged and its aliases resolved. Outer columns that refer to the derived table
     * are then rewritten by renameMatchingColumns. The two WHERE clauses are ANDed, the HAVING
     * clauses combined, the nested sort and group items appended after the outer ones, and the
     * smaller literal LIMIT kept.
     */
    private static SelectStatement mergeDerivedTable(SelectStatement model,
            TableSource table) throws Exception {
        TableRefs<ColumnBase> cols = model.getColumns();
        Condition having = model.getHaving();
        Condition where = model.getWhere();
        TableRefs<SortItem> sm = model.getOrderBy();
        TableRefs<Item> gb = model.getGroupBy();
        boolean isDistinct = model.isDistinct();
        Item limit = model.getLimit();
        Item offset = model.getOffset();
        TableRefs<Field> fields = model.getFields();
        TableSource mainTable = model.getTable();
        // Merging the nested query first means deeper derived tables are folded before this one.
        ColumnSource el2 = QueryNormalizer.resolveTableAliases(QueryNormalizer.mergeSubQuery(table.getQuery()));
        TableRefs<ColumnBase> nestedCols = el2.getColumns();
        TableRefs<ColumnBase> newCols = QueryNormalizer.renameMatchingColumns(cols, table);

        // When the nested query has joins, the renamed columns are stored in model, and a
        // QueryExecutor, given the derived table's unquoted alias mapped to the nested columns,
        // runs over the whole model. Columns, WHERE, HAVING, ORDER BY and GROUP BY are then read
        // back from the model.
        if (QueryNormalizer.hasJoins(el2)) {
            Hashtable ht = new Hashtable();
            ht.put(StringUtil.unquote(table.getAlias()), nestedCols);
            QueryExecutor se = new QueryExecutor(ht);
            model.setColumns(newCols);
            se.execute(new GraphQuery(null, model, StatementType.SELECT));
            newCols = model.getColumns();
            where = model.getWhere();
            having = model.getHaving();
            sm = model.getOrderBy();
            gb = model.getGroupBy();
        }

        // A TableBinder for the outer main table's alias is bound to the nested query when it has
        // a WHERE, ORDER BY or GROUP BY, before those parts move into the outer query.
        if (el2.getWhere() != null || el2.getOrderBy().size() > 0 || el2.getGroupBy().size() > 0) {
            new TableBinder(new TableSource(mainTable.getAlias(), mainTable.getAlias())).bind(
                    new GraphQuery(null, el2, StatementType.SELECT));
        }

        // Outer WHERE columns are resolved against the nested select list by alias before the
        // nested WHERE is ANDed after them. Example: an unqualified outer T = 1, where the nested
        // query selects PRICE AS T, becomes PRICE = 1 AND the nested WHERE.
        Condition newWhere = QueryNormalizer.andCriteria(QueryNormalizer.resolveColumnAliases(where, nestedCols), el2.getWhere());
        // combineCriteria clones the outer HAVING before putting it under the new AND.
        Condition newHaving = QueryNormalizer.combineCriteria(having, ((SelectStatement) el2).getHaving());
        // appendSortItems and appendItems add to the outer lists in place and return them.
        TableRefs<SortItem> newSm = QueryNormalizer.appendSortItems(sm, el2.getOrderBy());
        TableRefs<Item> newGb = QueryNormalizer.appendItems(gb, el2.getGroupBy());
        Item newLimit = QueryNormalizer.simplifyItem(limit, el2.getLimit());

        // A nested query with several FROM entries replaces the outer table list as a whole. This
        // is refused through throwNotSupported when the outer main table has a join.
        if (QueryNormalizer.hasMultipleTables(el2)) {
            if (mainTable.hasJoin()) {
                QueryNormalizer.throwNotSupported("resolveMainTableWithQuery", model);
            }
            TableRefs<TableSource> nestedTables = ((SelectStatement) el2).getTables();
            return new SelectStatement(newCols, newHaving, newWhere, newSm, newGb, model.isForUpdate(), nestedTables, fields,
                    isDistinct, newLimit, offset, model.isWithTies(), model.getDialect());
        }

        TableSource newTable = mainTable;
        // The main table is replaced only when its name starts with NESTED_QUERY. Without an outer
        // join, it becomes the nested table with that table's joins, under the nested alias if the
        // nested query has joins and the outer alias otherwise. With an outer join, it takes the
        // nested table's catalog, schema and name but keeps the outer alias, join and nested
        // table. In both cases the query of the new table is null.
        if (mainTable.getName().startsWith("NESTED_QUERY")) {
            TableSource nestedTable = el2.getTable();
            if (mainTable.getJoin() == null) {
                String alias = QueryNormalizer.hasJoins(el2) ? nestedTable.getAlias() : mainTable.getAlias();
                newTable = new TableSource(nestedTable.getCatalog(), nestedTable.getSchema(), nestedTable.getName(), alias,
                        nestedTable.getJoin(), nestedTable.getNestedTable(), null, mainTable.getTableFunction());
            } else {
                newTable = new TableSource(nestedTable.getCatalog(), nestedTable.getSchema(), nestedTable.getName(),
                        mainTable.getAlias(), mainTable.getJoin(), mainTable.getNestedTable(), null, mainTable.getTableFunction());
            }
        }
        return new SelectStatement(newCols, newHaving, newWhere, newSm, newGb, model.isForUpdate(), newTable, fields,
                isDistinct, newLimit, offset, model.isWithTies(), model.getDialect());
    }

    private static boolean hasMultipleTables(ColumnSource model) {
        boolean ret = false;

        // Counts FROM entries only; join chains inside a single entry do not count.
        if (model instanceof SelectStatement && ((SelectStatement) model).getTables().size() > 1) {
            ret = true;
        }

        return ret;
    }

    /**
     * Rebuilds the join chain, merging each derived joined table into model and joining its table
     * name under the old alias. A derived table with a WHERE, or one that cannot be merged, throws
     * not-supported; a joined table that is not derived is appended to the chain built so far.
     */
    private static SelectStatement unnestTables(SelectStatement model, TableSource[] table)
            throws Exception {
        TableSource t = table[0];
        TableRef jtItem = t.getJoin();
        // The head of the chain is copied without its join and without its nested table. The
        // joined tables are appended to it one by one, in chain order.
        TableSource ret = new TableSource(t.getCatalog(), t.getSchema(), t.getName(), t.getAlias(),
                null, null, t.getQuery(), t.getTableFunction());
        TableSource s;

        for (; jtItem != null; jtItem = s.getJoin()) {
            s = jtItem.getTable();
            if (s.isDerived()) {
                ColumnSource el = s.getQuery();
                boolean noWhere = null == el.getWhere();
                if (QueryNormalizer.canMergeSubQuery(model, el) && noWhere) {
                    // model is replaced by the merged statement, so later derived tables in the
                    // chain are checked and merged against the result of the earlier merges.
                    model = QueryNormalizer.mergeDerivedTable(model, s);
                    // The joined table takes the name of the nested query's main table but keeps
                    // the derived table's alias.
                    ret = QueryNormalizer.appendJoin(ret, new TableSource(s.getCatalog(), s.getSchema(), el.getTableName(),
                            s.getAlias()), jtItem.getJoinType(), jtItem.getCondition());
                } else {
                    QueryNormalizer.throwNotSupported(TABLE_EXPR_WITH_QUERY, model);
                }
            } else {
                // A table that is not derived is copied without its own join, since the loop
                // appends the following table itself.
                ret = QueryNormalizer.appendJoin(ret, new TableSource(s.getCatalog(), s.getSchema(), s.getName(), s.getAlias(),
                        null, s.getNestedTable(), s.getQuery(), s.getTableFunction()), jtItem.getJoinType(), jtItem.getCondition());
            }
        }

        table[0] = ret;

        return new SelectStatement(model.getColumns(), model.getHaving(), model.getWhere(), model.getOrderBy(),
                model.getGroupBy(), model.isForUpdate(), table[0], model.getFields(), model.isDistinct(),
                model.getLimit(), model.getOffset(), model.isWithTies(), model.getDialect());
    }

    /**
     * Adds to items in place and returns that same list; an empty item list leaves it unchanged.
     */
    private static TableRefs<SortItem> appendSortItems(TableRefs<SortItem> items, TableRefs<SortItem> item) throws Exception {
        for (SortItem s : item) {
            items.add(s);
        }
        return items;
    }

    /**
     * Same in-place append as appendSortItems, used for GROUP BY items.
     */
    private static TableRefs<Item> appendItems(TableRefs<Item> items, TableRefs<Item> item) throws Exception {
        for (Item s : item) {
            items.add(s);
        }
        return items;
    }

    /**
     * Entries are replaced in place, and the returned list is cols itself.
     */
    private static TableRefs<ColumnBase> resolveColumns(TableRefs<ColumnBase> cols,
            TableRefs<TableSource> aliases) throws Exception {
        TableRefs<ColumnBase> ret = cols;

        for (int i = 0; i < cols.size(); i++) {
            cols.set(i, QueryNormalizer.requalifyColumn(cols.get(i), aliases));
        }

        return ret;
    }

    /**
     * Only column items are requalified, in place; other GROUP BY items stay as they are.
     */
    private static TableRefs<Item> resolveOperands(TableRefs<Item> gb,
            TableRefs<TableSource> aliases) throws Exception {
        TableRefs<Item> ret = gb;

        for (int i = 0; i < gb.size(); i++) {
            Item item = gb.get(i);
            if (item instanceof ColumnBase) {
                gb.set(i, QueryNormalizer.requalifyColumn((ColumnBase) item, aliases));
            }
        }

        return ret;
    }

    /**
     * Column sort expressions get a new SortItem that keeps direction, null ordering and
     * collation; the list itself is changed in place.
     */
    private static TableRefs<SortItem> resolveSortColumns(TableRefs<SortItem> sm,
            TableRefs<TableSource> aliases) throws Exception {
        TableRefs<SortItem> ret = sm;

        for (int i = 0; i < sm.size(); i++) {
            SortItem item = sm.get(i);
            if (item.getExpression() instanceof ColumnBase) {
                ColumnBase col = QueryNormalizer.requalifyColumn((ColumnBase) item.getExpression(), aliases);
                sm.set(i, new SortItem(col, item.getDirection(), item.getNullOrdering(), item.getCollation()));
            }
        }

        return ret;
    }

    /**
     * Counterpart of resolveCriteria for columns that already name a table: requalifyColumn swaps
     * in the table findMatchingTable picks for them. A column predicate is rebuilt only when its
     * left side is a column, and constant conditions are kept as they are.
     */
    private static Condition resolveOperandsCondition(Condition crit,
            TableRefs<TableSource> aliases) throws Exception {
        Condition ret = crit;

        if (crit instanceof LogicalCondition) {
            LogicalCondition lo = (LogicalCondition) crit;
            Item l = lo.getLeft();
            Item r = lo.getRight();
            if (l instanceof Condition) {
                l = QueryNormalizer.resolveOperandsCondition((Condition) l, aliases);
            }
            if (r instanceof Condition) {
                r = QueryNormalizer.resolveOperandsCondition((Condition) r, aliases);
            }
            ret = new LogicalCondition(l, lo.getOperator(), r);
        } else if (crit instanceof ConstantCondition) {
            // Do nothing
        } else if (crit instanceof NotCondition) {
            Condition inner = QueryNormalizer.resolveOperandsCondition((Condition) ((NotCondition) crit).getOperand(), aliases);
            ret = new NotCondition(inner);
        } else if (crit instanceof ColumnPredicate) {
            ColumnPredicate p = (ColumnPredicate) crit;
            Item left = p.getLeft();
            if (left instanceof ColumnBase) {
                ColumnBase col = QueryNormalizer.requalifyColumn((ColumnBase) left, aliases);
                ret = new ColumnPredicate(col, p.getFirstOperand(), p.getSecondOperand(), p.getOperator());
            }
        } else if (crit instanceof Comparison) {
            Comparison oc = (Comparison) crit;
            Item left = oc.getLeft();
            Item right = oc.getRight();
            if (left instanceof ColumnBase) {
                left = QueryNormalizer.requalifyColumn((ColumnBase) left, aliases);
            }
            if (right instanceof ColumnBase) {
                right = QueryNormalizer.requalifyColumn((ColumnBase) right, aliases);
            }
            ret = new Comparison(left, oc.getOperator(), oc.getCustomOperator(), right);
        }

        return ret;
    }

    /**
     * Column operands of comparisons go through resolveColumn, so outer references to an alias in
     * the nested select list become that column. Column predicates and constant conditions are
     * left unchanged.
     */
    private static Condition resolveColumnAliases(Condition crit,
            TableRefs<ColumnBase> cols) throws Exception {
        Condition ret = crit;

        if (crit instanceof LogicalCondition) {
            LogicalCondition lo = (LogicalCondition) crit;
            Item l = lo.getLeft();
            Item r = lo.getRight();
            if (l instanceof Condition) {
                l = QueryNormalizer.resolveColumnAliases((Condition) l, cols);
            }
            if (r instanceof Condition) {
                r = QueryNormalizer.resolveColumnAliases((Condition) r, cols);
            }
            ret = new LogicalCondition(l, lo.getOperator(), r);
        } else if (crit instanceof ConstantCondition) {
            // Do nothing
        } else if (crit instanceof NotCondition) {
            Condition inner = QueryNormalizer.resolveColumnAliases((Condition) ((NotCondition) crit).getOperand(), cols);
            ret = new NotCondition(inner);
        } else if (crit instanceof ColumnPredicate) {
            // Do nothing
        } else if (crit instanceof Comparison) {
            Comparison oc = (Comparison) crit;
            Item left = oc.getLeft();
            Item right = oc.getRight();
            if (left instanceof ColumnBase) {
                left = QueryNormalizer.resolveColumn((ColumnBase) left, cols);
            }
            if (right instanceof ColumnBase) {
                right = QueryNormalizer.resolveColumn((ColumnBase) right, cols);
            }
            ret = new Comparison(left, oc.getOperator(), oc.getCustomOperator(), right);
        }

        return ret;
    }

    private static boolean hasJoins(ColumnSource el) {
        // A null source counts as having no joins.
        return el != null && el.getJoins().size() > 0;
    }

    /**
     * Null-tolerant AND: when one side is null the other is returned alone, and null comes back
     * when both are.
     */
    private static Condition andCriteria(Condition item1,
            Condition item2) throws Exception {
        Condition ret = item1;

        if (null != item1 && null != item2) {
            ret = new LogicalCondition(item1, LogicalOperator.And, item2);
        } else if (null != item1) {
            ret = item1;
        } else if (null != item2) {
            ret = item2;
        }

        return ret;
    }

    /**
     * Like andCriteria, but the first condition is cloned before it goes under the new AND. When
     * item2 is null, item1 is returned as the same object.
     */
    private static Condition combineCriteria(Condition item1,
            Condition item2) throws Exception {
        Condition ret = item1;

        if (item2 != null) {
            if (item1 != null) {
                ret = new LogicalCondition((Item) item1.clone(), LogicalOperator.And, item2);
            } else {
                ret = item2;
            }
        }

        return ret;
    }

    /**
     * Maps the outer select list onto the derived table. A column qualified with the derived
     * table's alias (the column's side unquoted, compared ignoring case), or with no table at all,
     * is rewritten by QueryTreeRewriter against the derived table; other columns are kept. A
     * wildcard yields one rewritten entry per nested select column. Example: SELECT * over a
     * derived table that selects A and B gives two entries.
     */
    private static TableRefs<ColumnBase> renameMatchingColumns(TableRefs<ColumnBase> nestedColumns, TableSource table) throws Exception {
        TableRefs<ColumnBase> ret = new TableRefs<ColumnBase>();

        for (int i = 0; i < nestedColumns.size(); i++) {
            ColumnBase col = nestedColumns.get(i);
            TableRefs<ColumnBase> nrs = new TableRefs<ColumnBase>();
            boolean set = false;

            if (null != col.getTable()) {
                if (StringUtil.equalsIgnoreCase(StringUtil.unquote(col.getTable().getAlias()), table.getAlias())) {
                    nrs = table.getQuery().getColumns();
                    set = true;
                }
            } else {
                nrs = table.getQuery().getColumns();
                set = true;
            }

            if (set) {
                if (col instanceof WildcardColumn) {
                    // Expand the wildcard into one column per column of the nested query
                    for (ColumnBase ea : nrs) {
                        // Each nested column is wrapped in a one-column select named after the
                        // derived table, so that the rewrite of the wildcard sees just that
                        // column.
                        TableRefs<ColumnBase> cols = new TableRefs<ColumnBase>();
                        cols.add(ea);
                        SelectStatement select = new SelectStatement(cols, null, null, new TableRefs<SortItem>(),
                                new TableRefs<Item>(), false, new TableSource(table.getName()), new TableRefs<Field>(),
                                false, null, null, false, null);
                        TableSource t1 = new TableSource(null, null, table.getName(), table.getAlias(), null, null,
                                select, null);
                        QueryTreeRewriter er = new QueryTreeRewriter(t1);
                        er.rewrite((Item) col);
                        ret.add((ColumnBase) er.getResult());
                    }
                } else {
                    QueryTreeRewriter er = new QueryTreeRewriter(table);
                    er.rewrite((Item) col);
                    ret.add((ColumnBase) er.getResult());
                }
            } else {
                ret.add(col);
            }
        }

        return ret;
    }

    private static boolean isPlainTableRef(TableSource table) {
        // Plain means not derived, not nested and without a join.
        return !table.isDerived() && !table.isNested() && !table.hasJoin();
    }

    /**
     * Qualified references, wildcards excepted, get the table findMatchingTable picks when it
     * differs by identity from the current one, and keep their alias. Because findMatchingTable
     * copies plain and derived tables, a match usually gives a new object. Reference children of
     * metadata columns are requalified in place; expression operands go into a new ExprColumn.
     */
    private static ColumnBase requalifyColumn(ColumnBase col, TableRefs<TableSource> aliases) throws Exception {
        ColumnBase ret = col;
        if (col instanceof ColumnReference && !(col instanceof WildcardColumn) && col.getTable() != null) {
            TableSource current = col.getTable();
            TableSource t = QueryNormalizer.findMatchingTable(col, aliases);
            if (t != null && t != current) {
                ret = col.hasAlias() ? new ColumnReference(t, col.getName(), col.getAlias()) : new ColumnReference(t, col.getName());
            }
        } else if (col instanceof MetadataColumn) {
            // The children are requalified in place
            MetadataColumn ml = (MetadataColumn) col;
            for (int i = 0; i < ml.getChildren().size(); i++) {
                Item child = ml.getChildren().get(i);
                if (child instanceof ColumnReference) {
                    ml.getChildren().set(i, QueryNormalizer.requalifyColumn((ColumnBase) child, aliases));
                }
            }
        } else if (col instanceof ExprColumn) {
            ExprColumn ec = (ExprColumn) col;
            ExprNode op = (ExprNode) ec.getExpression();
            Item parm1 = op.getLeft();
            Item parm2 = op.getRight();
            if (parm1 instanceof ColumnBase) {
                parm1 = QueryNormalizer.requalifyColumn((ColumnBase) parm1, aliases);
            }
            if (parm2 instanceof ColumnBase) {
                parm2 = QueryNormalizer.requalifyColumn((ColumnBase) parm2, aliases);
            }
            ret = new ExprColumn(ec.getAlias(), new ExprNode(op.getOperator(), parm1, parm2));
        }
        return ret;
    }

    /**
     * Guard for normalizeCollecting: a model without columns or without a main table is never
     * normalized.
     */
    private static boolean hasColumnsAndSource(TableDescriptor tm) {
        boolean ret = true;
        if (tm.getColumns().size() == 0) {
            ret = false;
        }
        if (tm.getTable() == null) {
            ret = false;
        }
        return ret;
    }

    private static boolean hasJoinClauses(ColumnSource el) {
        return el != null && el.getJoins().size() > 0;
    }

    private static boolean containsAggregate(TableRefs<ColumnBase> cols) {
        boolean ret = false;
        for (ColumnBase col : cols) {
            if (QueryNormalizer.isAggregate(col)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Recursive: a function counts when its name is one of the aggregate names, or when any of its
     * arguments counts, so ROUND(SUM(x)) is an aggregate. An aggregate over a single literal
     * argument, such as COUNT(1), does not count. Only metadata columns are examined; any other
     * item gives false.
     */
    private static boolean isAggregate(Item item) {
        boolean ret = false;
        if (item instanceof MetadataColumn) {
            MetadataColumn function = (MetadataColumn) item;
            TableRefs<Item> args = function.getChildren();
            if (!QueryNormalizer.isAggregateFunction(function.getName())) {
                for (Item arg : args) {
                    if (QueryNormalizer.isAggregate(arg)) {
                        return true;
                    }
                }
                return ret;
            }
            // An aggregate over a single literal is not counted
            boolean singleField = 1 == args.size() && args.get(0) instanceof Field;
            if (!singleField) {
                ret = true;
            }
        }
        return ret;
    }

    private static boolean isAggregateFunction(String name) {
        boolean ret = false;
        // Names are compared ignoring case, and a null name gives false.
        String[] functions = {"AVG", "SUM", "MIN", "MAX", "COUNT"};
        if (name != null) {
            for (String function : functions) {
                if (function.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return ret;
        }
        return ret;
    }

    /**
     * Throws an exception reporting that the given statement cannot be normalized.
     */
    private static void throwNotSupported(String code,
            TableDescriptor tDm) throws Exception {
        // Always throws. The statement is rendered back to SQL with the formatter for its own
        // dialect, or the default formatter when it has none, and the text goes into the message.
        Query formatter;

        if (null != tDm.getDialect()) {
            formatter = Query.forDialect(tDm.getDialect());
        } else {
            formatter = Query.getDefault();
        }

        throw ErrorFactory.create(code, "Normalization is not supported for the SQL statement '{0}'.",
                new Object[] {formatter.toSql(tDm)});
    }

    /**
     * The order of the list is the order in which the steps run. Only one implicit join kind is
     * taken, with comma first, then natural, cross and inner. Order matters between steps: NOT (5
     * = x) is turned into 5 <> x by the NOT step before the Criteria step turns it into x <> 5,
     * and alias resolution runs last, after all other rewrites.
     */
    private static ArrayList<NormalizationStep> listNormalizationSteps(NormalizationFlags options) {
        ArrayList<NormalizationStep> ret = new ArrayList<NormalizationStep>();
        if (options.isImplicitCommaJoin()) {
            ret.add(NormalizationStep.ImplicitCommaJoin);
        } else if (options.isImplicitNaturalJoin()) {
            ret.add(NormalizationStep.ImplicitNaturalJoin);
        } else if (options.isImplicitCrossJoin()) {
            ret.add(NormalizationStep.ImplicitCrossJoin);
        } else if (options.isImplicitInnerJoin()) {
            ret.add(NormalizationStep.ImplicitInnerJoin);
        }

        if (options.isTableExprWithQuery()) {
            ret.add(NormalizationStep.TableExprWithQuery);
        }
        if (options.isRightJoin()) {
            ret.add(NormalizationStep.RightJoin);
        }
        if (options.isCriteriaInJoin()) {
            ret.add(NormalizationStep.CriteriaInJoin);
        }
        if (options.isCriteriaWithSubQuery()) {
            ret.add(NormalizationStep.CriteriaWithSubQuery);
        }
        if (options.isCriteriaWithNot()) {
            ret.add(NormalizationStep.CriteriaWithNot);
        }
        if (options.isCriteria()) {
            ret.add(NormalizationStep.Criteria);
        }
        if (options.isMinimizeCriteria()) {
            ret.add(NormalizationStep.MinimizeCriteria);
        }
        if (options.isFixUniqueAlias()) {
            ret.add(NormalizationStep.FixUniqueAlias);
        }
        if (options.isOperationExpression()) {
            ret.add(NormalizationStep.OperationExpression);
        }
        if (options.isAppendNestedQueryTableName()) {
            ret.add(NormalizationStep.AppendNestedQueryTableName);
        }
        if (options.isResolveTableAlias()) {
            ret.add(NormalizationStep.ResolveTableAlias);
        }

        return ret;
    }
}
