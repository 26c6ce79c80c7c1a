/*
 * Lends objects and takes them back, tracking each one in a map with soft keys and soft values.
 * The value true marks an object as lent and false as available. get reuses an available object or
 * creates one with createNewObject, and ret marks it available again.
 */
package de.sytavia.sst.shared.pool;

import java.util.Map;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.ReferenceMap;

public abstract class SoftReferencePool<T>
{
	private final Map<T, Boolean> objects = new ReferenceMap(AbstractReferenceMap.ReferenceStrength.SOFT, AbstractReferenceMap.ReferenceStrength.SOFT);
	
	public synchronized T get() throws Exception
	{
		for(Map.Entry<T, Boolean> e : objects.entrySet())
		{
			Boolean s = e.getValue();
			T t = e.getKey();
			// A key or value cleared by the garbage collector shows up as null here and is
			// skipped.
			if(t != null && (s != null && !s))
			{
				e.setValue(true);
				return t;
			}
		}
		T t = createNewObject();
		objects.put(t, true);
		return t;
	}
	public synchronized void ret(T t)
	{
		// The previous state decides the case. Null means the object never came from this pool, so
		// the entry just added is removed again. False means it was returned twice.
		Boolean prevState = objects.put(t, false);
		if(prevState == null) {
			// The foreign object is not kept as available.
			objects.remove(t);
			throw new IllegalStateException("object \"" + t + "\" wasn't obtained from this pool");
		}
		if(!prevState)
			throw new IllegalStateException("object \"" + t + "\" was already returned");
	}
	protected abstract T createNewObject() throws Exception;
}
