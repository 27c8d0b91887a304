package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** The rules of the SQL functions a connection registers: argument counts, types and nulls. */
class SqlFunctionRulesTest {

	private static Function function(String name) throws Exception {
		FunctionRegistry registry = new FunctionRegistry();
		for (Function f : FunctionBase.standard())
			registry.register(f);
		return registry.find(name);
	}

	private static Object call(String name, Object... args) throws Exception {
		return function(name).evaluate(args);
	}

	private static String error(String name, Object... args) {
		return assertThrows(Exception.class, () -> call(name, args)).getMessage();
	}

	@Test
	void argumentCountsAreChecked() throws Exception {
		assertEquals("You must set at least 1 parameters.", error("HEX"));
		assertEquals("You can set at most 1 parameters.", error("unicode", "a", "b"));
		assertEquals("You can set at most 2 parameters.", error("YEAR", "2020-01-01", "yyyy-MM-dd", "x"));
		assertEquals("You must set one parameter.", error("RADIANS"));
		assertEquals("You must set at least two parameters.", error("CHARINDEX", "a"));
		assertEquals("You can set at most three parameters.", error("CHARINDEX", "a", "b", 1L, 2L));
		assertEquals("You must set at least 1 parameters.", assertThrows(Exception.class, () -> function("UPPER").evaluate(null)).getMessage());
		assertEquals("Unknown function: NOSUCH.", assertThrows(DriverException.class, () -> function("NOSUCH")).getMessage());
	}

	@Test
	void argumentTypesAndNulls() throws Exception {
		assertEquals("FF|C|41|A|NULL", call("HEX", 255L) + "|" + call("HEX", 12.9) + "|" + call("HEX", "A") + "|" + call("HEX", "\n") + "|" + call("HEX", (Object) null));
		assertEquals("The parameter is not a valid value.", error("HEX", true));
		assertEquals(66, call("UNICODE", "Bc"));
		assertEquals(0, call("UNICODE", (Object) null));
		assertThrows(StringIndexOutOfBoundsException.class, () -> call("UNICODE", ""));
		assertNull(call("UPPER", (Object) null));
		assertEquals("12", call("UPPER", 12L));
		assertEquals("1.5707963267948966", call("RADIANS", 90L));
		assertEquals("Invalid number: [].", error("RADIANS", (Object) null));
		assertEquals("2024", call("YEAR", "05/06/2024", "MM/dd/yyyy"));
		assertEquals(Types.INTEGER, function("YEAR").getDataType());
		assertEquals(Types.VARCHAR, function("CHARINDEX").getDataType());
		assertFalse(function("HEX").isAggregate());
	}

	@Test
	void aggregatesTakeTheGroupsValuesAndSkipNulls() throws Exception {
		Object[] group = {"5200.5", null, 3, "900"};
		assertEquals("3|6103.5|3|5200.5|2034.5", call("COUNT", group) + "|" + call("SUM", group) + "|" + call("MIN", group) + "|" + call("MAX", group) + "|" + call("AVG", group));
		assertEquals(4L, call("COUNT", "*", "*", "*", "*"));
		assertEquals("b|a", call("MAX", "a", "b", null) + "|" + call("MIN", "b", "a"));
		assertEquals(0L, call("COUNT", null, null));
		assertNull(call("SUM"));
		assertNull(call("MAX", (Object) null));
		assertEquals(new BigDecimal("0.3"), call("SUM", "0.1", "0.2"));
		assertEquals("The parameter is not a valid number: [x].", error("SUM", "1", "x"));
		assertTrue(function("COUNT").isAggregate());
		assertEquals("-5|-1|8", function("COUNT").getDataType() + "|" + function("SUM").getDataType() + "|" + function("AVG").getDataType());
	}
}
