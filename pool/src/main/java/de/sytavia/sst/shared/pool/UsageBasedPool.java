package de.sytavia.sst.shared.pool;

import de.sytavia.sst.shared.collections.FixedSizeIterator;
import de.sytavia.sst.shared.log.LogUtils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>A thread-safe (usage limited) pool of elements.</p>
 * <p>When an element is requested, {@link #getElement(long) getElement()} returns
 * the least used existing element, unless all the existing elements are in use and the
 * pool hasn't reached its high-size limit yet, in which case a new element is created instead.</p>
 * 
 * <p>If autoFill is enabled in the configuration, the low-size limit of elements
 * is created asynchronously, immediately after construction.</p>
 * 
 * <p>The maximal size of the pool is equal to the specified high-size limit.
 * When the number of elements reaches that limit and all of them reached the usage-limit,
 * {@link #getElement()} waits until an element is released back to the pool by calling
 * the {@link #release(AbstractPooledElement)} method.</p>
 * <p>
 * New elements are created outside synchronized blocks.
 * 
 * @param <E> the element-type (must extend the {@link AbstractPooledElement} for usage-counting)
 * 
 * @see #getElement(long)
 * @see #release(AbstractPooledElement)
 */

public class UsageBasedPool<E extends AbstractPooledElement> extends AbstractPool<E>
{
	private static final Log log = LogFactory.getLog(UsageBasedPool.class);
	
	/**
	 * update() keeps this sorted: highest usage first, nulls last. size is one past the last entry
	 * holding an element.
	 */
	private final Entry[] entries;
	private int size;
	/**
	 * Index of the first entry with the lowest usage among those holding an element; 0 when there
	 * are none.
	 */
	private int firstMinUsg;

	class Entry extends AbstractPool<E>.Entry implements Comparable<Entry>
	{
		volatile int index; // 0-based
		
		public Entry(E element)
		{
			super(element);
		}
		
		/**
		 * The previous occupant of index is returned unplaced; the caller must reassign it.
		 */
		Entry assign(int index)
		{
			Entry e = UsageBasedPool.this.entries[index];
			this.index = index;
			UsageBasedPool.this.entries[index] = this;
			return e;
		}
		
		@Override
		public String toString()
		{
			return "E[index=" + index + ", usage=" + this.usage + "]";
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(Entry e)
		{
			// higher usage first
			int n = e.usage - this.usage;
			if(n != 0)
				return n;
			// entries with an element come before entries without one
			if(this.element == null)
				return e.element == null ? 0 : 1;
			else
				return e.element == null ? -1 : 0;
		}
	}
	
	public UsageBasedPool(Class<E> elementType, IElementFactory<E> eFactory, Object[] creationParameters, int lowSizeLimit, int highSizeLimit, int usageLimit, long timeout)
	{
		this(UNNAMED, elementType, eFactory, creationParameters, lowSizeLimit, highSizeLimit, usageLimit, timeout);
	}
	public UsageBasedPool(String name, Class<E> elementType, IElementFactory<E> eFactory, Object[] creationParameters, int lowSizeLimit, int highSizeLimit, int usageLimit, long timeout)
	{
		this(name, elementType, eFactory, creationParameters, lowSizeLimit, highSizeLimit, usageLimit, timeout, false);
	}
	@SuppressWarnings("unchecked")
	public UsageBasedPool(String name, Class<E> elementType,
					IElementFactory eFactory, Object[] creationParameters,
					int lowSizeLimit, int highSizeLimit, int usageLimit, long timeout, boolean autoDestroy)
	{
		this(new PoolConfiguration<E>(name, eFactory, creationParameters, lowSizeLimit, highSizeLimit, usageLimit, timeout, autoDestroy));
	}
	@SuppressWarnings("unchecked")
	public UsageBasedPool(PoolConfiguration<E> configuration)
	{
		super(configuration);
		int n;
		if((n = configuration.getHighSizeLimit()) <= 0)
			throw new IllegalArgumentException("the high-size limit must be higher than zero (current value: " + n + ")");
		// The array length fixes the capacity; getHighSizeLimit() reads it from here.
		this.entries = (Entry[]) Array.newInstance(UsageBasedPool.Entry.class, configuration.getHighSizeLimit());
		this.size = 0;
		this.firstMinUsg = 0;
		// One creation task per low-size-limit slot; submitting stops as soon as the pool is
		// closed.
		if(configuration.isAutoFill() && configuration.getLowSizeLimit() > 0)
		{
			submit(configuration.getExecutorService(), () ->
			{
				for(int i = getLowSizeLimit(); i > 0; i--)
				{
					if(isClosed())
						return;
					submitElementCreation(fillEntry(), () -> "AutoFill after creation");
				}
			}, () -> "AutoFill");
		}
	}
	@Override
	Runnable fillEntry()
	{
		return () ->
		{
			try
			{
				Entry entry = null;
				E element = null;
				// Only slots below the low-size limit are used, so auto-filling never grows the
				// pool past it. A negative limit becomes 0, which yields no slot.
				if((entry = startCreate(null, Math.max(configuration.getLowSizeLimit(), 0))) == null)
					return;
				try
				{
					element = newElement(-1);
				}
				finally
				{
					try
					{
						// A false result means the entry was dropped, so the new element is closed
						// asynchronously.
						if(!endCreate(null, entry, element))
						{
							if(element != null)
								scheduleClose(element);
						}
					}
					catch(Throwable t)
					{
						handleUncaughtException(t);
					}
				}
			}
			catch(Throwable e)
			{
				handleUncaughtException(e);
			}
		};
	}
	@Override
	public int getHighSizeLimit()
	{
		return entries.length;
	}
	/**
	 * Swaps two slots; either may be null.
	 */
	private void exchange(int index1, int index2)
	{
		Entry e = entries[index1];
		e = e == null ? entries[index2] : e.assign(index2);
		if(e != null)
			e.assign(index1);
	}
	
	public E getElement() throws Exception
	{
		return getElement(-1);
	}

	protected void logOnClosed(int logLevel)
	{
		if(LogUtils.isLoggable(log, logLevel))
			LogUtils.log(log, logLevel, "the pool \"" + this + "\" is closing or already closed", null);
	}
	
	/**
	 * Returns a free element from the pool or <code>null</code> if this pool was closed and no new
	 * element could be created.
	 */
	public E getElement(long timeout) throws Exception
	{
		// The wait is created before locking and always stopped in the outer finally.
		Wait w = new Wait(new WaitForElement(this, timeout));
		try
		{
			Entry e;
			synchronized(this)
			{
				countOfGet++;
				while(true) // break: a new entry (e) was started, return: closed or an existing element provided
				{
					boolean debug = log.isDebugEnabled();
					if(closed)
					{
						logOnClosed(LogUtils.LEVEL_WARNING);
						return null;
					}
					boolean create = false;
					if(size == 0)
					{
						if(debug)
							log.debug("the pool \"" + this + "\" is empty, attempting to create an element ...");
						create = true;
					}
					else if(entries[size - 1].usage != 0 && size < entries.length)
					{
						if(debug)
							log.debug("all the existing elements in the pool \"" + this + "\" are in use; attempting to create a new element ...");
						create = true;
					}
					if(create)
					{
						// null means every free slot already holds an entry whose element is still
						// being created.
						if((e = startCreate(w, entries.length)) == null)
						{
							// no free entry left, the creation of the remaining ones is in progress
							if(debug)
								log.debug("the creation of all the elements is in progress, waiting until an element is available ...");
							w.doWait(this);
							continue;
						}
						// else: new entry created -> go to create a new element
						if(debug)
							log.debug("creating an element at the position " + e.index + " ...");
						break; // create a new element
					}
					
					// the least used element is the last one of the used range
					// NOTE: size is invariably > 0
					int i = size - 1;
					e = entries[i];
					if(e.usage < getUsageLimit())
					{
						// A null element inside the used range belongs to an entry still being
						// pre-instantiated.
						if(e.element == null)
						{
							if(!e.isPreInstantiating())
								throw new IllegalStateException("null-element at index " + i + " in the pool \"" + this + "\" and pre-instantiating not in progress");
							if(debug)
								log.debug("element at index " + i + " doesn't exist and the pre-instantiation is still in progress, waiting ...");
							w.doWait(this);
							continue;
						}
						e.usage++;
						if(e.usage > maxUsed)
							maxUsed = e.usage;
						// Re-sorts after the usage change, so the least used element is again
						// last.
						update();
						e.updateLastUsedTimestamp();
						
						if(debug)
							log.debug("existing element \"" + e.element + "\" (usage=" + e.usage + ") provided by " + this);
						return e.element;
					}
					w.doWait(this);
				}
			}
			
			// New entry created, its element is created outside the synchronized block
			boolean debug = log.isDebugEnabled();
			E element = null;
			try
			{
				// Created outside the lock so other callers are not blocked. On null, the finally
				// below still runs endCreate(), which removes the entry.
				if((element = newElementSynchronously(() -> newElement(w.getRemainingTime(this)))) == null)
				{
					return null;
				}
			}
			finally
			{
				E discardedElement = null;
				try
				{
					synchronized(this)
					{
						// Discarded unless endCreate takes it, also when endCreate throws.
						discardedElement = element;
						if(endCreate(w, e, element))
						{
							discardedElement = null;
							e.usage = 1;
							e.updateLastUsedTimestamp();
							if(maxUsed < 1)
								maxUsed = 1;
							sumUsage += (e.usage - 1);
							update();
						}
						else
						{
							element = null;
						}
					}
				}
				finally
				{
					// The discarded element is closed only after the lock is released.
					if(discardedElement != null)
						closeSynchronously(discardedElement);
				}
			}
			if(debug)
				log.debug("new element \"" + e.element + "\" provided by " + this);
			return element;
		}
		finally
		{
			w.stop();
		}
	}
	/**
	 * Reserves the first null slot between size and maxIndex with an element-less placeholder of
	 * usage 0. Returns null if there is none or creation is refused.
	 */
	private synchronized Entry startCreate(Wait w, int maxIndex) throws PoolTimeoutException, InterruptedException
	{
		boolean debug = log.isDebugEnabled();
		if(w != null)
			waitUntilElementCreationAllowed(w);
		else if(!isElementCreationAllowed())
		{
			if(debug)
				log.debug("element-creation prohibited");
			return null;
		}
		for(int i = size; i < maxIndex; i++)
		{
			Entry e = entries[i];
			if(e == null)
			{
				if(debug)
					log.debug("starting the creation of a new element at the index " + i);
				e = new Entry(null);
				e.usage = 0;
				e.assign(i);
				return e;
			}
		}
		if(debug)
			log.debug("no free entries found between the indexes " + size + " and " + maxIndex + ", refusing to create a new element");
		
		return null;
	}
	/**
	 * Shifts the following entries left up to the first null, keeping non-null entries contiguous,
	 * e.g. removing index 1 of [a,b,c,null] gives [a,c,null,null].
	 */
	private void remove(Entry entry)
	{
		int n = entry.index;
		while(true)
		{
			entries[n++] = null;
			if(n >= entries.length || (entry = entries[n]) == null)
				return;
			entry.assign(n - 1);
		}
	}
	private synchronized boolean endCreate(Wait w, Entry entry, E element) throws PoolTimeoutException, InterruptedException
	{
		boolean debug = log.isDebugEnabled();
		try
		{
			if(w != null)
			{
				try
				{
					waitUntilElementCreationAllowed(w);
				}
				catch(PoolTimeoutException | InterruptedException ex)
				{
					// The slot is freed; the caller closes the new element.
					remove(entry);
					throw ex;
				}
			}
			else if(!isElementCreationAllowed())
			{
				if(debug)
					log.debug("element-creation not allowed in pool \"" + this + "\"; discarding the new element \"" + element + "\" ...");
				remove(entry);
				return false;
			}
			if(closed)
			{
				// the new element will be discarded
				if(debug)
					log.debug("pool \"" + this + "\" is closing or already closed; discarding the new element \"" + element + "\" ...");
				return false;
			}
			// A negative timestamp marks an entry that was removed while its element was being
			// created.
			if(entry.lastUsedTimestamp < 0)
			{
				// the entry has been removed
				if(debug)
					log.debug("entry \"" + entry + "\"no longer exists; discarding the new element \"" + element + "\" ...");
				return false;
			}
			if(element == null)
			{
				if(debug)
					log.debug("no element could be created for the entry \"" + entry + "\"; removing the entry ...");
				remove(entry);
				return false;
			}
			entry.attach(element);
			// Moves the completed entry to slot size so it joins the used range before size grows.
			exchange(entry.index, size);
			if(debug)
				log.debug("new element \"" + element + "\" assigned to the index " + size);
			if(++size > maxSize)
				maxSize = size;
			return true;
		}
		finally
		{
			// Wakes one waiter whatever the outcome, including failures.
			notify();
		}
	}
	@Override
	@Deprecated
	public void release(E e)
	{
		release(e.poolEntry);
	}
	@Override
	protected void release(AbstractPool<E>.Entry e)
	{
		run(nonSynchronizedActions ->
		{
			Entry entry = getEntryAndCheckPoolAssignment(e);
			boolean debug = log.isDebugEnabled();
			String elementDescription = debug && e.element != null ? e.element.toString() : null;
			entry.usage--;
			entry.updateLastUsedTimestamp();
			// Only an unused entry can act on a pending close request and be removed.
			if(entry.usage == 0)
			{
				if(entry.handleCloseRequest(nonSynchronizedActions))
					remove(entry);
			}
			update();
			notify(); // an element has just been returned to the pool or closed
			if(debug)
				log.debug("element \"" + elementDescription + "\" (usage=" + entry.usage + ") returned to " + this);
			return null;
		});
	}
	@Override
	Iterable<Entry> getEntries(Collection<Runnable> nonSynchronizedActions)
	{
		// Iterates the first size slots. remove() defers destruction to the given actions and
		// clears the slot without re-sorting.
		return () -> new FixedSizeIterator<Entry>(size)
		{
			@Override
			protected Entry next(int position)
			{
				return entries[position];
			}
			protected void remove(int position)
			{
				if(nonSynchronizedActions == null)
					throw new UnsupportedOperationException("removing elements not supported, it the no target-collection provided for the actions which mustn't be called in a synchronized block");
				Entry e = entries[position];
				e.destroy(nonSynchronizedActions);
				entries[position] = null;
			}
		};
	}
	@Override
	public synchronized int getCurrentSize()
	{
		return size;
	}
	@Override
	void update()
	{
		// Example: usages [3,1,1,placeholder,null] give size 3 and firstMinUsg 1.
		Arrays.sort(entries, Comparator.nullsLast(Comparator.<Entry>naturalOrder()));
		size = 0;
		firstMinUsg = -1;
		UsageBasedPool<E>.Entry e;
		for(int i = entries.length - 1; i >= 0; i--)
		{
			if((e = entries[i]) != null)
			{
				e.index = i;
				if(e.element != null)
				{
					if(size == 0)
						size = i + 1;
					if(firstMinUsg < 0 || e.usage == entries[firstMinUsg].usage)
						firstMinUsg = i;
				}
			}
		}
		if(firstMinUsg < 0)
			firstMinUsg = 0;
	}
}
