package TelmeTec;

/** The rewrites QueryNormalizer can apply to a select. */
public enum NormalizationStep
{
	ImplicitCrossJoin, ImplicitNaturalJoin, ImplicitCommaJoin, ImplicitInnerJoin, TableExprWithQuery, CriteriaInJoin,
	ResolveTableAlias, CriteriaWithSubQuery, CriteriaWithNot, Criteria, FixUniqueAlias, OperationExpression,
	AppendNestedQueryTableName, RightJoin, MinimizeCriteria
}
