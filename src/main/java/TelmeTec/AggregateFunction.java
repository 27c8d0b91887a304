package TelmeTec;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The SQL aggregates COUNT, SUM, MIN, MAX and AVG. The query takes one argument; evaluate gets the
 * values of that argument over one whole group (for COUNT(*) one entry per row) and gives the
 * aggregate. Null entries are left out, as SQL leaves them out; without any other entry COUNT gives
 * 0 and the others null. Numbers, and text that reads as a number, are summed and compared as
 * numbers; MIN and MAX compare other values as text.
 */
public class AggregateFunction extends FunctionBase {

	public AggregateFunction(String name, int dataType) {
		super(name, dataType, 1, 1);
	}

	@Override
	public boolean isAggregate() {
		return true;
	}

	@Override
	public Object evaluate(Object[] values) throws Exception {
		String name = getName();
		long count = 0;
		BigDecimal sum = BigDecimal.ZERO;
		Object best = null;
		for (Object v : values == null ? new Object[0] : values) {
			if (v == null) {
				continue;
			}
			count++;
			if (name.equals("SUM") || name.equals("AVG")) {
				sum = sum.add(number(v));
			} else if (best == null || (name.equals("MIN") ? compare(v, best) < 0 : compare(v, best) > 0)) {
				best = v;
			}
		}
		if (name.equals("COUNT")) {
			return count;
		}
		if (count == 0) {
			return null;
		}
		if (name.equals("SUM")) {
			return sum;
		}
		return name.equals("AVG") ? sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64).doubleValue() : best;
	}

	private BigDecimal number(Object v) throws Exception {
		try {
			return new BigDecimal(ValueConverter.toText(v).trim());
		} catch (NumberFormatException e) {
			throw FunctionErrors.create(getName(), "The parameter is not a valid number: [{0}].", new Object[] {v});
		}
	}

	private static int compare(Object a, Object b) {
		try {
			return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
		} catch (NumberFormatException e) {
			return a.toString().compareTo(b.toString());
		}
	}
}
