/*
 * Holds a function's name, argument-count bounds and flags, all fixed at construction, and reports
 * them through the Function getters, so a subclass only has to supply evaluate.
 */
package TelmeTec;

/**
 * <p>A base class from which other functions should derived for convenience.</p>
 */
abstract class AbstractFunction2 implements Function
{
	private final String name;
	private final int argMin, argMax;
	private final int flags;

	public AbstractFunction2(String name, int argMin, int argMax, int flags)
	{
		this.name = name;
		this.argMin = argMin;
		this.argMax = argMax;
		this.flags = flags;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getMinArgs()
	{
		return argMin;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}

	@Override
	public int getMaxArgs()
	{
		return argMax;
	}

	@Override
	public boolean isSpecial()
	{
		// Every subclass reports itself as not special unless it overrides this.
		return false;
	}

	@Override
	abstract public Object evaluate(Object[] args) throws Exception;
}
