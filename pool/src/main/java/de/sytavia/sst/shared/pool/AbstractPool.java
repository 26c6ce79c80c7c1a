package de.sytavia.sst.shared.pool;

import de.sytavia.sst.shared.lang.ArrayUtils;
import de.sytavia.sst.shared.lang.Consumer1;
import de.sytavia.sst.shared.lang.LangBaseUtils;
import de.sytavia.sst.shared.runtime.AbstractWaitWithTimeout;
import de.sytavia.sst.shared.runtime.LimitedConcurrencyExecutorService;
import de.sytavia.sst.shared.runtime.WaitWithTimeout;
import de.sytavia.sst.shared.runtime.WaitWithTimeoutWrapper;
import de.sytavia.sst.shared.text.DurationFormatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPool<E extends AbstractPooledElement> implements AutoCloseable, PoolRuntimeInfo {

	  private static final Log log = LogFactory.getLog(AbstractPool.class);
	  static final String UNNAMED = "<unnamed>";
	  protected final PoolConfiguration<E> configuration;
	  private final ExecutorService elementCreator;
	  private final ExecutorService elementDestructor;
	  private final Future cleanup;
		protected boolean closed;

		int crntWait;
	  int maxWait;
		int maxUsed;
		int maxSize;
		int cleanups;
		long countOfGet;
		long nrOfWait;
		long sumUsage;
		private long sumSize;

		private int scheduledTasks;
	  private boolean elementCreationAllowed = true;


		protected AbstractPool(String name, IElementFactory elementFactory, Object[] creationParameters, int lowSizeLimit, int usageLimit, long timeout, boolean autoDestroy) {
			this(new PoolConfiguration<E>(name, elementFactory, creationParameters, lowSizeLimit, -1, usageLimit, timeout, autoDestroy));
		}

	  protected AbstractPool(PoolConfiguration<E> configuration) {
	    this.configuration = configuration;
	    crntWait = 0;
	    maxWait = 0;
	    maxUsed=0;
	    maxSize = 0;
	    cleanups = 0;
	    countOfGet = 0;
	    nrOfWait = 0;
	    sumUsage = 0;
	    sumSize = 0;

	    // With a limit, creation and destruction each get their own wrapper, so each side may run
	    // up to n tasks at once. Without a limit, both use the configured executor directly.
	    int n = configuration.getMaxConcurrency();
	    if (n <= 0) {
	      elementCreator = configuration.getExecutorService();
	      elementDestructor = configuration.getExecutorService();
	    } else {
	      elementCreator = new LimitedConcurrencyExecutorService(configuration.getExecutorService(), n);
	      elementDestructor = new LimitedConcurrencyExecutorService(configuration.getExecutorService(), n);
	    }

	    long timeout = getTimeout();
	    if (timeout > 0) {
	      // Both the first delay and the interval equal the timeout in milliseconds. A timeout of
	      // zero or less disables the cleanup task.
	      cleanup = configuration.getExecutorService().scheduleAtFixedRate(() -> {
	      	// The counter is raised under the lock and only while the pool is open. trackedTask
	      	// lowers it again when the run ends, so waitForScheduledTasks also waits for a cleanup
	      	// that is running.
	      	synchronized (this){
	      		if (isClosed()) {
		          return;
		        }
		        scheduledTasks++;
	        }
	        trackedTask(() -> {
	          try {
	            cleanup();
	          } catch (Throwable e) {
	            handleUncaughtException(e);
	          }
	        }, () -> "Cleanup-task of pool \"" + this + "\"").run();
	      }, timeout, timeout, TimeUnit.MILLISECONDS);

	    } else {
	      cleanup = null;
	    }
	  }

	  // called within run(): lock acquired
	  boolean tryPreInstantiate(Entry entry, List<Runnable> nonSynchronizedActions) {
	  	boolean debug = log.isDebugEnabled();
	    long t = System.currentTimeMillis() - entry.lastUsedTimestamp;
	    // A maximum age of zero or less disables pre-instantiation. Otherwise only entries used
	    // within that age get one.
	    if(configuration.getMaxPreInstantiationAge() <= 0) {
	      if(debug) {
	        log.debug("pre-instantiation disabled per configuration, skipping ...");
	      }
	      return false;
	    }
	    if(t > configuration.getMaxPreInstantiationAge()) {
	      if(debug) {
	        log.debug(DurationFormatUtils.autoFormatDuration(t) + " elapsed since the entry \"" + entry + "\" has been used; this exceeds the configured limit of " + DurationFormatUtils.autoFormatDuration(configuration.getMaxPreInstantiationAge()) + " for the pre-instantiation: skipping ...");
	      }
	      return false;
	    }
	    if(debug) {
	      log.debug(DurationFormatUtils.autoFormatDuration(t) + " elapsed since the entry \"" + entry + "\" has been used => pre-instantiation allowed (limit: " + DurationFormatUtils.autoFormatDuration(configuration.getMaxPreInstantiationAge()) + ")");
	    }
	    entry.preInstantiatingScheduledAt = System.currentTimeMillis();
	    // The timestamp is set under the lock, so the entry counts as pre-instantiating at once
	    // and is not scheduled twice. The creation itself is submitted outside the lock.
	    nonSynchronizedActions.add(() -> submitElementCreation(new PreInstantiateElement(entry), () -> "PreInstantiate \"" + entry + "\""));
	    return true;
	  }


	  private void cleanup() {
	    boolean debug = log.isDebugEnabled();
	    // Everything in this block runs under the pool lock. Removals, pre-instantiations and a
	    // possible destruction are queued in nonSynchronizedActions instead of being run here. The
	    // result is the number of elements auto-fill still has to create.
	    int n = run(nonSynchronizedActions -> {
	      if(isClosed()) {
	        return 0;
	      }
	      boolean removed = false;
	      int missingAutoFillElements = 0;

	      try {
	        int elementSum = 0;
	        int unusedCount = 0;
	        // This first pass only counts, so no action list is passed. An entry with a pending or
	        // finished pre-instantiation never counts as unused.
	        Iterator<? extends Entry> i = getEntries(null).iterator();
	        while(i.hasNext()) {
	          Entry e = i.next();
	          elementSum++;
	          if(e.usage == 0 && !e.isPreInstantiating()) {
	            unusedCount++;
	          }
	        }

	        int k = Math.max(configuration.getLowSizeLimit(), 0);

	        // Example: with lowSizeLimit 3, 5 entries and 4 of them unused, only the 2 entries
	        // above the core size may be removed.
	        if(!configuration.isRemoveCoreElements()) {
	          // only the entries on the top of the core-size may be removed
	          int excess = elementSum - k;
	          if (excess>0){
	            if(debug) {
	              log.debug(excess + " entries on the top of the core-entries, " + unusedCount + " unused (total)");
	            }
	            unusedCount = Math.min(excess, unusedCount);
	            if(debug) {
	              log.debug(unusedCount + " entries can be removed");
	            }
	          } else {
	            if(debug) {
	              log.debug("the current pool-size " + elementSum + " is less than the core-size; no entry will be removed");
	            }
	            unusedCount = 0;
	          }
	        }

	        if (configuration.isAutoFill()){
	          // Example: with lowSizeLimit 3, 5 entries and 4 removable, 1 entry remains, so 2
	          // elements are missing. Entries kept through pre-instantiation lower this count in
	          // the second pass.
	          int cur = elementSum - unusedCount;

	          // may be negative
	          missingAutoFillElements = k - cur;
	          if (missingAutoFillElements < 0) {
	            missingAutoFillElements = 0;
	          }
	        }

	        Iterator<? extends Entry> i2 = getEntries(nonSynchronizedActions).iterator();
	        while(i2.hasNext()) {
	          Entry e = i2.next();
	          // unusedCount is the removal budget, and the post-decrement spends one unit per
	          // unused entry. Unused entries beyond the budget, and used entries, are only offered
	          // a pre-instantiation.
	          if(e.isPreInstantiating()) {
	            // preInstantiation scheduled immediately before: do not remove / schedule anything now
	            if(debug) {
	              log.debug("pre-instantiation for \"" + e + "\" already in progress, skipping ... ");
	            }
	          } else if(e.usage == 0 && unusedCount-- > 0) {
	            // An unused entry that can be pre-instantiated is kept rather than removed. It
	            // still counts toward the pool size, so auto-fill needs one element fewer.
	            if(tryPreInstantiate(e, nonSynchronizedActions)) {
	              if (missingAutoFillElements > 0){
	                missingAutoFillElements--;
	              }
	            } else {
	              if(debug) {
	                log.debug("scheduling \"" + e + "\" for removal");
	              }
	              i2.remove();
	              removed = true;
	            }
	          } else {
	            tryPreInstantiate(e, nonSynchronizedActions);
	          }
	        }

	      } finally {
	        // update() runs only when the entry set changed, including when a pass above threw
	        // after a removal.
	        if(removed) {
	          update();
	        }
	        // The pool destroys itself only when it is empty and no minimum size is configured.
	        // closed is set under the lock, so later cleanup runs return at once. doClose is
	        // called directly because close(long) returns immediately on a closed pool.
	        if(getCurrentSize() == 0 && configuration.getLowSizeLimit() <= 0 && configuration.isAutoDestroy()) {
	          if(debug) {
	            log.debug("no more elements and autoDestroy set: scheduling the destruction of \"" + this + "\" ...");
	          }
	          closed = true;
	          nonSynchronizedActions.add(() -> {
	            if(debug) {
	              log.debug("Destroying \"" + this + "\" ...");
	            }
	            try {
	              doClose(WaitWithTimeout.noTimeout());
	            } catch(Throwable e) {
	              handleUncaughtException(e);
	            }
	          });
	        }
	      }
	      cleanups++;
	      sumSize += getCurrentSize();
	      return missingAutoFillElements;
	    });
	    // fillEntry() may return null to suppress creation. Otherwise the same Runnable is
	    // submitted once per missing element.
	    if(!isClosed() && n > 0 && configuration.isAutoFill()) {
	      Runnable r = fillEntry();
	      if(r != null) {
	        for(; n > 0; n--) {
	          submitElementCreation(r, () -> "AutoFill after cleanup");
	        }
	      }
	    }
	  }

	  public PoolConfiguration<E> getConfiguration() {
	    return configuration;
	  }

	  protected E newElement(long timeout) throws Exception {
	    return newElement(ArrayUtils.add(configuration.getCreationParameters(), timeout));
	  }


	  protected E newElement(Entry entry, long timeout) throws Exception {
	    return newElement(timeout);
	  }

	  protected E newElement(Object[] creationParameters) throws Exception {
	    E element = configuration.getElementFactory().createPooledElement(creationParameters);
	    if(log.isDebugEnabled()) {
	      if(element == null) {
	        log.debug("the factory returned no element");
	      } else {
	        log.debug("element \"" + element + "\" created");
	      }
	    }
	    return element;
	  }

	  protected void closeSynchronously(E element) throws Exception {
	  	callSynchronouslyWithConcurrencyLimit(elementDestructor, () -> {
	  	  closeQuietly(element);
	  	  return null;
	    });
	  }

	  protected E newElementSynchronously(Callable<E> newElementCall) throws Exception {
	    return callSynchronouslyWithConcurrencyLimit(elementCreator, newElementCall);
	  }

	  /**
	   * Only a LimitedConcurrencyExecutorService routes the call through its limit. With any other
	   * executor there is no limit, and the action runs in the calling thread.
	   */
	  private <T> T callSynchronouslyWithConcurrencyLimit(ExecutorService executorService, Callable<T> action) throws Exception {
	    if(executorService instanceof LimitedConcurrencyExecutorService) {
	      return ((LimitedConcurrencyExecutorService)executorService).call(action);
	    } else {
	      return action.call();
	    }
	  }

	  /**
	   * Every raise of scheduledTasks, in submit or in the cleanup task, must be matched by
	   * exactly one run of the wrapper returned here. The finally block lowers the counter and
	   * wakes waitForScheduledTasks even when the task throws.
	   */
	  Runnable trackedTask(Runnable task, Supplier<String> nameSupplier) {
	    return () -> {
	      if (log.isDebugEnabled()) {
	        log.debug("--------------------------------------------- " + nameSupplier.get() + " started " +
	                "---------------------------------------------");
        }
        try {
	        task.run();
        } finally {
    	    synchronized(this) {
	          scheduledTasks--;
	          notifyAll();
	        }
	        if(log.isDebugEnabled()) {
	          log.debug("--------------------------------------------- " + nameSupplier.get() + " ended " +
				              "---------------------------------------------");
	        }
        }
      };
    }

	  protected void submit(ExecutorService service, Runnable task, Supplier<String> nameSupplier) {
	  	// The counter is raised before the task is handed over, so a waiter cannot see zero
	  	// between submission and start.
	  	synchronized (this) {
		    scheduledTasks++;
	  	}
	    if(log.isDebugEnabled()) {
	      log.debug("\"" + nameSupplier.get() + "\" scheduled for execution");
	    }
	    if (service instanceof ThreadPoolExecutor) {
	      ((ThreadPoolExecutor) service).prestartCoreThread();
      }
	    service.submit(trackedTask(task, nameSupplier));
	  }

	  protected void submitElementCreation(Runnable task, Supplier<String> nameSupplier) {
	    submit(elementCreator,  task, nameSupplier);
	  }

	  protected void scheduleClose(E e) {
	    submit(elementDestructor,  () -> closeQuietly(e), () -> "Close \"" + e + "\"");
	  }

	  /**
	   * An exception thrown by the handler itself is only logged, so it never escapes a background
	   * task.
	   */
	  void handleUncaughtException(Throwable e) {
			try {
        configuration.getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
      } catch(Throwable e1) {
				log.warn("the uncaught-exception-handler thrown an exception: " + e1.toString(), e1);
      }
    }

	  private void closeQuietly(AbstractPooledElement element) {
	  	if (element != null) {
		    boolean debug = log.isDebugEnabled();
		    // The description is taken before trulyClose, so the log names the element as it was
		    // before closing.
		    String description = null;
		    if(debug) {
		      description = element.toString();
        }
        try {
		      element.trulyClose();
          if(debug) {
            log.debug("element \"" + description + "\" destroyed");
          }
		    } catch(Throwable e) {
			    handleUncaughtException(e);
        }
      }
    }

	  /**
	   * Called under the pool lock, so only the submission is queued here. The wrapper forwards
	   * toString, so the task name in the log shows the element.
	   */
	  private void scheduleClose(AbstractPooledElement element, Collection<Runnable> nonSynchronizedActions) {
	    if (element != null) {
	 	    nonSynchronizedActions.add(()-> scheduleClose(new AutoCloseable() {
		      @Override
		      public void close() throws Exception {
			      closeQuietly(element);
				  }
					// string for the logs
					public String toString(){
	 	  	      return element.toString();
					}
	 	    }));
      }
    }

	  protected void scheduleClose(AutoCloseable closeable) {
	  	if (closeable != null) {
		    submit(elementDestructor, () -> {
		      try {
		        closeable.close();
		      } catch(Throwable t) {
	          handleUncaughtException(t);
		      }
		    }, () -> "Close \"" + closeable + "\"");
      }
    }

	  /**
	   * template shortcut method for releasing the specified actually in use element.
	   * The expected actual implementation is to register a Entry, referencing the passed Element.
	   * @param e the actually in use element
	   */
	  protected void release(E e) {
	    throw new UnsupportedOperationException("release(Entry) not implemented");
	  }

	  /**
	   * shortcut method for releasing the specified pooled element's entry.
	   * Default implementation just calls release(E), sub classes must override at least one of both!
	   * <BR>This method shall be used instead of release(E) as soon as the element-entry of the pool is needed in addition
	   * to the element itself.
	   * @param e the actual Entry
	   */
	  protected void release(Entry e) {
	    release(e.element);
	  }

	  @Override
	  public void close() {
	    close(0);
	  }


	  /**
	   * Returns true only when doWait returned true, which removeAllElements treats as an expired
	   * timeout. Returns false when no task is left or the wait was interrupted. A false result
	   * from doWait leads to a re-check of the counter.
	   */
	  private synchronized boolean waitForScheduledTasks(WaitWithTimeout<RuntimeException> wait) {
			boolean debug = log.isDebugEnabled();
			while(scheduledTasks > 0) {
				if (debug) {
					log.debug("there are still " + scheduledTasks + " scheduled tasks, waiting for their termination ...");
        }
        try {
	        if(!wait.doWait(this)){
	        	continue;
          }
          return true;
        } catch(InterruptedException ignored) {
	        if(debug) {
						log.debug("thread interrupted while waiting for " + scheduledTasks + " scheduled tasks to end");
          }
          return false;
        }
      }
			return false;
    }

	  /**
	   * closes the pool within the given timeout.
	   * All elements still handled by the pool are removed and the creation of new elements is prevented.
	   * Scheduled background tasks are waited for before removing the elements.
	   * @param timeout the timeout in milliseconds
	   * @return true if the pool was already closed or all elements could be removed within the timeout
	   */
	  public boolean close(long timeout) {
		  WaitWithTimeout<RuntimeException> wait = new AbstractWaitWithTimeout<RuntimeException>(timeout, 100) {
			  @Override
			  protected void timeoutExpired(Object target) throws RuntimeException {
				}};
			// closed is set and the scheduled tasks are awaited under the lock, so no new cleanup
			// run can start. The elements are removed afterwards, outside the lock.
			synchronized(this) {
		  	if(closed) {
		  	  return true;
        }
			  closed = true;

			  // First look if all tasks that have to be executed are done
        waitForScheduledTasks(wait);
      }
    	return doClose(wait);
		}

		private boolean doClose(WaitWithTimeout<RuntimeException> wait) {
  		// cancel(true) also interrupts a cleanup run that is in progress.
  		if (cleanup != null) {
				// cancel cleanup task
        cleanup.cancel(true);
      }
			// Only this pool's elements are removed. closed() is called afterwards, whatever the
			// result.
			boolean r = removeAllElements(Collections.singleton(this), wait);
			closed();
			return r;
    }

	  /**
	   * removes the unused entries, requests a refresh of the used ones and schedules the auto-fill if configured.
	   */
	  public void scheduleRefresh() {
	    // Unused entries without a pending pre-instantiation are removed. The others are stamped
	    // with the refresh time, so their element is replaced at the next close request.
	    int missingAutoFillElements = run(nonSynchronizedActions -> {
	      Iterator<? extends Entry> i = getEntries(nonSynchronizedActions).iterator();
	      while(i.hasNext()) {
	        Entry e = i.next();
	        if(e.usage == 0 && !e.isPreInstantiating()) {
	          i.remove();
	        } else {
	          e.refreshRequestedAt = System.currentTimeMillis();
	        }
	      }
	      update();
	      int n = 0;
	      // Pre-instantiations, counting those already pending, are started until lowSizeLimit of
	      // them exist. Example: with limit 4, one pending and one newly scheduled, 2 elements are
	      // left for auto-fill. With a limit of zero or less the result is never positive, so
	      // nothing is filled.
	      for(Entry e : getEntries(nonSynchronizedActions)) {
	        if(e.isPreInstantiating() || tryPreInstantiate(e, nonSynchronizedActions)) {
	          n++;
	          if(n >= getLowSizeLimit()) {
	            break;
	          }
	        }
	      }
	      return (configuration.isAutoFill()) ? getLowSizeLimit() - n : 0;
      });
	    if(missingAutoFillElements > 0) {
	      Runnable r = fillEntry();
	      if(r != null) {
	        for(; missingAutoFillElements > 0; missingAutoFillElements--) {
	        	submitElementCreation(r,  () -> "AutoFill after refresh-request");
	        }
	      }
	    }
	  }

	  /**
	   * @return the configured low size limit of the pool
	   */
	  public int getLowSizeLimit() {
	    return configuration.getLowSizeLimit();
	  }

	  public abstract int getHighSizeLimit();


	  public int getSize() {
	    return getHighSizeLimit();
	  }

	  /**
	   * @return the maximum usage for this pool
	   */
	  public int getUsageLimit() {
	    return configuration.getUsageLimit();
	  }

	  /*
	    returns the configured timeout in milliseconds; a positive value also sets the interval of the cleanup-task.
	   */
	  public long getTimeout() {
	    return configuration.getTimeout();
	  }

	  protected void closed() {
	  }

		abstract Iterable<? extends Entry> getEntries(Collection<Runnable> nonSynchronizedActions);

		abstract void update();


	  /**
	   * @return the Runnable for initiating creating a new element. Implementor note: return null, if element-creation
	   * shall not be fired.
	   */
	  abstract Runnable fillEntry();

	  /**
	   * remove all elements from this pool, waiting until all elements are returned to the pool.
	   */
	  public void removeAllElements() {
			removeAllElements(0);
		}

		protected synchronized boolean isElementCreationAllowed() {
			return elementCreationAllowed;
	  }

	  protected synchronized void waitUntilElementCreationAllowed(Wait w) throws InterruptedException, PoolTimeoutException {
			while(elementCreationAllowed == false) {
		    w.doWait(this);
			}
	  }

	  public synchronized boolean setElementCreationAllowed(boolean elementCreationAllowed) {
			boolean prev = this.elementCreationAllowed;
			this.elementCreationAllowed = elementCreationAllowed;
			if(elementCreationAllowed) {
		    notifyAll();
      }
      return prev;
    }

	  /**
	   * disable the creation of new elements and remove all existing elements from this pool, and return true if all elements return
	   * in the timeout delay to the pool
	   * @param timeout
	   * @return true if all elements return to the pool, else false
	   */
	  public boolean removeAllElements(long timeout) {
		  return removeAllElements(Collections.singletonList(this), timeout);
	  }

	  static boolean removeAllElements(Iterable<AbstractPool<?>> pools, long timeout) {
		  return removeAllElements(pools, new AbstractWaitWithTimeout<RuntimeException>(timeout, 100) {
		  	@Override
		  	protected void timeoutExpired(Object target) throws RuntimeException {
		  	}
			});
	  }

	  /**
	   * Only pools whose creation flag was still true are locked here. A pool already disabled by
	   * another caller is neither processed nor re-enabled by this call.
	   */
	  static boolean removeAllElements(Iterable<AbstractPool<?>> pools, WaitWithTimeout<RuntimeException> wait) {
			boolean timeoutExpired = false;
			List<AbstractPool<?>> lockedPools = new ArrayList<>();
			try {
				for(AbstractPool<?> p : pools) {
					if(p.setElementCreationAllowed(false)) {
						lockedPools.add(p);
					}
				}

				main_loop:
				while(true) {
					boolean elementsInUse = false;
					// Repeats until no locked pool has an element in use. A true result from
					// doWait ends the wait as a timeout, and an interrupt ends it without one.
					for(AbstractPool<?> p : lockedPools) {
						elementsInUse |= p.isInUse();
					}

					if(!elementsInUse) {
						break;
					}
					// wait until the elements are returned to the pools; on timeout or interruption stop waiting
					for(AbstractPool<?> p : lockedPools) {
						try {
							if(wait.doWait(p)) {
								timeoutExpired = true;
								break main_loop;
							}
						} catch (InterruptedException e) {
							break main_loop;
						}
					}
				}

				// Entries are removed even if the wait ended while elements were still in use.
				for(AbstractPool<?> p : lockedPools) {
					p._removeAllElements();
				}
				for(AbstractPool<?> p : lockedPools) {
					if(p.waitForScheduledTasks(wait)) {
						timeoutExpired = true;
						break;
					}
				}
			} finally {
				// Re-enabling creation wakes threads blocked in waitUntilElementCreationAllowed.
				for(AbstractPool<?> p : lockedPools) {
					p.setElementCreationAllowed(true);
				}
			}
			return !timeoutExpired;
		}

	  public boolean isInUse() {
		  return getCountOfUsedElements() > 0;
	  }

		private void _removeAllElements() {
			run(nonSynchronizedActions -> {
				Iterator<? extends Entry> i = getEntries(nonSynchronizedActions).iterator();
				while(i.hasNext()) {
					i.next();
					i.remove();
				}
				update();
				return null;
			});
		}

		<T> T run(Function<List<Runnable>, T> operation) {
  		// The operation runs while holding the pool monitor and only queues work in the list. The
  		// list is passed to LangBaseUtils.runAll alongside the operation, so that work is not done
  		// inside the lock.
  		List<Runnable> nonSynchronizedActions = new ArrayList<Runnable>();
  		return LangBaseUtils.runAll(() -> {
  			synchronized(this) {
	        return operation.apply(nonSynchronizedActions);
        }
      }, nonSynchronizedActions);
		}

	  /**
	   *
	   * WARNING: inside this method, you must not enter a synchronized {} block in order to
	   * call a method that at some point calls the release method() of the pool
	   *
	   * @param op
	   * @param <X>
	   * @throws X
	   */
	  public synchronized <X extends Exception> void forEachElement(Consumer1<E, X> op) throws X {
			for(Entry e : getEntries(null)) {
		    op.accept(e.element);
      }
    }

	  @Deprecated
	  public void forEachElement(IElementAction<E> ea, Object param) throws Exception {
	    forEachElement(e -> ea.doAction(e, param));
	  }

	  /**
	   * Check if the pool has been closed, if not, log an error to warn the developer.
	   */
	  @Override
	  public void finalize() throws Throwable {
	    try {
	      if(!closed) {
	        log.error("Error: the pool " + this + " wasn't closed.");
	      }
	    } finally {
	      super.finalize();
	    }
	  }

	  /**
	   *
	   * @return the pool name which was define by the user.
	   * if the user has not defined any name he can have an "indetermiened" element as name.
	   * The default name is AbstractPool.UNNAMED.
	   */
	  public String getName() {
	  	return configuration.getName();
	  }

	  public void setCreatParams(Object[] creatParams) {
	    setCreationParameters(creatParams);
	  }

	  public void setCreationParameters(Object[] creationParameters){
	      configuration.setCreationParameters(creationParameters);
	  }

	  /**
	   * Entry is an inner class, so the reference comparison checks the owning pool instance. The
	   * cast is unchecked.
	   */
	  protected <T extends Entry> T getEntryAndCheckPoolAssignment(Entry e) {
			if(e.pool() != this) {
		    throw new IllegalArgumentException("the pooled-element \"" + e + "\" wasn't obtained from the pool \"" + this + "\" but from \"" + e.pool() + "\"");
      }
			return (T)e;
    }

		public boolean isAutoDestroy() {
	    return configuration.isAutoDestroy();
	  }

	  public synchronized boolean isClosed() {
	    return closed;
	  }

		@Override
	  public synchronized int getCountOfUsedElements() {
	    // A one-element array holds the sum, because the lambda cannot assign a local variable.
	    int[] r = new int[]{ 0 };
	    forEachElement(e -> r[0] += e.usage());
	    return r[0];
	  }

		@Override
	  public synchronized int getCountOfWaiters() {
	    return crntWait;
	  }
		@Deprecated
		public int getCurrentUsage() {
			return getCountOfUsedElements();
    }
		public double getWaitsPerCalls() {
			// Example: 5 waits over 20 gets give 0.25. With no gets and no waits, the result is
			// NaN.
			double d = nrOfWait;
			return d / countOfGet;
		}
		public int getMaxUsage() {
			return maxUsed;
		}
		public int getMaxWaits() {
			return maxWait;
		}
		public double getUsageMean() {
			double d = sumUsage;
			return d / countOfGet;
		}
		public int getMaxSize() {
			return maxSize;
		}
		public double getSizeMean() {
			// The result is NaN until the first cleanup run, because cleanups is the divisor.
			double d = sumSize;
			return d / cleanups;
		}

	  @Override
	  @SuppressWarnings("StringConcatenationMissingWhitespace")
	  public synchronized String toString() {
	    StringBuilder sb = new StringBuilder();

	    String s = getName();
	    // An empty or UNNAMED name is replaced by the class name and identity hash. The size shows
	    // as "3" when both limits agree, otherwise as e.g. "3-10".
	    if(StringUtils.isEmpty(s) || UNNAMED.equals(s)) {
	      sb.append(getClass().getSimpleName()).append('@').append(Integer.toHexString(System.identityHashCode(this)));
	    } else {
	      sb.append("Pool \"").append(s).append("\"");
	    }

	    sb.append("[");
	    if(closed) {
	      sb.append("closed");
	    } else {
	      sb.append("size=");
	      int min = getLowSizeLimit();
	      int max = getHighSizeLimit();
	      if(min == max) {
	        sb.append(min);
	      } else {
	        sb.append(min).append("-").append(max);
	      }
	      sb.append(", filled=").append(getCurrentSize()).append(", used=").append(getCountOfUsedElements()).append(", waiting=").append(getCountOfWaiters());
	    }
	    sb.append("]");
	    return sb.toString();
	  }

	  public static void closeQuietly(AbstractPool<?> pool, long timeout) {
		  if(pool != null) {
				try {
				  pool.close(timeout);
				} catch(Throwable e) {
				  log.warn(e, e);
				}
		  }
	  }


	public interface IElementAction<E> {
		void doAction(E element, Object param) throws Exception;
	}

	class PreInstantiateElement implements Runnable {

    private final Entry entry;

    public PreInstantiateElement(Entry entry) {
      this.entry = entry;
    }

    /**
     * Called only while holding the pool monitor, which is why elementCreationAllowed is read
     * directly. A negative lastUsedTimestamp is the mark set by Entry.destroy.
     */
    private boolean canDo(Supplier<String> action){
      if(isClosed()) {
        if(log.isDebugEnabled()) {
          log.debug("pool closed, " + action.get());
        }
        return false;
      }
      if(elementCreationAllowed == false) {
        if(log.isDebugEnabled()) {
          log.debug("element-creation not allowed, " + action.get());
        }
        return false;
      }
      if(entry.lastUsedTimestamp < 0){
        if(log.isDebugEnabled()){
          log.debug("entry has been discarded, " + action.get());
        }
        return false;
      }
      return true;
    }

    @Override
	  public void run() {
		  boolean debug = log.isDebugEnabled();
		  try {
        // The state checks run under the pool lock, but the element is created outside it, so a
        // slow factory does not block the pool.
        synchronized(AbstractPool.this) {
        	E oldElement = entry.element;
        	// Scheduling sets preInstantiatingScheduledAt under the lock before this task is
        	// submitted, and each entry may hold only one pending element.
        	if (entry.preInstantiatingScheduledAt == null) {
          	throw new IllegalStateException("internal pool-error: entry \"" + entry + "\" not in pre-instantiation state");
          }
          if(entry.preInstantiatedElement != null) {
          	throw new IllegalStateException("internal pool-error: entry \"" + entry + "\" does already contain a pre-instantiated element");
          }
          if (!canDo(() -> "skipping the pre-instantiation of an element")) {
            return;
          }
          // A refresh that was already known before creation starts is folded into the scheduled
          // time here. The check after creation then does not discard the new element because of
          // it.
          if(entry.refreshRequestedAt != null && entry.refreshRequestedAt > entry.preInstantiatingScheduledAt) {
            entry.preInstantiatingScheduledAt = entry.refreshRequestedAt;
          }
        }


        while(true) {
          final E newElement = newElement(entry, -1);
          // The element was created outside the pool lock, so this block re-checks under the lock
          // whether it is still wanted. Returning false discards it and loops to create another
          // one. Returning true ends the loop, whether the element was applied, closed or null.
          boolean done = AbstractPool.this.run(nonSynchronizedActions -> {
            // A refresh newer than the scheduled time arrived while the element was being created,
            // so the element may predate it. The scheduled time moves to now, so the next attempt
            // is judged only against later refreshes.
            if(entry.refreshRequestedAt != null && entry.refreshRequestedAt > entry.preInstantiatingScheduledAt) {
              // Refresh request received *after(!)* having instantiated the element: discard it and keep trying ...
              if(debug) {
                log.debug("refresh requested *after* instantiating the element \"" + newElement + "\", discarding it and creating a new one ...");
              }
              entry.preInstantiatingScheduledAt = System.currentTimeMillis();
              nonSynchronizedActions.add(() -> scheduleClose(newElement));
              return false;
            }
            if (canDo(() -> "discarding the new pre-instantiated element \"" + newElement + "\"")){
              if(newElement == null) {
                if(debug) {
                  log.debug("the factory returned no new element (pre-instantiation)");
                }
                entry.preInstantiatingScheduledAt = null;
                return true;
              }
              // preInstantiatedElement is set in the same step that clears the scheduled time, so
              // isPreInstantiating() stays true until the element is applied.
              entry.preInstantiatingScheduledAt = null;
              entry.preInstantiatedElement = newElement;
              // An unused entry takes the new element at once. An entry in use keeps it in
              // preInstantiatedElement until it is released.
              if(entry.usage == 0) {
                if(debug) {
                  log.debug("entry \"" + entry + "\" currently unused, applying the pre-instantiated element \"" + newElement + "\" now");
                }
                entry.handleCloseRequest(nonSynchronizedActions);
              } else {
                if(debug) {
                  log.debug("entry \"" + entry + "\" used, scheduling applying the pre-instantiated element at release(element)");
                }
              }
            } else {
              // If the pool was closed, creation was disabled or the entry was destroyed in the
              // meantime, the new element is closed outside the lock.
              nonSynchronizedActions.add(() -> scheduleClose(newElement));
            }
          return true;
          });
          if(done){
            break;
          }
        }
		  } catch(Throwable e) {
		    // A failed creation ends the pre-instantiation, so cleanup and refresh treat the entry
		    // normally again.
		    synchronized(AbstractPool.this) {
		      entry.preInstantiatingScheduledAt = null;
		    }
		    handleUncaughtException(e);
      }
	  }
	}

	class Entry {

		int usage;

		long lastUsedTimestamp;

	  E element;

	  /**
	   * pre-instantiation has been scheduled at this timestamp; it shall not be performed if within the meantime at
     * least one request (before(!) having created the pre-instantiation element) for closing this entry is received.
	   */
	  private Long preInstantiatingScheduledAt;

		/**
		 * As soon as a new element could be instantiated, it will be written to this field instead of entry.element
		 * (thanks to usage > 0), to be laterly assigned to element as soon as element is just about to turn null.
		 */
		private E preInstantiatedElement;

		private Long refreshRequestedAt;

		Entry(E element) {
			if(element != null) {
		    attach(element);
      }
	  }

		/**
		 * Stays true from scheduling until the new element is applied. During that time cleanup
		 * and scheduleRefresh neither count the entry as unused nor remove it.
		 */
		boolean isPreInstantiating(){
			return preInstantiatingScheduledAt != null || preInstantiatedElement != null;
    }

		/**
	   * handle a request for closing this entry, i.e. refreshing it or applying the pre-instantiated element.
	   *
	   * Closing may be performed only when usage==0; the old element is destroyed asynchronously.
	   * @return true if the entry holds no element anymore and may be removed
	   */
	  @SuppressWarnings("WeakerAccess")
		boolean handleCloseRequest(Collection<Runnable> nonSynchronizedActions) {
	    // A used entry is still handed out, so swapping its element now would close an element
	    // that is in use.
	    if(usage != 0) {
	      throw new IllegalStateException("close-requests can not be served on an used entry");
	    }

			boolean close = false;
	    if(refreshRequestedAt != null) {
	      if(log.isDebugEnabled()) {
	        log.debug("refreshing requested");
	      }
	      close = true;
      } else if (preInstantiatedElement != null){
	      if(log.isDebugEnabled()) {
	        log.debug("applying the pre-instantiated element \"" + preInstantiatedElement + "\"");
	      }
	      close = true;
      }
      if(!close) {
	      return false;
      }

	    // usage == 0; by applying the preInstantiatedElement, the entry is ready to be closed now.
			E old = detachElement();
			// A refresh without a pre-instantiated element leaves the entry empty. The result is
			// true only when no element is attached and no pre-instantiation is pending.
			if(preInstantiatedElement != null) {
				attach(preInstantiatedElement);
      }
			preInstantiatedElement = null;
      refreshRequestedAt = null;
      if(log.isDebugEnabled()) {
        log.debug("scheduling the destruction of the element \"" + old + "\"");
      }

	    // this method may be called within a synchronized context: the old element is closed asynchronously
			if(old != null) {
        nonSynchronizedActions.add(() -> scheduleClose(old));
      }
      // Returns true if we can or should remove this entry.
			return element == null && !isPreInstantiating();
		}

		void release() {
			AbstractPool.this.release(this);
		}

		// Use this method plus than updating the used field:
		void updateLastUsedTimestamp() {
			// The timestamp only moves forward, so a clock that is set back cannot make an entry
			// look older.
			long t = System.currentTimeMillis();
			if(t > lastUsedTimestamp) {
				lastUsedTimestamp = t;
      }
		}

		/**
		 * removes all resources referenced by this Entry but doesn't release the entry itself to the pool for reuse.
		 */
		void destroy(Collection<Runnable> nonSynchronizedActions) {
			// lastUsedTimestamp -1 marks the entry as discarded, which makes a pending
			// pre-instantiation close its new element instead of applying it.
			Objects.requireNonNull(nonSynchronizedActions, () -> "nonSynchronizedActions must never be null");
			scheduleClose(element, nonSynchronizedActions);
			detachElement();
      scheduleClose(preInstantiatedElement, nonSynchronizedActions);
			preInstantiatedElement = null;
			lastUsedTimestamp = -1;
		}

		/**
		 * The back-reference is cleared as well, so the old element no longer points at this
		 * entry.
		 */
		E detachElement() {
			E element = this.element;
			this.element = null;
			if(element != null) {
				element.poolEntry = null;
      }
      return element;
    }

		/**
		 * Sets both directions of the link. The element must not be null, which is why the
		 * constructor checks.
		 */
		void attach(E element) {
			this.element = element;
			this.element.poolEntry = this;
    }

		AbstractPool pool() {
			return AbstractPool.this;
    }


	}

	class Wait extends WaitWithTimeoutWrapper<PoolTimeoutException> {

		private boolean started;

		Wait(WaitWithTimeout<PoolTimeoutException> wrappee) {
			super(wrappee);
		}

		Wait(long timeout) {
			this(new WaitForElement(AbstractPool.this, timeout));
	  }

		@Override
		public boolean doWait(Object target) throws InterruptedException, PoolTimeoutException {
			// A waiter is counted once per Wait instance, however often doWait is called. stop
			// must be called at most once, because started is never reset.
			synchronized(AbstractPool.this) {
        if(started == false) {
          started = true;
          nrOfWait++;
          if(++crntWait > maxWait) {
            maxWait = crntWait;
          }
        }
      }
			return super.doWait(target);
		}

		public void stop() {
			synchronized(AbstractPool.this) {
				if(started) {
					crntWait--;
        }
      }
		}
	}

}
