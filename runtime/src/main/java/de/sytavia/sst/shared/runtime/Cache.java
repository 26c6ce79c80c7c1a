/*
 * Caches values per key, loading each missing key once through load while other threads asking for
 * the same key wait for that result.
 */
package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.lang.Reference;

import java.util.HashMap;
import java.util.Map;

public abstract class Cache<K,V,C,E extends Exception> {
	private Map<K,Reference<V,E>> map;
	private Map<K,Object> initializing;
	private final boolean cacheNullValues;
	public Cache(boolean cacheNullValues) {
		this.cacheNullValues=cacheNullValues;
	}
	public Cache() {
		this(true);
	}
	protected Map<K,Object> newMap() throws E {
		return new HashMap<>();
	}
	protected abstract V load(C context, K key) throws E;
	@SuppressWarnings({"unchecked","rawtypes"})
	public V get(C context,K key) throws E, InterruptedException {
		if(key==null) {
			return null;
		}
		V value=null;
		boolean success=false;
    	synchronized(this) {
    		if(map==null) {
    			// Both maps are created on first use through the overridable newMap.
    			map=(Map<K,Reference<V,E>>)(Map)newMap();
    			initializing=newMap();
    		}
    		for(;;) {
    			Reference<V,E> r;
    			if((r=map.get(key))!=null) {
    				return r.get();
    			}
    			// A null return means no other thread is loading this key, so this thread claims
    			// it and loads outside the lock.
    			if(initializing.put(key, this)==null) {
    				//need to load
    				break;
    			}else {
    				//wait for the initialization
    				wait(100);
    			}
    		}
		}
		try {
			value=load(context,key);
			// A null value is stored only when cacheNullValues is set; if load throws, nothing is
			// stored and a waiting thread loads again.
			success=value!=null || cacheNullValues;
			return value;
		}finally {
			synchronized(this) {
				if(success) map.put(key, new Reference<>(value));
				initializing.remove(key);
				this.notifyAll();
			}
		}
	}
}
