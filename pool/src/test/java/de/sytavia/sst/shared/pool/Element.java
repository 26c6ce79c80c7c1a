/*
 * Pooled element for the pool tests, whose id comes from its factory and whose closing only sets a
 * flag the tests can check. The nested factory keeps each created element in creation order,
 * counts how many creations overlap and can be slowed by a delay, so tests can check concurrency
 * limits and which elements were closed.
 */
package de.sytavia.sst.shared.pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pooled element of the tests, and its factory, which records what it created.
 */
class Element extends AbstractIdentifiablePooledElement {
	final Object id;
	final Object[] parameters;
	volatile boolean closed;

	Element(Object id, Object[] parameters) {
		this.id = id;
		this.parameters = parameters;
	}

	@Override
	protected Object getId() {
		return id;
	}

	@Override
	public void trulyClose() {
		closed = true;
	}

	@Override
	public String toString() {
		return "element " + id;
	}

	static class Factory implements IElementFactory<Element> {
		final List<Element> created = new ArrayList<>();
		final AtomicInteger concurrent = new AtomicInteger(), maxConcurrent = new AtomicInteger();
		long delay;

		@Override
		public Element createPooledElement(Object[] creationParameters) throws Exception {
			// Records the peak of overlapping calls: with two creations inside the sleep at once,
			// concurrent is 2 and maxConcurrent becomes at least 2; the finally lowers concurrent
			// again even when the sleep is interrupted or creation fails.
			maxConcurrent.accumulateAndGet(concurrent.incrementAndGet(), Math::max);
			try {
				Thread.sleep(delay);
				// Creation and the append hold the factory's lock, the same one count and closed
				// take, so an id derived from the list size matches the element's place in the
				// list even across threads.
				synchronized(this) {
					Element e = new Element(id(creationParameters), creationParameters);
					created.add(e);
					return e;
				}
			} finally {
				concurrent.decrementAndGet();
			}
		}

		/**
		 * By default the id is the number of elements created before, so the first element gets 0
		 * and the second 1; subclasses replace this.
		 */
		Object id(Object[] creationParameters) {
			return created.size();
		}

		synchronized int count() {
			return created.size();
		}

		synchronized long closed() {
			return created.stream().filter(e -> e.closed).count();
		}

		@Override
		public String toString() {
			return "factory" + Arrays.toString(created.toArray());
		}
	}
}
