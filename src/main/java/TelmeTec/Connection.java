package TelmeTec;

/**
 * What a PendingCall defers its call to: a connection with the lock its users share and the
 * calls that can wait for it.
 */
abstract class Connection {

	final Object mLock = new Object();

	abstract void fetch(CryptoException cex);

	abstract void callNamed(String name, CryptoException cex);

	abstract void scan(CryptoException cex);

	abstract void callWithArgs(CryptoException cex, Object request, Object listener);

	abstract void bulkLoad(byte[] data, String name1, String name2, String name3, boolean[] raw);

	abstract void executeUpdate(String sql);

	abstract void release(CryptoException cex);
}
