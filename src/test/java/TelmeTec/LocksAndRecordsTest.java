package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
		assertEquals("abc", first.getValue("user1").get("token"));
		// another process waits for the lock while the holder reads and writes the values
		Process other = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				getClass().getName(), dir.getPath()).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
		assertEquals("waiting", out.readLine());
		assertFalse(other.waitFor(1, TimeUnit.SECONDS));
		first.unlock();
		first.close();
		assertEquals("locked", out.readLine());
		assertTrue(other.waitFor(20, TimeUnit.SECONDS));
		assertTrue(new File(dir, "auth.lock").exists());

		LockManager second = LockManager.openInDirectory("auth", dir.getPath());
		second.lock();
		assertEquals("abc", second.getValue("user1").get("token"));
		assertEquals("60", second.getValue("user1").get("expires"));
		assertNull(second.getValue("user2"));
		second.close();

		assertThrows(ServiceException.class, () -> LockManager.openInDirectory("auth", new File(dir, "missing").getPath()));
	}

	/** The second process: says it is waiting, takes the lock on the folder's auth.lock and says so. */
	public static void main(String[] args) throws Exception {
		System.out.println("waiting");
		LockManager.openInDirectory("auth", args[0]).lock();
		System.out.println("locked");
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
		m.setSize(7);
		m.setFlagged();
		IntFieldsMessage read = new IntFieldsMessage();
		read.decode(m.encode());
		assertEquals(7, m.getSize());
		assertEquals(7, read.getSize());
		assertEquals(3, read.getKind());
		assertEquals(300, read.getPosition());
		assertEquals(0, read.getMark());
		assertEquals(-1, read.getVersion());
		assertEquals(-1, read.getLimit());
		assertTrue(read.isFlagged());
	}
}
