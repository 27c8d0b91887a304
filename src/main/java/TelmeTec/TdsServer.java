package TelmeTec;

import java.net.Socket;

/**
 * The TDS (SQL Server protocol) remoting server: the MySQL server's databases, users, grants and
 * settings, serving each client through a TdsSession.
 */
public class TdsServer extends MySqlServer {
	public TdsServer(Object listener) {
		super(listener);
	}

	@Override
	public String getServerType() {
		return ProtocolFactory.TDS_PROTOCOL;
	}

	/**
	 * Verifies the license: as for the MySQL remoting, only the keys PRO, ENT, SRRF and 1SRV pass.
	 */
	@Override
	public void checkLicense(String productKey, String packer) throws Exception {
		if (!"PRO".equals(productKey) && !"ENT".equals(productKey) && !"SRRF".equals(productKey) && !"1SRV".equals(productKey)) {
			throw new ServiceException("checkLicense", Messages3.translate("The TDS Remoting feature is only available with the Professional or Enterprise server license of the {0}."), packer);
		}
	}

	@Override
	protected BaseSession createSession(Socket socket, String ipAddress) {
		return new TdsSession(this, socket, ipAddress);
	}
}
