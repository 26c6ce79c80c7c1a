/*
 * Holds a Lock acquired on construction and releases it on close, so it fits try-with-resources.
 */
package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.lang.AutoCloseableReference;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class AutoCloseableLock extends AutoCloseableReference<Lock, RuntimeException> {
	public AutoCloseableLock(Lock lock) {
		this(lock,true);
	}
	private AutoCloseableLock(Lock lock, boolean doLock) {
		super(lock);
		if(doLock) {
			lock();
		}
	}
	private void lock() {
		boolean success=false;
		try {
			get().lock();
			success=true;
		}finally {
			// If acquiring fails, the reference is cleared so close will not unlock a lock never
			// held.
			if(!success) {
				set(null);
			}
		}
	}
	public void replace(Lock lock) {
		closeAndSet(lock);
		lock();
	}
	@Override
	public void close() {
		Lock lock=get();
		if(lock!=null) {
			// The reference is cleared even when unlock throws, so a second close does nothing.
			try {
				lock.unlock();
			}finally {
				set(null);
			}
		}
	}
	/**
	 * Returns null when the lock is busy; try-with-resources skips close for a null resource.
	 */
	public static AutoCloseableLock tryLock(Lock lock) {
		if(lock.tryLock()) {
			return new AutoCloseableLock(lock,false);
		}
		return null;
	}
	public static AutoCloseableLock tryLock(Lock lock, long time, TimeUnit timeUnit) throws InterruptedException {
		if(lock.tryLock(time, timeUnit)) {
			return new AutoCloseableLock(lock,false);
		}
		return null;
	}
}
