/*
 * Runs work on a fixed pool of threadCount threads with no waiting queue, and names each thread
 * after the concrete subclass plus a running index.
 */
package de.sytavia.sst.shared.runtime;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public abstract class WavelikeExecutor extends AbstractWavelikeExecutor implements ThreadFactory {

  public WavelikeExecutor(int threadCount) {
    super(threadCount);
    // SynchronousQueue stores nothing and AbortPolicy rejects, so a submission while all threads
    // are busy throws RejectedExecutionException.
    executorService = new ThreadPoolExecutor(threadCount,
                                        threadCount,
                                        0L,
                                        TimeUnit.MILLISECONDS,
                                        new SynchronousQueue<>(),
                                        this,
                                        new ThreadPoolExecutor.AbortPolicy());
  }

  private int threadIndex;

  @Override
  public Thread newThread(Runnable runnable) {
    int index;
    // Locking keeps indices unique under concurrent thread creation, e.g. Foo_thread_0, then
    // Foo_thread_1.
    synchronized (this) {
      index = threadIndex++;
    }

    String name = this.getClass().getSimpleName();
    // Anonymous subclasses have an empty simple name.
    if (StringUtils.isEmpty(name)) {
      name = WavelikeExecutor.class.getSimpleName();
    }

    return new Thread(runnable, name  + "_thread_" + index);
  }

  public void close() {
    executorService.shutdownNow();
  }


}
