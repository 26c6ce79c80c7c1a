/*
 * Callable that holds the given lock for the entire callWithLock call.
 */
package de.sytavia.sst.shared.runtime;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;

public abstract class WithLock<T> implements Callable<T> {

  protected WithLock(Lock lock) {
    this.lock = lock;
  }

  private final Lock lock;

  protected abstract T callWithLock() throws Exception;

  @Override
  public T call() throws Exception {
    // Locking before try means unlock runs only once the lock is held.
    lock.lock();
    try {
      return callWithLock();
    } finally {
      RuntimeUtils.unlockQuietly(lock);
    }
  }
}
