package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The formatters run as a script expression runs them: "[v | name(args)]" becomes a ValueFormatter
 * whose FormatSteps find each formatter by the name its rsb:info title gives it.
 */
class FormatterPipelineTest {

	private final ExecutionContext ec = new ExecutionContext();

	private String run(String expression, String v) throws Exception {
		ec.getCurrentItem().setValue("v", v);
		return new Expression(expression, null).evaluate(ec);
	}

	/** expression, input, result, input, result */
	private static final String[][] RESULTS = {
		{"[v | isbetween(1, 10)]", "5", "true", "11", "false"},
		{"[v | def(none)]", null, "none", "x", "x"},
		{"[v | fromfiletime(yyyy-MM-dd)]", "132539760000000000", "2021-01-01", "126055440000000000", "2000-06-15"},
		{"[v | isspace(yes, no)]", "  ", "yes", "a b", "no"},
		{"[v | isupper]", "ABC", "true", "AbC", "false"},
		{"[v | isupper]", "A1 B", "true", "12", "false"},
		{"[v | lessthan(10)]", "5", "true", "15", "false"},
		{"[v | notequals(a)]", "b", "true", "a", "false"},
		{"[v | rjust(5, '*')]", "ab", "***ab", "abcdef", "abcdef"},
		{"[v | year]", "2021-03-04", "2021", "1999-12-31", "1999"},
		{"[v | radians()]", "180", "3.141592653589793", "0", "0.0"},
		{"[v | charindex(abcabc, 2)]", "b", "4", "z", "-1"},
	};

	/** expression, bad input, the formatter's message */
	private static final String[][] ERRORS = {
		{"[v | isbetween(1)]", "5", "You must set two parameters."},
		{"[v | fromfiletime]", "soon", "For input string: \"soon\""},
		{"[v | lessthan]", "5", "You must set one parameter."},
		{"[v | notequals]", "a", "You must set at least one parameter."},
		{"[v | rjust]", "a", "You must set at least one parameter."},
		{"[v | radians]", "x", "Invalid number: [x]."},
		{"[v | charindex]", "b", "You must set at least two parameters."},
	};

	@Test
	void eachFormatterGivesItsResultsAndItsError() throws Exception {
		for (String[] c : RESULTS) {
			assertEquals(c[2], run(c[0], c[1]), c[0] + " on " + c[1]);
			assertEquals(c[4], run(c[0], c[3]), c[0] + " on " + c[3]);
		}
		for (String[] c : ERRORS) {
			ScriptFailureException e = assertThrows(ScriptFailureException.class, () -> run(c[0], c[1]), c[0]);
			assertEquals(c[2], e.getMessage(), c[0]);
		}
		assertTrue(run("[v | randomtext(6)]", null).matches("\\d[a-z]\\d[A-Z]\\d[a-z]"));
		assertEquals(8, run("[v | randomtext]", "x").length());
		assertThrows(FormatterException.class, () -> new YearFunction().formatAttributes(new String[] {"2020-01-01", "2021-01-01"}, new String[0]));
	}

	@Test
	void stepsRunInTurnOnTheNamedItem() throws Exception {
		ec.getItem("it").setValue("v", "ABC");
		ec.getSystemItem("_feeds").setValue("title", "News");
		assertEquals("<-yes> News", new Expression("<[it.v | isupper(yes, no) | rjust(4, -)]> [@title]", null).evaluate(ec));
		assertEquals("", run("[v]", null));
		ScriptFailureException e = assertThrows(ScriptFailureException.class, () -> run("[nobody.v | isupper]", "A"));
		assertEquals("Item nobody specified in the formatter, does not exist.", e.getMessage());
		assertThrows(ParseException.class, () -> new Expression("[v | nosuchformatter]", null));
	}
}
