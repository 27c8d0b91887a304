package TelmeTec;

import java.sql.Types;
import java.util.Arrays;

/**
 * Base of the SQL functions: the name, the java.sql.Types code of the result and the allowed
 * argument counts. A text function (a Formatter such as RADIANS) made with the constructor without
 * arguments is named after its class and does its own argument checks; a formatter given to the
 * constructor runs with the first argument as its value and the rest as its arguments.
 */
public abstract class FunctionBase extends AbstractFunction2 {

	protected static final ValueConverter converter = new ValueConverter();

	private final int dataType;
	private final Formatter formatter;

	public FunctionBase(String name, int dataType, int minArgs, int maxArgs) {
		this(name, dataType, minArgs, maxArgs, null);
	}

	public FunctionBase(String name, int dataType, int minArgs, int maxArgs, Formatter formatter) {
		super(name, minArgs, maxArgs, 0);
		this.dataType = dataType;
		this.formatter = formatter;
	}

	protected FunctionBase() {
		this(null, Types.VARCHAR, 0, Integer.MAX_VALUE, null);
	}

	@Override
	public String getName() {
		return super.getName() != null ? super.getName() : StringUtil.nameOf(this).toUpperCase();
	}

	@Override
	public int getDataType() {
		return dataType;
	}

	@Override
	public boolean isAggregate() {
		return false;
	}

	@Override
	public String getFormula() {
		return getName();
	}

	/** Fails unless the number of arguments lies between the minimum and the maximum. */
	public void checkArguments(Object[] args) throws Exception {
		if (args == null || args.length < getMinArgs()) {
			throw FunctionErrors.create(getName(), "You must set at least {0} parameters.", new Object[] {getMinArgs()});
		}
		if (args.length > getMaxArgs()) {
			throw FunctionErrors.create(getName(), "You can set at most {0} parameters.", new Object[] {getMaxArgs()});
		}
	}

	public void checkArgs(Object[] args) throws Exception {
		checkArguments(args);
	}

	/** The arguments as text, through the formatter (or this text function). */
	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArguments(args);
		String[] text = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			text[i] = ValueConverter.toText(args[i]);
		}
		if (formatter == null) {
			return evaluate(text);
		}
		return formatter.format(text.length > 0 ? text[0] : null, Arrays.copyOfRange(text, Math.min(1, text.length), text.length));
	}

	/** The function on text arguments. */
	public String evaluate(String[] args) throws Exception {
		return ValueConverter.toText(evaluate((Object[]) args));
	}

	/** As a formatter: the value is the first argument. */
	public String format(String value, String[] args) throws Exception {
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = value;
		if (args != null) {
			System.arraycopy(args, 0, all, 1, args.length);
		}
		return evaluate(all);
	}

	/** The SQL functions every connection knows. */
	public static Function[] standard() {
		return new Function[] {new HexFunction(), new UnicodeFunction(), new RadiansFunction(), new CharIndexFunction(),
			new FunctionBase("YEAR", Types.INTEGER, 1, 2, new YearFunction()) {}, new UpperFunction(),
			new AggregateFunction("COUNT", Types.BIGINT), new AggregateFunction("SUM", -1), new AggregateFunction("MIN", -1),
			new AggregateFunction("MAX", -1), new AggregateFunction("AVG", Types.DOUBLE)};
	}
}
