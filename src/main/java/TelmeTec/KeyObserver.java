package TelmeTec;

/**
 * Receives what a PgpKey finds or needs while it works: a passphrase request (the observer puts
 * the passphrase in passwd[0]), and each subkey and signature it lists.
 */
public interface KeyObserver {
	void notifyPassphrase(String keyName, String fingerprint, String[] passwd);

	void notifySubkeyFound(String keyId, String fingerprint, String publicKeyAlgorithm, int keyLength,
			int keyFlags, String keyFlagsStr, String creationTime, String expirationTime, boolean isRevoked);

	void notifySignatureFound(String userid, String issuerKeyId, String issuerName, String algorithm,
			String hashAlgo, String creationTime, int sigClass, int valid);
}
