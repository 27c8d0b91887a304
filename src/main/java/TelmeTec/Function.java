package TelmeTec;

/**
 * A SQL function the engine can call by name.
 */
public interface Function {

	String getName();

	int getMinArgs();

	int getMaxArgs();

	int getFlags();

	boolean isSpecial();

	Object evaluate(Object[] args) throws Exception;

	boolean isAggregate();

	/** The java.sql.Types code of the result, -1 when it depends on the arguments. */
	int getDataType();

	/** The expression the function stands for, shown in the description of its column. */
	String getFormula();
}
