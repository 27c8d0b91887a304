package TelmeTec;

/**
 * Base of the OpenPGP components: the keys call back into it to log, to find other keys and (as
 * a KeyObserver) for passphrases and listings. Config requests reach handleOption; names it does
 * not know go on to the CipherSettings ones.
 */
public abstract class GpgBaseHandler extends CipherSettings implements KeyObserver {

	protected GpgBaseHandler(Object syncObject) {
		super(syncObject);
	}

	@Override
	protected String handleProperty(ConfigOption option) throws CertException {
		return handleOption(option);
	}

	protected String handleOption(ConfigOption option) throws CertException {
		return super.handleProperty(option);
	}

	public abstract PgpKey findKey(String keyId);

	public abstract void changeCurrentKey(String keyId);

	public abstract void logInfo(String text);

	public abstract void logDebug(String text);

	public abstract void logKey(PgpKey key, boolean includeSubkeys, boolean includeSignatures);

	public abstract void notifyError(int errorCode, String errorMessage);
}
