package TelmeTec;

/**
 * Lock plus value store, backed either by memory or by a lock file.
 */
public class LockManager {
	private static final int TIMEOUT_MS = (60 * 1000);

	private int mode;

	private LockFile lockFile;
	private ValueStore store;

	private LockManager() {
	}

	/**
	 * Creates an in-memory LockManager.
	 * 
	 * @return A LockManager that will be backed by memory.
	 */
	public static LockManager create() {
		LockManager m = new LockManager();
		m.initLocal();

		return m;
	}

	/**
	 * Creates a file backed LockManager that opens the file in the temp
	 * directory.
	 * 
	 * @param path
	 *            The name of the lock file.
	 * @return A LockManager that will be backed by the file.
	 * @throws ServiceException
	 *             If the lock file is not valid.
	 */
	public static LockManager open(String path) throws ServiceException {
		LockManager m = new LockManager();
		m.initFile(path, null);

		return m;
	}

	/**
	 * Creates a file backed LockManager.
	 * 
	 * @param fileName
	 *            The simple file name.
	 * @param directory
	 *            The directory containing the file, or empty for the temp
	 *            directory.
	 * @return A LockManager that will be backed by the specified directory.
	 * @throws ServiceException
	 *             If the lock file is not valid.
	 */
	public static LockManager openInDirectory(String fileName,
			String directory) throws ServiceException {
		LockManager m = new LockManager();
		m.initFile(fileName, directory);

		return m;
	}

	/**
	 * Obtains ownership of the lock exclusively.
	 * 
	 * @throws ServiceException
	 *             If the lock could not be obtained.
	 */
	public void lock() throws ServiceException {
		// Waits up to 60 seconds.
		lockFile.acquire(TIMEOUT_MS);
	}

	/**
	 * Releases the lock.
	 * 
	 * @throws ServiceException
	 *             If an error occurs.
	 */
	public void unlock() throws ServiceException {
		lockFile.release();
	}

	/**
	 * Renews the exclusive ownership of the lock.
	 * 
	 * @throws ServiceException
	 *             If the renewal fails.
	 */
	public void renew() throws ServiceException {
		lockFile.renew(TIMEOUT_MS);
	}

	/**
	 * Closes this lock manager.
	 */
	public void close() throws ServiceException {
		lockFile.close();
	}

	/**
	 * Loads the value stored with the specified id.
	 * 
	 * @param id
	 *            The id of the value.
	 * @return The stored value.
	 * @throws ServiceException
	 *             If an error occurs.
	 */
	public AuthContext getValue(String id) throws ServiceException {
		AuthContext ctx;

		ctx = store.get(id);

		return ctx;
	}

	/**
	 * Stores the specified value with the id.
	 * 
	 * @param id
	 *            The id of the value.
	 * @param ctx
	 *            The value to persist with the id.
	 * @throws ServiceException
	 *             If an error occurs.
	 */
	public void setValue(String id, AuthContext ctx)
			throws ServiceException {
		store.set(id, ctx);
	}

	private void initLocal() {
		this.mode = 0;
		this.lockFile = new LockFile();
		this.store = new MemoryValueStore();
	}

	private void initFile(String file, String directory)
			throws ServiceException {
		this.mode = 1;

		if (StringUtil.isEmpty(directory))
			directory = defaultTempDir();
		// A name without a dot gets ".lock", so "auth" becomes "auth.lock".
		if (!file.contains("."))
			file += ".lock";
		if (!StringUtil.isEmpty(directory))
			file = StringUtil.combinePath(directory, file);
		this.lockFile = new LockFile(1, file);

		// An invalid lock file fails here, before the file store is created.
		ServiceException ex = lockFile.validate();
		if (ex != null)
			throw ex;
		this.store = new FileValueStore(lockFile.getFile());
	}

	private static String defaultTempDir() {
		return System.getProperty("java.io.tmpdir");
	}
}
