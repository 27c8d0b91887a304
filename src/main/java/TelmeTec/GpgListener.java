package TelmeTec;

/**
 * Events of a GpgKeyringHandler. onPassphrase asks for a key's passphrase: the listener puts it
 * in passphrases[0].
 */
public interface GpgListener {
	void onError(int errorCode, String errorMessage);

	void onKeyFound(String userId, String keyId, String fingerprint, boolean isSecretKey,
			String publicKeyAlgorithm, int keyLength);

	void onLog(String text);

	void onPassphrase(String keyName, String keyId, String[] passphrases);

	void onSignatureFound(String userId, String issuerKeyId, String issuerUserId, String publicKeyAlgorithm,
			String hashAlgorithm, String creationTime, int signatureClass, int valid);

	void onSubkeyFound(String keyId, String fingerprint, String publicKeyAlgorithm, int keyLength, int keyFlags,
			String keyFlagsStr, String creationTime, String expirationTime, boolean isRevoked);
}
