package TelmeTec;

/**
 * Lock helpers: release wakes every thread waiting on the lock object.
 */
class LockUtil {

	static void release(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
