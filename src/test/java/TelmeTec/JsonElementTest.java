package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The compact and the pretty JSON text of a JsonElement tree.
 */
class JsonElementTest {
	@Test
	void writesCompactAndPrettyText() throws Exception {
		JsonElement root = new JsonElement("json", null, JsonElement.OBJECT);
		root.addChild(new JsonElement("name", "Ann \"A\"", JsonElement.STRING));
		root.addChild(new JsonElement("age", "42", JsonElement.NUMBER));
		JsonElement tags = new JsonElement("tags", null, JsonElement.ARRAY);
		tags.addChild(new JsonElement(null, "a", JsonElement.STRING));
		tags.addChild(new JsonElement(null, "b", JsonElement.STRING));
		root.addChild(tags);
		JsonElement address = new JsonElement("address", null, JsonElement.OBJECT);
		address.addChild(new JsonElement("~empty~", "x", JsonElement.STRING));
		root.addChild(address);
		root.addChild(new JsonElement("note", "", JsonElement.NULL));

		StringBuilder compact = new StringBuilder(), pretty = new StringBuilder();
		root.appendTo("", compact, false);
		root.appendTo("", pretty, true);
		assertEquals("{\"name\":\"Ann \\\"A\\\"\",\"age\":42,\"tags\":[\"a\",\"b\"],\"address\":{\"\":\"x\"},\"note\":\"\"}", compact.toString());
		assertEquals(String.join("\r\n", "{", "  \"name\": \"Ann \\\"A\\\"\",", "  \"age\": 42,", "  \"tags\": [", "    \"a\",", "    \"b\"", "  ],",
				"  \"address\": {", "    \"\": \"x\"", "  },", "  \"note\": \"\"", "}"), pretty.toString());
	}
}
