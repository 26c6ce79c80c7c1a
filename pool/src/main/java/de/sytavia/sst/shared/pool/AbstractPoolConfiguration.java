/*
 * Holds the settings a pool is built from: name, element factory and its creation parameters, size
 * and usage limits, timeouts, flags, the executor for maintenance tasks and an uncaught-exception
 * handler. The main constructor stores each argument as given, except that a null executor becomes
 * one lazily built service shared by all configurations, and a null handler becomes one that logs
 * a warning. The copy constructor reads every value through the sample's getters and passes the
 * same creation-parameter array on. Fields are package-private and not final, so code in this
 * package can change them after construction.
 */
package de.sytavia.sst.shared.pool;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
class AbstractPoolConfiguration<E extends AbstractPooledElement> {
	
	String name;
	IElementFactory<E> elementFactory;
	Object[] creationParameters;
	int lowSizeLimit;
	int highSizeLimit;
	int maxSizeExcess;
	long maxPreInstantiationAge;
	boolean autoFill;
	int usageLimit;
	long timeout;
	boolean autoDestroy;
	ScheduledExecutorService executorService;
	int maxConcurrency;
	boolean removeCoreElements;
	Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
	
	private static final Log defaultLog;
	static {
		// The log is named after AbstractPool's package: "de.sytavia.sst.shared.pool.AbstractPool"
		// is cut at its last dot to "de.sytavia.sst.shared.pool".
		String s = AbstractPool.class.getName();
		defaultLog = LogFactory.getLog(s.substring(0, s.lastIndexOf('.')));
	}
		
	private static ScheduledExecutorService defaultExecutorService;
	
	/**
	 * Synchronized, so concurrent first constructions build only one service; every later call
	 * returns that same instance.
	 */
	private static synchronized ScheduledExecutorService defaultExecutorService() {
		if (defaultExecutorService == null) {
			// The core thread count comes from a system property, default 4; a non-numeric value
			// makes parseInt throw and the constructor fail.
			ScheduledThreadPoolExecutor service = new ScheduledThreadPoolExecutor(
						Integer.parseInt(System.getProperty(
								"de.sytavia.swt.common.pool.defaultExecutorThreads", "4")),
						new ThreadFactory() {

							// Highest number handed out so far; freeIndexes keeps the numbers of
							// ended threads so they are reused before new ones.
							int index;
							final Queue<Integer> freeIndexes = new ArrayDeque<>();
							
							@Override
							public Thread newThread(Runnable r) {
								int index;
								// Both fields are guarded by the factory's monitor, because
								// threads are created and end on different threads.
								synchronized (this) {
									if (freeIndexes.isEmpty()) 
										index = ++this.index;
									else 
										index = freeIndexes.remove();
								}
								// Inside the anonymous Thread, this would mean the thread, so the
								// factory is captured for locking.
								final Object thisThreadFactory = this;
								Thread t = new Thread(r) {
									@Override
									public void run() {
										try {
											super.run();
										} finally {
											synchronized (thisThreadFactory) {
												freeIndexes.add(index);
											}
										}
									}
								};
								// Daemon threads let the JVM exit while maintenance threads are
								// idle.
								t.setDaemon(true);
								t.setName("PoolMaintainer-" + index);
								return t;
							}
						},
						new ThreadPoolExecutor.CallerRunsPolicy());
			// With core threads allowed to time out, threads idle for one minute end, and the
			// executor can shrink to no threads.
			service.setKeepAliveTime(1L, TimeUnit.MINUTES);
			// Cancelled maintenance tasks leave the queue at once instead of waiting for their
			// delay.
			service.setRemoveOnCancelPolicy(true);
			service.allowCoreThreadTimeOut(true);
			defaultExecutorService = service;
		}
		return defaultExecutorService;
	}
	
	/**
	Creates a new instance of the class.
	 */
	AbstractPoolConfiguration(
		String name,
		IElementFactory<E> elementFactory,
		Object[] creationParameters, 
		int lowSizeLimit,
		int highSizeLimit,
		int usageLimit,
		long timeout,
		boolean autoDestroy,
		ScheduledExecutorService executorService,
		int maxConcurrency, 
		int maxSizeExcess,
		long maxPreInstantiationAge,
		boolean autoFill,
		boolean removeCoreElements,
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		
		this.name = name;
		this.elementFactory = elementFactory;
		this.creationParameters = creationParameters;
		this.lowSizeLimit = lowSizeLimit;
		this.highSizeLimit = highSizeLimit;
		this.usageLimit = usageLimit;
		this.timeout = timeout;
		this.autoDestroy = autoDestroy;
		// After this, getExecutorService never returns null.
		if (executorService == null) executorService = defaultExecutorService();
		this.executorService = executorService;
		this.maxConcurrency = maxConcurrency;
		this.maxSizeExcess = maxSizeExcess;
		this.maxPreInstantiationAge = maxPreInstantiationAge;
		this.autoFill = autoFill;
		this.removeCoreElements = removeCoreElements;
		if (uncaughtExceptionHandler == null) 
			uncaughtExceptionHandler = (t,e) -> { defaultLog.warn(e, e); };
		this.uncaughtExceptionHandler = uncaughtExceptionHandler;
	}
	
	/**
	Creates a new instance 
	of the class 
	as a copy
	of the specified configuration.
	 */
	AbstractPoolConfiguration(AbstractPoolConfiguration<E> sample) {
		this(
			sample.getName(),
			sample.getElementFactory(),
			sample.getCreationParameters(),
			sample.getLowSizeLimit(),
			sample.getHighSizeLimit(),
			sample.getUsageLimit(),
			sample.getTimeout(),
			sample.isAutoDestroy(),
			sample.getExecutorService(),
			sample.getMaxConcurrency(),
			sample.getMaxSizeExcess(),
			sample.getMaxPreInstantiationAge(),
			sample.isAutoFill(),
			sample.isRemoveCoreElements(), 
			sample.getUncaughtExceptionHandler());
	}
	
	/**
	The name of the pool.
	 */
	public String getName() {
		return name;
	}

	/**
	The element-factory of the pool.
	 */
	public IElementFactory<E> getElementFactory() {
		return elementFactory;
	}

	/**
	The creation-parameters passed to the element-factory.
	 */
	public Object[] getCreationParameters() {
		return creationParameters;
	}

	/**
	The low-size-limit.
	 */
	public int getLowSizeLimit() {
		return lowSizeLimit;
	}

	/**
	The high-size-limit.
	 */
	public int getHighSizeLimit() {
		return highSizeLimit;
	}

	/**
	The usage-limit.
	 */
	public int getUsageLimit() {
		return usageLimit;
	}

	/**
	The timeout.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	The auto-destroy flag.
	 */
	public boolean isAutoDestroy() {
		return autoDestroy;
	}

	/**
	The auto-fill flag.
	 */
	public boolean isAutoFill() {
		return autoFill;
	}

	/**
	The {@code ScheduledExecutorService} running the pool's maintenance tasks. If none
	is configured, a shared default service is used.
	 */
	public ScheduledExecutorService getExecutorService() {
		return executorService;
	}
	
	/**
	The maximal concurrency.
	 */
	public int getMaxConcurrency() {
		return maxConcurrency;
	}

	/**
	The maximum size excess.
	 */
	public int getMaxSizeExcess() {
		return maxSizeExcess;
	}

	/**
	The maximal pre-instantiation age.
	 */
	public long getMaxPreInstantiationAge() {
		return maxPreInstantiationAge;
	}

	/**
	The remove-core-elements flag.
	 */
	public boolean isRemoveCoreElements() {
		return removeCoreElements;
	}

	/**
	The uncaught-exception handler. If none is configured, a handler logging the
	exception as a warning is used.
	 */
	public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
		return uncaughtExceptionHandler;
	}
}
