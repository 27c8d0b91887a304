package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The script elements through their public calls, on PathNode elements. */
class ScriptElementsTest {

	private final ExecutionContext ec = new ExecutionContext();

	private static PathNode element(String name, String text, String... attributes) {
		PathNode e = new PathNode();
		e.setName(name);
		e.setText(text);
		e.depth = 2;
		for (int i = 0; i < attributes.length; i += 2)
			e.attributes.add(new Attribute(attributes[i], attributes[i + 1], null, null));
		return e;
	}

	@Test
	void setAssignsValuesToTheItem() throws Exception {
		ec.getCurrentItem().setValue("n", "7");
		new SetElement(element("rsb:set", "a = 1\n\nb=\"two\"\nc=[it.a]-[n | lessthan(9, low)]\nd=''' x\ny '''", "item", "it")).execute(ec);
		DataItem it = ec.findItem("it");
		assertEquals("1|two|1-low| x\ny ", it.getValue("a") + "|" + it.getValue("b") + "|" + it.getValue("c") + "|" + it.getValue("d"));
		assertEquals(2, ec.getDepth());
		SetElement set = new SetElement(element("rsb:set", "v=3\nw=4", "ns", "x"));
		set.execute(ec);
		assertEquals("3", ec.getCurrentItem().getValue("x:v"));
		Visitor v = new Visitor();
		set.visit(v);
		assertEquals(List.of("rsb:set", "rsb:set x:v", "rsb:set x:w"), v.getTags());
		ParseException e = assertThrows(ParseException.class, () -> new SetElement(element("rsb:set", "=1")).execute(ec));
		assertEquals("Invalid set code: \"=1\".", e.getMessage());
		assertThrows(ParseException.class, () -> new SetElement(element("rsb:set", "a=1", "colour", "red")));
		e = assertThrows(ParseException.class, () -> new SetElement(element("rsb:set", "a=[n | lessthan]")).execute(ec));
		assertTrue(e.getMessage().startsWith("Failed to execute set code"), e.getMessage());
	}

	@Test
	void continueEndsTheLoopStepAtItsDepth() throws Exception {
		ContinueStatement c = new ContinueStatement(element("rsb:continue", ""));
		ec.setDepth(5);
		assertThrows(ContinueException.class, () -> c.execute(ec));
		assertEquals(2, ec.getDepth());
		CodeWriter w = new CodeWriter();
		c.visit(w);
		assertEquals("// rsb:continue at 0\nthrow new RSBContinueException(null);\n", w.toString());
		assertThrows(ParseException.class, () -> new ContinueStatement(element("rsb:continue", "", "x", "1")));
	}

	@Test
	void throwRaisesItsCodeAndMessage() throws Exception {
		ec.getCurrentItem().setValue("name", "abc");
		ThrowStatement t = new ThrowStatement(element("rsb:throw", "", "code", "E42", "description", "Bad [name | rjust(4, _)]", "details", "d"));
		ParseException e = assertThrows(ParseException.class, () -> t.execute(ec));
		assertEquals("E42", e.getErrorCode());
		assertEquals("Bad _abc", e.getMessage());
		assertEquals("Attribute code must be specified.", assertThrows(ParseException.class, () -> new ThrowStatement(element("rsb:throw", "", "message", "m"))).getMessage());
		CodeWriter w = new CodeWriter();
		new ThrowStatement(element("rsb:throw", "", "code", "E1")).visit(w);
		assertEquals("// rsb:throw at 0\nRSBThrowKeyWord.Exec(new RSBThrowKeyWord(\"E1\", \"\", \"\"), ctx);\n", w.toString());
		assertThrows(ScriptFailureException.class, () -> t.visit(new Visitor()));
	}

	@Test
	void processorsValuesAndConstants() throws Exception {
		StringBuilder done = new StringBuilder();
		DelegatingProcessor<String> p = new DelegatingProcessor<String>(null) {
			@Override
			protected <R> void doProcess(Task<R, String> t) {
				done.append("ran");
			}
		};
		p.process(null);
		p.process(new Task<Object, String>() {});
		assertEquals("ran", done.toString());
		LabeledValue v = new LabeledValue(5, "five");
		v.setValue(6);
		v.ignoreValue(7);
		assertEquals(6, v.getValue());
		assertEquals("five", v.toString());
		assertEquals(6, v.copy().getValue());
		assertEquals("<null>", new LabeledValue(1, null).toString());
		ConstantStringFunction f = new ConstantStringFunction(3, "pi", 9);
		assertEquals("pi|3", f.evaluate(null) + "|" + f.getCode());
	}

	@Test
	void storeFileHoldsTheParsedTree(@TempDir Path dir) throws Exception {
		PropertyList store = new PropertyList(null, null);
		store.setBuildDom(true);
		store.parse("<a p:x='1'><b>hi &amp; bye</b><c/></a>");
		Path file = dir.resolve("store.bin");
		new StoreFileWriter().writeToFile(store, file.toString());
		DataInputStream in = new DataInputStream(Files.newInputStream(file));
		assertEquals(0x0702, in.readShort());
		StringBuilder read = new StringBuilder();
		readNode(in, read);
		assertEquals("a,,,[p:x=1,],(b,,hi & bye,[],(),c,,,[],(),)", read.toString());
		assertThrows(DatabaseException.class, () -> new StoreFileWriter().writeToFile(store, dir.resolve("no/such/dir").toString()));
	}

	private static void readNode(DataInputStream in, StringBuilder out) throws Exception {
		out.append(readString(in)).append(',').append(readString(in)).append(',').append(readString(in)).append(",[");
		for (int n = in.readInt(); n > 0; n--)
			out.append(readString(in)).append('=').append(readString(in)).append(',').append(readString(in));
		out.append("],(");
		for (int n = in.readInt(); n > 0; n--) {
			readNode(in, out);
			out.append(',');
		}
		out.append(')');
	}

	private static String readString(DataInputStream in) throws Exception {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}
}
