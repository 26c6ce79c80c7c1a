package de.sytavia.sst.shared.pool;

import de.sytavia.sst.shared.collections.IteratorWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
{@linkplain de.sytavia.sst.shared.pool.AbstractPool Pool} 
of 
{@linkplain de.sytavia.sst.shared.pool.AbstractIdentifiablePooledElement identifiable elements},
each addressed by its ID.
 */
public class IdentifiablePool<E extends AbstractIdentifiablePooledElement> extends AbstractPool<E> {
	
	private static final Log log = LogFactory.getLog(IdentifiablePool.class);
	
	/**
	 * The entry keeps the element's ID from construction. It is the key in the elements map and is
	 * used again on removal.
	 */
	class Entry extends AbstractPool<E>.Entry {
		
		final Object id;
		
		/**
		Creates a new instance of the pool-entry with the specified pool-element.
		 */
		@SuppressWarnings("hiding")
		public Entry(E element) {
			super(element);
			// Read once. A later change of the element's ID does not move the entry to another
			// key.
			id = element.getId();
		}
		
		/**
		The ID of the entry's element.
		 */
		public String toString() {
			E element;
			// The element is read under the pool lock and may be null, in which case "<no ID>" is
			// printed.
			synchronized (IdentifiablePool.this) {
				element = this.element;
			}
			return "E[" + (element == null ? "<no ID>" : element.getId()) + "]";
		}
	}
	
	/**
	The currently existing elements.
	 */
	private final Map<Object, Entry> elements = new HashMap<>();
	
	/**
	The identifiers whose elements are currently being created. An 
	IdentifiablePool does not create duplicate elements for the same 
	identifier. 
	 */
	private final Set<Object> creatingElements = new HashSet<>();
	
	protected IdentifiablePool(IElementFactory<E> eFactory, Object[] creationParameters, 
		int lowSizeLimit, int usageLimit, long timeout) {
		this(UNNAMED, eFactory, creationParameters, lowSizeLimit, usageLimit, timeout);
	}
	
	protected IdentifiablePool(String name, IElementFactory<E> eFactory, Object[] creationParameters, 
		int lowSizeLimit, int usageLimit, long timeout) {
		this(name, eFactory, creationParameters, lowSizeLimit, usageLimit, timeout, false);
	}
	
	protected IdentifiablePool(String name, IElementFactory<E> elementFactory, Object[] creationParameters,
			int lowSizeLimit, int usageLimit, long timeout, boolean autoDestroy) {
		
		// High size limit -1 means unlimited, matching getHighSizeLimit.
		this(new PoolConfiguration<E>(
			name, elementFactory, creationParameters, lowSizeLimit, -1, usageLimit, timeout, autoDestroy));
	}
	
	/**
	Creates a new instance of the pool.
	 */
	protected IdentifiablePool(PoolConfiguration<E> configuration) {
		super(configuration);
	}

	/**
	Calls the {@link #newElement(Object, long) newElement(Object, long)} method with 
	the id of the {@link AbstractPool.Entry entry} e.
	 */
	@Override
	protected E newElement(AbstractPool<E>.Entry e, long timeout) throws Exception {
		// The entry must belong to this pool; the element is recreated for the entry's ID.
		IdentifiablePool<E>.Entry entry = getEntryAndCheckPoolAssignment(e);
		return newElement(entry.id, timeout);
	}
	
	/**
	Attempts to create a new instance of {@code E} with the 
	specified timeout and id. 
	The {@link #newElement(Object...)} 
	method is called with the arguments of {@link AbstractPoolConfiguration#getCreationParameters()} extended by 
	the specified id 
	and the timeout.
	 */
	private E newElement(Object id, long timeout) throws Exception {
		// The ID and the timeout are appended to the configured parameters. For example {a, b}
		// becomes {a, b, id, timeout}; null parameters give {id, timeout}.
		return newElement(
			ArrayUtils.addAll(
				configuration.getCreationParameters(), 
				id,
				timeout));
	}
	
	/**
	Returns an element of the specified ID.
	The method behaves like the {@link #getElement(Object, long) getElement(Object, long)} 
	but uses no timeout. 
 */
	public E getElement(Object id) throws Exception {
		return getElement(id, -1);
	}
	
	/**
	Returns an element of the specified ID, an existing one, if one exists that is available.
	
	@param id
		to address the element by its ID
	@param timeout
		the maximal amount of time the method waits 
		until an available element is acquired or
		an additional element is allowed to be created 
		(the value can be negative
		for no limitations)
	@return
		the acquired element, or null if the pool is closed 
	@throws Exception
		if the creation fails
	 */
	@SuppressWarnings("unchecked")
	public E getElement(Object id, long timeout) throws Exception {
		
		// One Wait spans all waits of this call, so the timeout bounds the total time, not each
		// wait. It is stopped in the outer finally.
		AbstractPool<E>.Wait w = new AbstractPool.Wait(timeout);
		try {
			
			int usageLimit = configuration.getUsageLimit();
			IdentifiablePool<E>.Entry e;
			
			/*
			Find and return an existing element or reserve a creation slot for the ID. Return
			null if the pool is closed.
			*/
			synchronized (this) {
				
				waitUntilElementCreationAllowed(w);
				
				while (true) {
					
					boolean debug = log.isDebugEnabled();
					
					// Checked again after every wake-up, so a close during the wait returns null.
					if (closed) return null;
					
					/*
					Find existing or reserved entry for the id provided. If the slot exists but is empty, we
					must wait until the pre-instantiation has finished.
					*/
					if ((e = elements.get(id)) == null) {
						
						/*
						No element for the ID exists. If an element creation is not already running for the
						id, we are responsible for starting it and break the loop.
						*/
						if (creatingElements.add(id)) break;
					}
					
					/*
					The key exists (creation slot may be still reserved) but it is not 
					usable when fully used. Wait until a change happens there, then 
					repeat from the beginning.
					*/
					else if (e.usage >= usageLimit) {}
					
					/*
					The key exists but the element is not usable (may happen during pre-instantiation 
					only). Wait until a change happens there and, then, repeat from the beginning.
					*/
					else if (e.element == null) {
						
						if (!e.isPreInstantiating()) 
							throw new IllegalStateException("null-element for id \"" 
										+ e.id + "\" in the pool \"" 
										+ this + "\" and pre-instantiating not in progress");
						
						if (debug) log.debug("element for id \"" 
							+ e.id + "\" doesn't exist and the pre-instantiation is still in progress, waiting ...");
					}
					
					/* 
					If we reach this block, the element exists and is usable.
					*/
					else {

						/*
						Element exists. Increase its usage, update the time when it was used, may trace debug
						information, and return it.
						*/
						e.usage++;
						e.updateLastUsedTimestamp();
						if (debug) log.debug("existing element \"" 
							+ e.element + "\" (usage=" + e.usage + ") provided for id=" + id + " by " + this);

						return e.element;
					}
					
					// Reached when another thread is creating the element for this ID, the element
					// is used up to usageLimit, or pre-instantiation is running. A notifyAll from
					// release or creation wakes it, and all checks repeat.
					w.doWait(this);
				}
			}
			
			/*
			A free creation slot has been found. Create a new element for the specified id.
			*/
			E createdElement = null;
			// Local flag, distinct from the field. It records a close seen under the lock so the
			// new element can be closed outside the lock.
			boolean closed = false;
			
			try {
				
				/*
				Create the element and verify that it has the requested ID.
				*/
				createdElement = newElementSynchronously(() -> newElement(id, w.getRemainingTime(this)));					
				// ObjectUtils.equals treats two null IDs as equal. A mismatching element is closed
				// before throwing so it is not left open.
				if (!ObjectUtils.equals(createdElement.getId(), id)) {
					closeSynchronously(createdElement);
					throw new IllegalStateException("the element-factory \"" 
						+ configuration.getElementFactory() + "\" has created a pool-element of the id \"" 
						+ createdElement.getId() + "\" on a request with the id \"" + id + "\"");
				}
				
				/*
				Register the entry for the created element.
				*/
				synchronized (this) {
					
					if (this.closed) closed = true;  // pool was closed meanwhile
					
					else { 
						
						/*
						Add a new entry for the new element, used once by the caller.
						*/
						waitUntilElementCreationAllowed(w);
						e = new Entry(createdElement);
						// Usage starts at 1 because the caller already holds the element.
						e.usage = 1;
						e.updateLastUsedTimestamp();
						elements.put(id, e);
					}

				}
				
				if (closed) {
					// The pool closed while the element was being created. The element is closed
					// and null is returned, as for a closed pool.
					closeSynchronously(createdElement);
					return null;
				}
				
				/*
				Return the newly created element.
				*/
				if (log.isDebugEnabled()) log.debug("new element \"" 
						+ e.element + "\" (usage=" + e.usage + ") provided for id=" + id + " by " + this);
				return e.element;
				
			} catch (PoolTimeoutException | InterruptedException ex) {
				// Creation not allowed again in time: the created element is closed, not kept.
				if (createdElement != null) closeSynchronously(createdElement);
				throw ex;
			} finally {
				
				/*
				Unregister the creation slot.
				*/
				synchronized (this) {
					
					// The slot is freed on every exit, failures included, so a waiting caller can
					// retry the creation for this ID.
					creatingElements.remove(id);

					/*
					Wake up all threads waiting in this pool.
					*/
					this.notifyAll();
				}
			}
			
		} finally {
			// Stops the Wait on every exit path, including exceptions.
			if (w != null) w.stop();
		}
	}
	
	/**
	-1, the number of elements is unlimited.
	 */
	@Override
	public int getHighSizeLimit() {
		return -1;
	}

	/**
	Returns the number of registered elements.
	
	@return
		the number of registered elements
	 */
	@Override
	public synchronized int getCurrentSize() {
		return elements == null ? 0 : elements.size();
	}
	
	/**
	Does nothing.
	 */
	@Override
	void update() {
		
	}
	
	/**
	No entries are filled by the pool.
	
	@return
		null
	 */
	@Override
	Runnable fillEntry() {
		return null;
	}
	
	/**
	Decreases the usage of the entry. If the entry is no longer used and its close request
	is handled, the entry is removed from the pool.
	 */
	@Override
	protected void release(AbstractPool<E>.Entry e) {
		
		run((nonSynchronizedActions) -> {
			
			// The entry must belong to this pool.
			IdentifiablePool<E>.Entry entry = getEntryAndCheckPoolAssignment(e);
			boolean debug = log.isDebugEnabled();
			// The description is taken before the usage changes and the entry may be removed, and
			// only when debug logging is on.
			String elementDescription = 
					debug && e.element != null ? e.element.toString() : null;
			entry.usage--;
			entry.updateLastUsedTimestamp();
	
			/*
			If the usage count has become 0, handle a pending close request and remove the entry
			if it has been closed.
			*/
			if (entry.usage == 0 && entry.handleCloseRequest(nonSynchronizedActions)) 
				elements.remove(entry.id);
	
			/*
			Wake up all threads waiting in this pool.
			*/
			this.notifyAll();
			
			if (debug)
					log.debug("element \"" + elementDescription 
						+ "\" (usage=" + entry.usage 
						+ ", id=" + entry.id + ") returned to " + this);

			return null;
		});
	}
	
	/**
	Returns the entries of the element map. Removing an entry by the iterator destroys it.
	 */
	@Override
	Iterable<Entry> getEntries(Collection<Runnable> nonSynchronizedActions) {
		// Removing through the returned iterator destroys the entry before it leaves the map.
		return elements == null ? 
				Collections.emptySet() : 
				new Iterable<Entry>() {
					@Override
					public Iterator<Entry> iterator() {
						return new IteratorWrapper<Entry>(elements.values().iterator()) {
							Entry lastEntry;
							@Override
							public Entry next() {
								// Remembered so remove() knows which entry to destroy.
								return lastEntry = super.next();
							}
							@Override
							public void remove() {
								if (lastEntry != null) lastEntry.destroy(nonSynchronizedActions);
								super.remove();
							}
						};
					}
				};
	}
}
