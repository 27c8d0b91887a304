package TelmeTec;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server's TLS certificate: a key store file (type 0 PKCS12, otherwise JKS), its password and
 * the alias of the key entry, or an empty alias for the store's first key.
 */
public class ServerConnection {
	private int storeType;
	private String store;
	private String password;
	private String subject;
	private SSLContext context;

	public ServerConnection(int storeType, String store, String password, String subject) {
		this.storeType = storeType;
		this.store = store;
		this.password = password;
		this.subject = subject;
	}

	public synchronized SSLContext getContext() throws Exception {
		if (context == null) {
			char[] pwd = (password == null) ? new char[0] : password.toCharArray();
			KeyStore ks = KeyStore.getInstance(storeType == 0 ? "PKCS12" : "JKS");

			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, pwd);
			}

			if (!StringUtil.isEmpty(subject)) {
				// only the named entry is kept, so the server presents that certificate
				for (String alias : java.util.Collections.list(ks.aliases())) {
					if (!alias.equalsIgnoreCase(subject)) {
						ks.deleteEntry(alias);
					}
				}
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pwd);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			context = ctx;
		}

		return context;
	}
}
