package TelmeTec;

import java.util.Vector;

/**
 * A database the MySQL server offers: its name, the connection string of the data source behind
 * it, and the users it is granted to.
 */
public class Database2 {
	private String name;
	private String connectionString;
	private Vector<String> hosts = new Vector<String>();

	public Database2(String name, String connectionString) {
		this.name = name;
		this.connectionString = connectionString;
	}

	public String getName() {
		return name;
	}

	public String getDatabaseName() {
		return name;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void addHost(String host) {
		if (!allowsHost(host)) {
			hosts.add(host);
		}
	}

	public boolean allowsHost(String host) {
		for (String h : hosts) {
			if (h.equalsIgnoreCase(host)) {
				return true;
			}
		}

		return false;
	}
}
