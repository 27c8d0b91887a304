package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlParserTest
{
	private static String write(String sql) throws Exception
	{
		return Query.getDefault().toSql(GraphQuery.parse(sql).getStatement());
	}

	@Test
	void selectIsWrittenBackForEachDialect() throws Exception
	{
		GraphQuery q = GraphQuery.parse("select a, t1.b as x, count(*) n from [t] t1 left join `u` on t1.id = u.id "
				+ "where a = 'it''s' and (b > 5 or c is not null) group by a having count(*) > 1 order by a desc limit 10 offset 5");
		String sql = Query.getDefault().toSql(q.getStatement());
		assertEquals("SELECT [a], [t1].[b] AS [x], COUNT(*) AS [n] FROM [t] AS [t1] LEFT OUTER JOIN [u] ON [t1].[id] = [u].[id] "
				+ "WHERE [a] = 'it''s' AND ([b] > 5 OR [c] IS NOT NULL) GROUP BY [a] HAVING COUNT(*) > 1 ORDER BY [a] DESC LIMIT 10 OFFSET 5", sql);
		assertEquals(sql, write(sql));
		assertEquals("t", q.getTableName());
		assertEquals(1, q.getSelect().getJoins().size());
		assertTrue(q.isQuery());
		assertEquals("SELECT CONCAT(`a`, 'x') FROM `t`", Query.forDialect("MySQL").translate(GraphQuery.parse("SELECT a || 'x' FROM t")));
		assertEquals("SELECT \"a\" FROM \"s\".\"t\" WHERE \"a\" IN (1, 2)", Query.forDialect("Sqlite").translate(GraphQuery.parse("SELECT [a] FROM [s].[t] WHERE a IN (1,2)")));
		assertEquals("SELECT ([a] + [b]) * 2 FROM [t] WHERE [x] BETWEEN 1 AND 2 AND NOT ([y] IN (SELECT [z] FROM [w]))",
				write("SELECT (a + b) * 2 FROM t WHERE x BETWEEN 1 AND 2 AND y NOT IN (SELECT z FROM w)"));
	}

	@Test
	void dataStatementsAndCalls() throws Exception
	{
		assertEquals("INSERT INTO [t] ([a], [b]) VALUES (1, 'x'), (@a, ?)", write("INSERT INTO t (a, b) VALUES (1, 'x'), (@a, ?)"));
		assertEquals("UPDATE [t] SET [a] = -1 WHERE [id] = 5", write("UPDATE t SET a = -1 WHERE id = 5"));
		assertEquals("DELETE FROM [t] WHERE [id] = 5", write("DELETE FROM t WHERE id = 5"));
		assertEquals(CommandType.UPSERT, GraphQuery.parse("UPSERT INTO t (a) VALUES (1)").getCommandType());
		GraphQuery g = GraphQuery.parse("GETDELETED FROM [t] WHERE x >= '2020'");
		assertEquals(CommandType.GETDELETED, g.getCommandType());
		assertFalse(g.isQuery());
		ProcedureCall call = GraphQuery.parse("CALL proc(1, @x)").getCall();
		assertEquals("proc", call.getProcedureName());
		assertEquals("@x", call.getFields().get(1).getName());
		assertNull(call.getFields().get(1).getValue());
		StoredCall exec = (StoredCall) GraphQuery.parse("EXEC proc @a = 1, @b = 'x'").getStatement();
		assertEquals("@b", exec.getArguments().get(1).getName());
		assertEquals("x", exec.getArguments().get(1).getValue());
	}

	@Test
	void createTableParsesColumnsAndKeys() throws Exception
	{
		CreateTableStatement c = GraphQuery.parse("CREATE TABLE IF NOT EXISTS S (Name VARCHAR(100) NOT NULL, Amount DECIMAL(10,2) DEFAULT 'n/a', "
				+ "Id INT AUTO_INCREMENT, PRIMARY KEY (name))").getColumnSchema();
		assertTrue(c.isIfNotExists());
		assertEquals(3, c.getColumns().size());
		ColumnDef name = c.getColumns().get(0);
		assertTrue(name.isKey && name.primaryKey && !name.isNullable);
		assertEquals("2", c.getColumns().get(1).scale);
		assertEquals("'n/a'", c.getColumns().get(1).defaultValue);
		assertEquals("AUTO_INCREMENT", c.getColumns().get(2).autoIncrement);
		assertEquals("CREATE TABLE IF NOT EXISTS [S] ([Name] VARCHAR(100) NOT NULL PRIMARY KEY, [Amount] DECIMAL(10,2) DEFAULT 'n/a', [Id] INT AUTO_INCREMENT);",
				Query.getDefault().toSql(c));
		DriverException e = assertThrows(DriverException.class, () -> GraphQuery.parse("CREATE TABLE t (a INT, PRIMARY KEY (b))"));
		assertTrue(e.getMessage().startsWith("No column definition [b]."), e.getMessage());
	}

	@Test
	void mysqlClientStatements() throws Exception
	{
		CommandPacket show = (CommandPacket) GraphQuery.parse("SHOW FULL TABLES FROM db LIKE 'a%'").getStatement();
		assertEquals(33, show.getType());
		assertEquals("FULL", show.getName());
		assertEquals("a%", show.getFilterItem());
		assertEquals(4, ((CommandPacket) GraphQuery.parse("SHOW COLUMNS FROM t").getStatement()).getType());
		assertEquals("t", ((CommandPacket) GraphQuery.parse("SHOW COLUMNS FROM t").getStatement()).getOptions());
		assertTrue(((CommandPacket) GraphQuery.parse("SHOW SESSION VARIABLES LIKE 'char%'").getStatement()).getArg().matches("character_set_client"));
		SetVariables set = (SetVariables) GraphQuery.parse("SET NAMES utf8 COLLATE utf8_bin, @x = 5, @@session.autocommit = 1").getStatement();
		assertEquals(3, set.getCount());
		assertEquals("utf8.utf8_bin", set.getScope(0));
		assertSame("@", set.getName(1));
		assertEquals("x", set.getValue(1));
		assertEquals("SESSION", set.getName(2));
		SingleVariableCommand v = (SingleVariableCommand) GraphQuery.parse("SELECT @@global.version").getStatement();
		assertEquals("GLOBAL", v.getName());
		assertEquals("version", v.getValue());
		assertEquals("DROP USER", ((AccountStatement) GraphQuery.parse("DROP USER 'u'@'h'").getStatement()).getCommandName());
		assertTrue(GraphQuery.parse("SHOW WARNINGS").getStatement() instanceof EmptyResultStatement);
		assertEquals("mydb", GraphQuery.parse("USE mydb").getTableName());
	}

	@Test
	void cacheStatementForms() throws Exception
	{
		CacheStatement c = (CacheStatement) GraphQuery.parse("CACHE TEMP [c] SELECT [a], [b] FROM [src] WHERE t > 'a' AND t <= 'b'").getStatement();
		assertTrue(c.isTempCache());
		assertEquals("c", c.getTableName());
		assertEquals("src", c.getSourceTable().getName());
		assertArrayEquals(new String[] { "a", "b" }, c.getSourceTable().getSelectList());
		assertEquals("CACHE TEMP [c] SELECT [a], [b] FROM [src] WHERE [t] > 'a' AND [t] <= 'b'", Query.getDefault().toSql(c));
		GraphQuery d = GraphQuery.parse("CACHE [c] GETDELETED FROM [src] WHERE t >= 'd'");
		assertEquals(CommandType.GETDELETED, d.getCommandType());
		assertNull(((CacheStatement) d.getStatement()).getSelectStatement());
		CacheStatement s = (CacheStatement) GraphQuery.parse("CACHE [c] ALTER SCHEMA SCHEMA ONLY SELECT * FROM [src]").getStatement();
		assertTrue(s.isAlterSchema() && s.isMetadataOnly());
		assertTrue(s.getSelectStatement().isSelectAll());
	}

	@Test
	void badSqlNamesThePosition()
	{
		DriverException e = assertThrows(DriverException.class, () -> GraphQuery.parse("SELECT a FROM t WHERE"));
		assertEquals("Syntax error near [end of statement]. (position 21)", e.getMessage());
		e = assertThrows(DriverException.class, () -> GraphQuery.parse("SELECT a FROM t WHERE b = 'open"));
		assertTrue(e.getMessage().endsWith("(position 26)"), e.getMessage());
		e = assertThrows(DriverException.class, () -> GraphQuery.parse("SELECT a FROM t x y"));
		assertTrue(e.getMessage().endsWith("(position 18)"), e.getMessage());
	}

	@Test
	void quotingAndParameters() throws Exception
	{
		GraphQuery q = GraphQuery.parse("SELECT [a b], `c``d`, \"e\" FROM [my]]t] WHERE x = @p AND y = ? AND z = ?");
		assertEquals("a b", q.getFrom().getColumns().get(0).getName());
		assertEquals("c`d", q.getFrom().getColumns().get(1).getName());
		assertEquals("my]t", q.getTableName());
		assertEquals(3, q.getParameters().size());
		assertEquals(2, q.getPositionalMarkers().size());
		q.getParameters().get(0).setValue(new Result(Type.STRING, "o'k"));
		q.getParameters().get(1).setValue(new Result(Type.NUMBER, "7"));
		assertEquals("SELECT [a b], [c`d], [e] FROM [my]]t] WHERE [x] = 'o''k' AND [y] = 7 AND [z] = ?", Query.getDefault().toSql(q.getStatement()));
	}

	@Test
	void normalizerRewritesParsedSelects() throws Exception
	{
		TableDescriptor not = QueryNormalizer.normalizeStrict(new NormalizationFlags(NormalizationStep.CriteriaWithNot),
				GraphQuery.parse("SELECT a FROM t WHERE NOT (a = 1 AND b > 2)").getStatement());
		assertEquals("SELECT [a] FROM [t] WHERE [a] <> 1 OR [b] <= 2", Query.getDefault().toSql(not));
		TableDescriptor merged = QueryNormalizer.normalizeStrict(new NormalizationFlags(NormalizationStep.TableExprWithQuery),
				GraphQuery.parse("SELECT x.a FROM (SELECT a, b FROM t WHERE b > 1) AS x WHERE x.a = 2").getStatement());
		assertEquals("SELECT [x].[a] FROM [t] AS [x] WHERE [x].[a] = 2 AND [x].[b] > 1", Query.getDefault().toSql(merged));
		// a false constant keeps no row; both sub-queries and a plain joined table stay in the joins
		assertEquals("SELECT [a] FROM [t] WHERE 1 = 0", Query.getDefault().toSql(QueryNormalizer.normalizeStrict(new NormalizationFlags(NormalizationStep.MinimizeCriteria),
				GraphQuery.parse("SELECT a FROM t WHERE 1 = 0 AND a = 1").getStatement())));
		assertEquals("SELECT [c].[a] FROM [c] INNER JOIN [o] INNER JOIN [p] ON [c].[z] = [p].[w] ON [c].[x] = [o].[y]",
				Query.getDefault().toSql(QueryNormalizer.normalizeStrict(new NormalizationFlags(NormalizationStep.CriteriaWithSubQuery),
						GraphQuery.parse("SELECT c.a FROM c WHERE c.x = (SELECT y FROM o) AND c.z = (SELECT w FROM p)").getStatement())));
		assertEquals("SELECT [m].[x] FROM [m] INNER JOIN [d] AS [dd] INNER JOIN [p] ON [p].[id] = [m].[id] ON [m].[id] = [dd].[y]",
				Query.getDefault().toSql(QueryNormalizer.normalizeStrict(new NormalizationFlags(NormalizationStep.TableExprWithQuery),
						GraphQuery.parse("SELECT m.x FROM m JOIN (SELECT y FROM d) AS dd ON m.id = dd.y JOIN p ON p.id = m.id").getStatement())));
	}

	@Test
	void senderOverrideFilterQualifiesTables() throws Exception
	{
		GraphQuery q = GraphQuery.parse("SELECT t.a FROM db.t JOIN u ON t.id = u.id");
		assertTrue(new SenderOverrideFilter("Catalog", "Graph").needsRewrite(q));
		assertEquals("SELECT [t].[a] FROM [Catalog].[Graph].[t] INNER JOIN [Catalog].[Graph].[u] ON [t].[id] = [u].[id]",
				Query.getDefault().toSql(q.getStatement()));
		assertFalse(new SenderOverrideFilter("Catalog", "Graph").needsRewrite(q));
	}
}
