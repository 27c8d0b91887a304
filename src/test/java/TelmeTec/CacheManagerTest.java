package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The connection's schema cache, the bulk copy into an embedded Derby cache database, and the
 * sync status table.
 */
class CacheManagerTest {

	/** Rows held in memory, read forward. */
	static class Rows extends RecordSet {
		private final ColumnInfo[] columns;
		private final List<Object[]> rows;
		private int position = -1;

		Rows(ColumnInfo[] columns, List<Object[]> rows) {
			this.columns = columns;
			this.rows = rows;
		}

		@Override public boolean next() { return ++position < rows.size(); }
		@Override public ColumnInfo[] getColumns() { return columns; }
		@Override public Object getValue(int column, int sqlType) { return rows.get(position)[column]; }
		@Override public void close() { }
		@Override public boolean hasNext() { return position + 1 < rows.size(); }
		@Override public boolean isLast() { return position == rows.size() - 1; }
		@Override public void reset() { position = -1; }
		@Override public Object getValueAt(int row, int column) { return rows.get(row)[column]; }
		@Override public int getRowCount() { return rows.size(); }
	}

	private static ColumnInfo column(String name, int type, boolean key) {
		return new ColumnInfo(new ColumnDescriptor(null, null, null, null, "Acc", name, type, 20, 0, 10,
				java.sql.DatabaseMetaData.columnNullable, null, null, false, 0, false, key, 0, null, null, 0));
	}

	private static List<Object[]> rows(Object[]... values) {
		List<Object[]> list = new ArrayList<Object[]>();
		for (Object[] v : values) {
			list.add(v);
		}
		return list;
	}

	@Test
	void schemaCacheGivesCopiesOnlyWhileEnabled() throws Exception {
		CacheManager cache = new DefaultConnection(null).getMetadataCache();
		TableInfo view = new TableInfo(null, null, "Orders", "VIEW", null, null, false, 0);
		view.setAttribute("other:IsResourceURL", "true");
		cache.setEnabled(true);
		cache.putTable("Orders", view, TableType.ST_VIEW);

		TableInfo found = cache.getTable("orders", TableType.ST_VIEW);
		assertEquals("Orders", found.getName());
		assertNotSame(view, found);
		assertEquals("true", found.getAttribute("other:IsResourceURL"));

		cache.setEnabled(false);
		assertNull(cache.getTable("Orders", TableType.ST_VIEW));
	}

	@Test
	void bulkCopyMergesByKeyOrReplacesWithoutKeys() throws Exception {
		DefaultConnection conn = new DefaultConnection(null);
		CacheServer db = new CacheServer("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:memory:cachetest;create=true");
		db.logger = conn;
		ColumnInfo[] columns = { column("Id", Types.INTEGER, true), column("Name", Types.VARCHAR, false) };
		TableDescriptor target = SqlText.of("SELECT * FROM [Acc]").getStatement();

		copy(db, "Id", columns, target, rows(new Object[] {1, "a"}, new Object[] {2, "b"}));
		copy(db, "Id", columns, target, rows(new Object[] {2, "B"}, new Object[] {3, "c"}));
		assertEquals("1=a 2=B 3=c ", read(db));
		assertFalse(db.tableExists("Acc_TEMP"));

		copy(db, "*", columns, target, rows(new Object[] {9, "z"}));
		assertEquals("9=z ", read(db));

		ColumnInfo[] keyOnly = { column("Id", Types.INTEGER, true) };
		for (int pass = 0; pass < 2; pass++) {
			db.beginTable("Ids", target, keyOnly, false, false, null);
			RecordSet row = new Rows(keyOnly, rows(new Object[] {4}));
			row.next();
			db.updateRow(row);
			db.endUpdate(true);
		}
		ResultSet ids = db.executeQuery("SELECT COUNT(*) FROM " + db.quoteIdentifier("Ids"), 0, null, 3);
		assertTrue(ids.next());
		assertEquals(1, ids.getInt(1));
		db.close();
	}

	@Test
	void mergeWithoutUpsertKeepsCompositeKeysApart() throws Exception {
		CacheServer db = new CacheServer("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:memory:mergetest;create=true");
		db.logger = new DefaultConnection(null);
		ColumnInfo[] columns = { column("Id", Types.INTEGER, true), column("Code", Types.VARCHAR, true), column("Name", Types.VARCHAR, false) };
		TableDescriptor target = SqlText.of("SELECT * FROM [Acc]").getStatement();

		copy(db, "Id,Code", columns, target, rows(new Object[] {1, "23", "a"}), false);
		copy(db, "Id,Code", columns, target, rows(new Object[] {12, "3", "b"}), false);
		assertEquals("1=23 12=3 ", read(db));
		db.close();
	}

	@Test
	void metadataCachesOfTwoDatabasesStayApart() throws Exception {
		String[] answers = { "one", "two" };
		for (String answer : answers) {
			ServiceConnection engine = new DefaultQueryHandler() {
				@Override
				public String[] listTables() {
					return new String[] { answer };
				}
			};
			engine = new DefaultConnection("Url=http://127.0.0.1/" + answer + "/;CacheMetadata=true").wrapWithCache(engine);
			assertEquals(answer, engine.listTables()[0]);
		}
	}

	@Test
	void aFailedReadOfAUsersRowsKeepsTheTable() throws Exception {
		CacheManager cache = new DefaultConnection(null).getMetadataCache();
		SqlConnection db = cache.openConnection("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:memory:k14users;create=true");
		ConnectionProperties row = new ConnectionProperties();
		row.set("name", "ann");
		assertTrue(cache.createTable(db, "k14users", List.<AuthContext>of(row)));
		// the table has no tablename column to pick a user's rows by, so the read fails
		assertTrue(cache.selectRows(db, "k14users", "bob").isEmpty());
		assertTrue(SqlHelper.tableExists(db, "k14users"));
		db.close();
	}

	@Test
	void syncStatusKeepsTheTimeOfDay() throws Exception {
		SyncStatusCache status = new SyncStatusCache("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:memory:synctest;create=true");
		status.updateStatus(new SyncStatusCache.SyncStatus("Acc", DateFormatter.parse("2024-01-02 03:04:05"), DateFormatter.now(), "S", "Records affected: 2"));
		status.updateStatus(new SyncStatusCache.SyncStatus("Acc", null, null, "E", "failed"));

		SyncStatusCache.SyncStatus found = status.getStatus("Acc");
		assertEquals("E", found.status);
		assertEquals("2024-01-02 03:04:05", found.lastModTime.format(SyncStatusCache.DATE_FORMAT));

		status.clearStatus("Acc");
		assertNull(status.getStatus("Acc"));
		status.close();
	}

	private static void copy(CacheServer db, String keys, ColumnInfo[] columns, TableDescriptor target, List<Object[]> values) throws Exception {
		copy(db, keys, columns, target, values, true);
	}

	private static void copy(CacheServer db, String keys, ColumnInfo[] columns, TableDescriptor target, List<Object[]> values, boolean upsert) throws Exception {
		BatchProcessor bulk = new BatchProcessor(db, keys, columns, target);
		bulk.merge(target, false);
		bulk.mergeSupported &= upsert;
		db.beginTable("Acc", target, columns, false, false, null);
		RecordSet rows = new Rows(columns, values);
		boolean more = rows.next();
		while (more) {
			more = bulk.addRow(rows, true);
		}
		bulk.flushBatch();
		bulk.complete(false);
		db.endUpdate(true);
	}

	private static String read(CacheServer db) throws Exception {
		ResultSet rs = db.executeQuery("SELECT * FROM " + db.quoteIdentifier("Acc") + " ORDER BY 1", 0, null, 3);
		StringBuilder sb = new StringBuilder();
		while (rs.next()) {
			sb.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
		}
		return sb.toString();
	}
}
