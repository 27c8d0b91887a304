package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SnppClient on its line-protocol base, against the SNPP stand-in.
 */
class SnppClientTest {
	static SnppStandIn server;

	/** what the listener is told */
	static class Events implements ClientListener {
		final List<String> data = new ArrayList<String>();
		final List<String> errors = new ArrayList<String>();

		@Override
		public void onData(String extensionObject, int statusCode, String statusDescription) {
			data.add(extensionObject + " " + statusCode + " " + statusDescription);
		}

		@Override
		public void onLog(int level, String description) {
		}

		@Override
		public void onError(int errorCode, String errorDescription) {
			errors.add(errorCode + " " + errorDescription);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		server = SnppStandIn.start(0, "5551234", "5550000");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static SnppClient client(Events events, int port) {
		SnppClient c = new SnppClient(events, "ops-pager");
		c.config("RemoteHost=127.0.0.1");
		c.config("RemotePort=" + port);
		return c;
	}

	@Test
	void sendsPagesAndReportsTheReplies() {
		Events events = new Events();
		SnppClient c = client(events, server.getPort());
		c.config("LoginId=ops");
		c.setPagerId("5551234");
		c.setMessage("Disk full\r\non db1");
		c.send();
		assertEquals(250, c.getResponseCode());
		assertEquals("250 Message Sent Successfully", c.getLastResponse());
		// a second page in the same session, as one MESS line
		c.config("SingleLineMessage=true");
		c.setPagerId("5550000");
		c.setMessage("Back up");
		c.send();
		c.disconnect();
		assertTrue(server.pages.containsAll(List.of("5551234: Disk full\non db1", "5550000: Back up")), server.pages.toString());
		assertEquals(List.of("ops-pager 220 SNPP stand-in ready", "ops-pager 250 LOGI accepted", "ops-pager 250 Pager ID Accepted"), events.data.subList(0, 3));
		assertEquals("ops-pager 221 OK, Goodbye", events.data.get(events.data.size() - 1));
	}

	@Test
	void refusedPagerIdReachesTheListener() {
		Events events = new Events();
		SnppClient c = client(events, server.getPort());
		c.setPagerId("999");
		c.setMessage("Hello");
		CryptoException e = assertThrows(CryptoException.class, c::send);
		assertEquals(321, e.getCode());
		assertEquals("SNPP protocol error. 550 Error, Invalid Pager ID 999.", e.getMessage());
		assertTrue(events.data.contains("ops-pager 550 Error, Invalid Pager ID 999"), events.data.toString());
		assertTrue(c.isIdle());
		c.disconnect();
		assertFalse(server.pages.stream().anyMatch(p -> p.startsWith("999")));
	}

	@Test
	void replyLinesAndCodes() throws Exception {
		// the SNPP port is the default
		assertEquals(444, new SnppClient(null, null).getRemotePort());
		Events events = new Events();
		SnppClient c = client(events, server.getPort());
		c.connect();
		// a 214 line is followed by more; the 250 ends the exchange
		c.sendPendingCommand("HELP");
		assertEquals("250 End of Help Information", c.getLastResponse());
		CryptoException e = assertThrows(CryptoException.class, () -> c.sendPendingCommand("XYZZ"));
		assertEquals("SNPP protocol error. 500 Command Not Implemented.", e.getMessage());
		c.disconnect();
		assertFalse(c.isConnected());

		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		SnppClient down = client(events, closed);
		assertEquals(322, assertThrows(CryptoException.class, down::connect).getCode());
		assertEquals(List.of("322 Error communicating with server."), events.errors);
	}
}
