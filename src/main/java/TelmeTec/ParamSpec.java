package TelmeTec;

/** One statement that ParameterBatchFactory runs: its SQL text. */
class ParamSpec
{
	public String value;
}
