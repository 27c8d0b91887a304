package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lock manager's file lock and value store, a deferred call, and a record of int fields.
 */
class LocksAndRecordsTest {
	@TempDir
	File dir;

	@Test
	void fileLockManagerKeepsValuesForTheNextOne() throws Exception {
		LockManager first = LockManager.openInDirectory("auth", dir.getPath());
		first.lock();
		AuthContext value = new AuthContext();
		value.put("token", "abc");
		value.put("expires", "60");
		first.setValue("user1", value);
		first.unlock();
		first.close();
		assertTrue(new File(dir, "auth.lock").exists());

		LockManager second = LockManager.openInDirectory("auth", dir.getPath());
		second.lock();
		assertEquals("abc", second.getValue("user1").get("token"));
		assertEquals("60", second.getValue("user1").get("expires"));
		assertNull(second.getValue("user2"));
		second.close();

		assertThrows(ServiceException.class, () -> LockManager.openInDirectory("auth", new File(dir, "missing").getPath()));
	}

	@Test
	void deferredCallRunsOnceUnderTheLock() {
		List<String> calls = new ArrayList<String>();
		Connection conn = new Connection() {
			void fetch(CryptoException cex) { calls.add("fetch"); }
			void callNamed(String name, CryptoException cex) { calls.add("named " + name); }
			void scan(CryptoException cex) { }
			void callWithArgs(CryptoException cex, Object request, Object listener) { }
			void bulkLoad(byte[] data, String name1, String name2, String name3, boolean[] raw) { }
			void executeUpdate(String sql) { calls.add(sql); }
			void release(CryptoException cex) { }
		};
		PendingCall call = new PendingCall(conn);
		call.deferFetch(null);
		call.deferNamed("open", null);
		assertFalse(call.isIdle());
		call.execute();
		call.execute();
		call.deferUpdate("UPDATE t");
		call.execute();
		assertEquals(List.of("named open", "UPDATE t"), calls);
		assertTrue(call.isIdle());
	}

	@Test
	void intFieldsRecordDecodesBack() {
		IntFieldsMessage m = new IntFieldsMessage();
		m.setKind(3);
		m.setPosition(300);
		m.setMark(0);
		m.setFlagged();
		IntFieldsMessage read = new IntFieldsMessage();
		read.decode(m.encode());
		assertEquals(3, read.getKind());
		assertEquals(300, read.getPosition());
		assertEquals(0, read.getMark());
		assertEquals(-1, read.getVersion());
		assertEquals(-1, read.getLimit());
		assertTrue(read.isFlagged());
	}
}
