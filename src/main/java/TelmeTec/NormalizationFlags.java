package TelmeTec;

import java.util.EnumSet;

/** Which normalization steps to apply. */
public class NormalizationFlags
{
	private final EnumSet<NormalizationStep> steps = EnumSet.noneOf(NormalizationStep.class);

	public NormalizationFlags(NormalizationStep... steps)
	{
		for (NormalizationStep s : steps)
			this.steps.add(s);
	}

	public boolean isImplicitCrossJoin() { return steps.contains(NormalizationStep.ImplicitCrossJoin); }
	public boolean isImplicitNaturalJoin() { return steps.contains(NormalizationStep.ImplicitNaturalJoin); }
	public boolean isImplicitCommaJoin() { return steps.contains(NormalizationStep.ImplicitCommaJoin); }
	public boolean isImplicitInnerJoin() { return steps.contains(NormalizationStep.ImplicitInnerJoin); }
	public boolean isTableExprWithQuery() { return steps.contains(NormalizationStep.TableExprWithQuery); }
	public boolean isCriteriaInJoin() { return steps.contains(NormalizationStep.CriteriaInJoin); }
	public boolean isResolveTableAlias() { return steps.contains(NormalizationStep.ResolveTableAlias); }
	public boolean isCriteriaWithSubQuery() { return steps.contains(NormalizationStep.CriteriaWithSubQuery); }
	public boolean isCriteriaWithNot() { return steps.contains(NormalizationStep.CriteriaWithNot); }
	public boolean isCriteria() { return steps.contains(NormalizationStep.Criteria); }
	public boolean isFixUniqueAlias() { return steps.contains(NormalizationStep.FixUniqueAlias); }
	public boolean isOperationExpression() { return steps.contains(NormalizationStep.OperationExpression); }
	public boolean isAppendNestedQueryTableName() { return steps.contains(NormalizationStep.AppendNestedQueryTableName); }
	public boolean isRightJoin() { return steps.contains(NormalizationStep.RightJoin); }
	public boolean isMinimizeCriteria() { return steps.contains(NormalizationStep.MinimizeCriteria); }
}
