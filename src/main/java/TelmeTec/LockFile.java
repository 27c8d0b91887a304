package TelmeTec;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock of a LockManager: made empty, a lock within this process; made with mode 1 and a
 * path, an exclusive lock on that file, which other processes see too.
 */
class LockFile {

	private final ReentrantLock local = new ReentrantLock();
	private final String file;
	private FileChannel channel;
	private FileLock lock;

	LockFile() {
		file = null;
	}

	LockFile(int mode, String file) {
		this.file = file;
	}

	/** The lock file, whose values a FileValueStore keeps through its channel. */
	LockFile getFile() {
		return this;
	}

	/** The channel open on the file until close: closing any other stream on the file would drop the lock. */
	FileChannel channel() throws IOException {
		if (channel == null) {
			channel = FileChannel.open(new File(file).toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
		}
		return channel;
	}

	/** An error when the file can be neither made nor written, else null. */
	ServiceException validate() {
		File f = new File(file);
		try {
			if (f.isDirectory() || (!f.exists() && !f.createNewFile()) || !f.canWrite()) {
				return new ServiceException("LockFile", "The lock file {0} is not valid.", file);
			}
		} catch (IOException e) {
			return new ServiceException("LockFile", "The lock file {0} is not valid: {1}", file, e.getMessage());
		}
		return null;
	}

	/** Waits up to timeout milliseconds for the lock. */
	void acquire(int timeout) throws ServiceException {
		long end = System.currentTimeMillis() + timeout;
		try {
			if (!local.tryLock(timeout, TimeUnit.MILLISECONDS)) {
				throw new ServiceException("LockFile", "The lock could not be obtained.");
			}
			while (file != null && lock == null) {
				try {
					lock = channel().tryLock();
				} catch (OverlappingFileLockException e) {
					lock = null;
				}
				if (lock == null) {
					if (System.currentTimeMillis() >= end) {
						local.unlock();
						throw new ServiceException("LockFile", "The lock could not be obtained.");
					}
					Thread.sleep(50);
				}
			}
		} catch (IOException | InterruptedException e) {
			if (local.isHeldByCurrentThread()) {
				local.unlock();
			}
			throw new ServiceException("LockFile", e.getMessage());
		}
	}

	void release() throws ServiceException {
		try {
			if (lock != null) {
				lock.release();
				lock = null;
			}
		} catch (IOException e) {
			throw new ServiceException("LockFile", e.getMessage());
		} finally {
			if (local.isHeldByCurrentThread()) {
				local.unlock();
			}
		}
	}

	/** Keeps the lock, taking it again if it was lost. */
	void renew(int timeout) throws ServiceException {
		if (!local.isHeldByCurrentThread() || (file != null && (lock == null || !lock.isValid()))) {
			lock = null;
			if (local.isHeldByCurrentThread()) {
				local.unlock();
			}
			acquire(timeout);
		}
	}

	void close() throws ServiceException {
		release();
		try {
			if (channel != null) {
				channel.close();
				channel = null;
			}
		} catch (IOException e) {
			throw new ServiceException("LockFile", e.getMessage());
		}
	}
}
