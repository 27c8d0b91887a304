package TelmeTec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for an SNPP (Simple Network Paging Protocol, RFC 1861) pager server, which SnppClient
 * talks to and which cannot be had here. It speaks the line protocol on 127.0.0.1: a 220 greeting;
 * LOGI, CALL, PAGE (refused with 550 for a pager id it does not know), MESS, DATA (354, then the
 * lines up to a single "."), SEND (records one page per accepted pager id), RESE, HELP (214 lines),
 * QUIT (221); 503 for a command out of order and 500 for an unknown one.
 * Start: java -cp <test classes and classes> TelmeTec.SnppStandIn [port] [pager id ...]
 */
public class SnppStandIn {
	private final ServerSocket server;
	private final List<String> pagers;
	/** the pages received, as "pager id: message" */
	public final List<String> pages = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		SnppStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 4447, args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] { "5551234" });
		System.out.println("SNPP stand-in at 127.0.0.1:" + s.getPort() + ", pagers " + s.pagers);
	}

	/** starts the server on 127.0.0.1 (port 0: a free port) for the given pager ids */
	public static SnppStandIn start(int port, String... pagerIds) throws Exception {
		SnppStandIn s = new SnppStandIn(new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1")), Arrays.asList(pagerIds));
		Thread t = new Thread(s::accept, "snpp-stand-in");
		t.setDaemon(false);
		t.start();
		return s;
	}

	private SnppStandIn(ServerSocket server, List<String> pagers) {
		this.server = server;
		this.pagers = pagers;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws Exception {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket c = server.accept();
				new Thread(() -> session(c)).start();
			}
			catch (Exception e) {
				return;
			}
		}
	}

	private void session(Socket c) {
		try (Socket socket = c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			reply(out, "220 SNPP stand-in ready");
			List<String> to = new ArrayList<String>();
			String message = null;
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = (line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line).toUpperCase();
				String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
				switch (cmd) {
				case "LOGI":
				case "CALL":
					reply(out, arg.isEmpty() ? "550 Error, " + cmd + " needs an argument" : "250 " + cmd + " accepted");
					break;
				case "PAGE":
					if (pagers.contains(arg)) {
						to.add(arg);
						reply(out, "250 Pager ID Accepted");
					}
					else
						reply(out, "550 Error, Invalid Pager ID " + arg);
					break;
				case "MESS":
					message = arg;
					reply(out, "250 Message OK");
					break;
				case "DATA":
					reply(out, "354 Begin Input; End with <CRLF>'.'<CRLF>");
					StringBuilder text = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals("."))
						text.append(text.length() > 0 ? "\n" : "").append(line.startsWith("..") ? line.substring(1) : line);
					message = text.toString();
					reply(out, "250 Message OK");
					break;
				case "SEND":
					if (to.isEmpty() || message == null) {
						reply(out, "503 Error, Pager ID or Message Incomplete");
						break;
					}
					for (String p : to) {
						pages.add(p + ": " + message);
						System.out.println("page for " + p + ": " + message);
					}
					reply(out, "250 Message Sent Successfully");
					to.clear();
					message = null;
					break;
				case "RESE":
					to.clear();
					message = null;
					reply(out, "250 RESET OK");
					break;
				case "HELP":
					reply(out, "214 Commands: LOGI CALL PAGE MESS DATA SEND RESE HELP QUIT");
					reply(out, "250 End of Help Information");
					break;
				case "QUIT":
					reply(out, "221 OK, Goodbye");
					return;
				default:
					reply(out, "500 Command Not Implemented");
				}
			}
		}
		catch (Exception e) {
		}
	}

	private static void reply(Writer out, String line) throws Exception {
		out.write(line + "\r\n");
		out.flush();
	}
}
