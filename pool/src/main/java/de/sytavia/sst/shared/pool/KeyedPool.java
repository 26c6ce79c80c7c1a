package de.sytavia.sst.shared.pool;

import de.sytavia.sst.shared.lang.LangUtils;
import de.sytavia.sst.shared.log.LogUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
Keyed pool of {@code UsageBasedPool} instances, one internal pool per key. 
 */
public class KeyedPool<K, E extends AbstractPooledElement> {
	
	private static final Log log = LogFactory.getLog(KeyedPool.class);
	
	/**
	The collection of the disjoint internal pools.
	 */
	private final Map<K, UsageBasedPool<E>> key2pool = new HashMap<>();

	/**
	Configuration to create the pools for the keys.
	 */
	private final PoolConfiguration<E> configuration;
	
	/**
	Whether the {@link #close()} method has been called.
	 */
	private boolean closed = false;
	
	/**
	Creates a new instance of the class.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public KeyedPool(String name, IElementFactory<E> eFactory, Object[] creationParameters, 
		int lowSizeLimit, int highSizeLimit, int usageLimit, long timeout, boolean autoDestroy) {
		// The element type is taken as AbstractPooledElement through a raw cast.
		this(name, (Class<E>) (Class) AbstractPooledElement.class, eFactory, creationParameters, 
				lowSizeLimit, highSizeLimit, usageLimit, timeout, autoDestroy);
	}
	
	/**
	Creates a new instance of the class.
	 */
	public KeyedPool(String name, Class<E> elementType, IElementFactory<E> eFactory, 
		Object[] creationParameters, int lowSizeLimit, int highSizeLimit, int usageLimit, long timeout,
		boolean autoDestroy) {
		this(new PoolConfiguration<E>(
				name, eFactory, creationParameters, lowSizeLimit, highSizeLimit, usageLimit, timeout, autoDestroy));
	}
		
	/**
	Creates a new instance of the class.
	 */
	public KeyedPool(PoolConfiguration<E> configuration) {
		this.configuration = configuration;
	}
	
	/**
	The pool's {@link PoolConfiguration#getName() name}.
	 */
	public String getName() {
		return configuration.getName();
	}
	
	/**
	Sets the 
	{@linkplain AbstractPoolConfiguration#getCreationParameters() 
	creation-parameters}.
	 */
	public void setCreationParameters(Object[] creationParameters) {
		// Only internal pools created after this call get the new parameters. Existing pools keep
		// the array they were built with.
		configuration.setCreationParameters(creationParameters);
	}
	
	/**
	The low-size-limit.
	 */
	public int getLowSizeLimit() {
		return configuration.getLowSizeLimit();
	}
	
	/**
	The high-size-limit.
	 */
	public int getHighSizeLimit() {
		return configuration.getHighSizeLimit();
	}
	
	/**
	The usage-limit.
	 */
	public int getUsageLimit() {
		return configuration.getUsageLimit();
	}
	
	/**
	The timeout.
	 */
	public long getTimeout() {
		return configuration.getTimeout();
	}
	
	/**
	Calls the {@link #getElement(Object, long) getElement(Object, long)} method with 
	the timeout set to -1.
	 */
	public E getElement(K key) throws Exception {
		return getElement(key, -1);
	}
	
	/**
	Acquires an element by 
	calling the 
	{@link AbstractPool#getElement(long) getElement(long)} method on the internal pool of the key. 
	
	@param key
		the key of the internal pool
	@param timeout
		the timeout passed to the internal pool
	@return
		the acquired element, or null if none is provided
	@throws Exception
		if the internal pool fails to provide an element
	 */
	public E getElement(K key, long timeout) throws Exception {
		// A null from a closed internal pool means that pool is replaced by a fresh one and the
		// loop retries. A null from an open pool, e.g. on timeout, is returned. Null is also
		// returned once the keyed pool is closed.
		while(true) {
			UsageBasedPool<E> pool = getPool(key);
			if (pool == null) return null;
			E element = pool.getElement(timeout);
			if (element != null) return element;
			if (!pool.isClosed()) return null;
			
			/*
			We need a new pool because the current one was closed, use a new loop repetition.
			*/
			synchronized (key2pool) {
				// After the keyed pool is closed the map is not touched. The next getPool returns
				// null and ends the loop. A fresh pool that another thread put meanwhile stays.
				if (!closed) key2pool.remove(key, pool);
			}
		}
	}
	
	/**
	Explicitly creates an internal {@linkplain UsageBasedPool pool} for the 
	specified key, if none already exists.
	 */
	public void createPool(K key) {
		getPool(key);
	}
	
	/**
	 * Lazily creates the internal pool of the key under the map lock. Returns null after close.
	 */
	private UsageBasedPool<E> getPool(K key) {
		synchronized (key2pool) {
			if (closed) return null;
			UsageBasedPool<E> pool;
			if ((pool = key2pool.get(key)) == null) {
				// the key becomes the first creation parameter of the internal pool
				Object[] commonParameters = configuration.getCreationParameters();
				Object[] param;
				// For example, common parameters {a, b} and key k give {k, a, b}; null common
				// parameters give {k}.
				if (commonParameters == null) param = new Object[] {key};
				else {
					param = new Object[commonParameters.length + 1];
					param[0] = key;
					System.arraycopy(commonParameters, 0, param, 1, commonParameters.length);
				}
				// The internal configuration copies the keyed one; only the creation parameters
				// differ.
				PoolConfiguration.Builder<E> b = PoolConfiguration.builder(configuration);
				b.setCreationParameters(param);
				// With autoDestroy, a closed internal pool removes itself from the map, so the
				// next request for the key builds a new pool. The finally keeps this removal even
				// if super.closed throws.
				pool = new UsageBasedPool<E>(b.build()) {
					@Override
					protected void closed() {
						try {
							super.closed();
						} finally {
							if (configuration.isAutoDestroy())
								synchronized (key2pool) {
									// Only this pool, not a newer one for the same key.
									key2pool.remove(key, this);
								}
						}
					}
					@Override
					protected void logOnClosed(int logLevel) {
						// Always logs at debug level, whatever level is passed.
						super.logOnClosed(LogUtils.LEVEL_DEBUG);
					}
				};
				key2pool.put(key, pool);
			}
			return pool;
		}
	}
	
	/**
	 * Pools are selected and removed under the map lock. Removing their elements and closing them
	 * happens outside it, so slow closes do not block other keys.
	 */
	private abstract class ClosePools {
		
		/**
		Returns a list of the pools to close at 
		a time of 
		synchronisation 
		on the {@link KeyedPool#key2pool} 
		collection
		and removes it from the collection.
		 */
		abstract List<AbstractPool<?>> getAndRemovePools();
		
		boolean run(long timeout) {
			List<AbstractPool<?>> pools = null;
			synchronized (key2pool) {
				// Once the keyed pool is closed, nothing is selected and run returns false.
				if (!closed) pools = getAndRemovePools();
			}
			return run(pools, timeout);
		}
		
		boolean run(List<AbstractPool<?>> pools, long timeout) {
			if (pools == null) return false;
			try {
				// Pools are closed in the finally even if removing elements fails. closeQuietly is
				// used so one failing pool does not stop the rest.
				return AbstractPool.removeAllElements(pools, timeout);
			} finally {
				for (AbstractPool<?> p : pools)
					AbstractPool.closeQuietly(p, timeout);
			}
		}
	}
	
	/**
	Class to:
	* call the {@link AbstractPool#removeAllElements() removeAllElements} methods of all pools.
	* close all pools.
	 */
	private class CloseAllPools extends ClosePools {
		
		/**
		Returns the pool map's values and clears the map.
		 */
		@Override
		List<AbstractPool<?>> getAndRemovePools() {
			List<AbstractPool<?>> r = new ArrayList<>(key2pool.values());
			key2pool.clear();
			return r;
		}
	}
	
	/**
	Close all internal pools.
	 */
	public void close() {
		// Closes with timeout 0.
		close(0);
	}
	
	/**
	{@linkplain AbstractPool#close(long) 
	Closes}
	all internal pools.
	
	@param timeout
		the timeout to 
		wait for certain events 
		happening which otherwise would 
		"block" a thread.
	 */
	public boolean close(long timeout) {
		return new CloseAllPools() {
			boolean closedNow = false;
			@Override
			List<AbstractPool<?>> getAndRemovePools() {
				// Set under the map lock during selection, so only the first close call selects
				// pools. closedNow limits the debug logging to that call.
				KeyedPool.this.closed = true;
				closedNow = true;
				return super.getAndRemovePools();
			}
			@Override
			boolean run(List<AbstractPool<?>> pools, long timeout) {
				if (closedNow && log.isDebugEnabled()) 
					log.debug("closing keyed pool \"" + getName() + "\" ...");
				boolean r = super.run(pools, timeout);
				if (closedNow && log.isDebugEnabled()) 
					log.debug("keyed pool \"" + getName() + "\" closed");
				return r;
			}
		}.run(timeout);
	}

	/**
	Returns whether the pool close method has been called.
	 */
	public boolean isClosed() {
		synchronized (key2pool) {
			return closed;
		}
	}
	
	/**
	Removes all elements of the internal 
	{@linkplain UsageBasedPool pool} 
	of the specified key. 
 */
	public void removeAllElements(K key) {
		removeAllElements(key, 0);
	}
	
	/**
	Removes all elements of the internal 
	{@linkplain UsageBasedPool pool} 
	of the specified key.
	 */
	public boolean removeAllElements(K key, long timeout) {
		return new ClosePools() {
			@Override
			List<AbstractPool<?>> getAndRemovePools() {
				// The next getElement for this key creates a fresh internal pool.
				UsageBasedPool p = key2pool.remove(key);
				return p == null ? null : Collections.singletonList(p);
			}
		}.run(timeout);
	}
	
	/**
	Removes all elements of all internal 
	{@linkplain UsageBasedPool pools} 
	of the keyed pool. 
 */
	public void removeAllElements() {
		removeAllElements(0);
	}
	
	/**
	Removes all elements of all internal 
	{@linkplain UsageBasedPool pools} 
	of the keyed pool. 
	 */
	public boolean removeAllElements(long timeout) {
		return new CloseAllPools().run(timeout);
	}
	
	/**
	Requests a refresh of the internal pools.
	
	@param key
		the key of the internal pool. If the key is null, 
		refresh is scheduled for all internal pools.
	 */
	public void scheduleRefresh(K key) {
		Iterable<? extends AbstractPool<?>> pools;
		synchronized (key2pool) {
			// Pools are copied under the lock and refreshed outside it.
			if (key == null) pools = new ArrayList<AbstractPool<?>>(key2pool.values());
			else {
				AbstractPool<?> p = key2pool.get(key);
				pools = p == null ? Collections.emptyList() : Collections.singleton(p);
			}
		}
		for (AbstractPool<?> p : pools) p.scheduleRefresh();
	}
	
	/**
	Returns a proxy of the {@link PoolRuntimeInfo} interface that forwards all calls 
	to the internal pool of the specified key, or null if there is none.
	 */
	public PoolRuntimeInfo getRuntimeInfo(K key) {
		
		UsageBasedPool<?> pool;
		synchronized (key2pool) {
			pool = key2pool.get(key);
		}
		// The proxy forwards each call reflectively to the pool found now. If the key's pool is
		// later replaced, the proxy keeps targeting the old one.
		return pool == null ? 
			null :
			(PoolRuntimeInfo) Proxy.newProxyInstance(
				getClass().getClassLoader(), 
				new Class[] {PoolRuntimeInfo.class}, 
				(proxy, method, args) -> LangUtils.invoke(() -> method.invoke(pool, args)));
	}
	
	/**
	{@linkplain #getName() name} and {@linkplain UsageBasedPool#toString() 
	sub-pool-descriptions}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		{ 
			String s = getName();
			if (StringUtils.isEmpty(s)) sb.append(getClass().getSimpleName());
			else sb.append("Keyed pool \"").append(s).append("\"");
		}
		sb.append("[");
		
		Map<K, UsageBasedPool<E>> pools;
		synchronized (key2pool) {
			// Copied under the lock so the sub-pool toString calls run outside it.
			pools = new HashMap<>(key2pool);
		}
		for (Map.Entry<K, UsageBasedPool<E>> e : pools.entrySet()) {
			UsageBasedPool<?> p = e.getValue();
			sb.append("\n\t").append(e.getKey()).append(": ")
				.append(p == null ? "null" : p.toString());
		}
		sb.append("]");
		
		return sb.toString();
	}
}
