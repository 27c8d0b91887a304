package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * ODataFilterBuilder: $filter, $orderby and count mode from parsed SQL, per OData version.
 */
public class ODataFilterBuilderTest {
	static ColumnInfo column(String name, int sqlType, String edmType) {
		ColumnInfo c = new ColumnInfo(name, sqlType, 255);
		c.properties().put("other:internalcolumnname", name);
		c.properties().put("other:internaldatatype", edmType);
		if (name.equals("Tags"))
			c.properties().put("other:iscollection", "true");
		return c;
	}

	static ODataFilterBuilder build(String version, String sql) throws Exception {
		ODataFilterBuilder b = new ODataFilterBuilder();
		b.setODataVersion(version);
		b.setQueryTable(new ColumnList2(new ColumnDescriptor[] { column("ID", 4, "Edm.Int32"), column("Name", 12, "Edm.String"),
				column("Salary", 3, "Edm.Decimal"), column("Born", 93, "Edm.DateTimeOffset"), column("Tags", 12, "Edm.String") }));
		b.parseQuery((ColumnSource)GraphQuery.parse(sql).getStatement());
		return b;
	}

	@Test
	void mapsLikeAndLiteralsPerVersion() throws Exception {
		String sql = "SELECT * FROM People WHERE Name LIKE '%an%' AND Salary > 4000 ORDER BY Name DESC";
		ODataFilterBuilder v4 = build("4.0", sql);
		assertEquals("(contains(Name,'an') and Salary gt 4000)", v4.getFilter());
		assertEquals("Name desc", v4.getOrderBy());
		assertEquals(ODataFilterBuilder.CountMode.NONE, v4.getCountMode());
		assertEquals("(substringof('an',Name) and Salary gt 4000m)", build("3.0", sql).getFilter());
	}

	@Test
	void mapsOperatorsNegationAndNulls() throws Exception {
		assertEquals("((endswith(Name, 'son') and ID le 3) and not Name eq 'x''y')", build("4.0", "SELECT * FROM People WHERE Name LIKE '%son' AND ID <= 3 AND NOT Name = 'x''y'").getFilter());
		ODataFilterBuilder b = build("4.0", "SELECT * FROM People WHERE Name IS NOT NULL OR Salary IS NULL ORDER BY Salary, Name DESC");
		assertEquals("(Name ne null or Salary eq null)", b.getFilter());
		assertEquals("Salary,Name desc", b.getOrderBy());
		// a criterion that cannot be sent takes its OR group with it, even under NOT
		assertEquals("", build("4.0", "SELECT * FROM People WHERE Name = 'x' OR ID IN (1, 2)").getFilter());
		assertEquals("", build("4.0", "SELECT * FROM People WHERE Name = 'x' OR NOT ID IN (1, 2)").getFilter());
		assertEquals("Tags/any(x: x lt 'b')", build("4.0", "SELECT * FROM People WHERE 'b' > Tags").getFilter());
		assertEquals("Tags/any(x: x eq 'a%b')", build("4.0", "SELECT * FROM People WHERE Tags LIKE '%a%b%'").getFilter());
	}

	@Test
	void countsAndFormatsDates() throws Exception {
		ODataFilterBuilder v3 = build("3.0", "SELECT COUNT(*) FROM People WHERE Born >= '2000-01-01' AND Name LIKE 'B%'");
		assertEquals(ODataFilterBuilder.CountMode.COUNTONLY, v3.getCountMode());
		assertTrue(v3.getFilter().startsWith("(Born ge datetimeoffset'2000-01-0"), v3.getFilter());
		assertTrue(v3.getFilter().endsWith(" and startswith(Name, 'B'))"), v3.getFilter());
		assertTrue(build("4.0", "SELECT * FROM People WHERE Born < '2000-01-01'").getFilter().matches("Born lt 20\\d\\d-\\d\\d-\\d\\dT[0-9:.]+([+-]\\d\\d:\\d\\d|Z)"));
	}

	@Test
	void leavesOutIgnoredIdWithItsOperatorAndNegation() throws Exception {
		for (String where : new String[] { "Id = 'u' AND Name = 'x'", "Name = 'x' AND NOT Id = 'u'" }) {
			ODataFilterBuilder b = new ODataFilterBuilder();
			b.setQueryTable(new ColumnList2(new ColumnDescriptor[] { column("Name", 12, "Edm.String") }));
			b.setIgnoredColumns(new String[] { "Id" });
			b.parseQuery((ColumnSource)GraphQuery.parse("SELECT * FROM People WHERE " + where).getStatement());
			assertEquals("Name eq 'x'", b.getFilter(), where);
		}
	}
}
