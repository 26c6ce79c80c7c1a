/*
 * Unbounded pool of reusable elements kept in a concurrent queue. withElement borrows a queued
 * element, or creates one with newElement when the queue is empty, runs the operation on it, then
 * passes it to onReturn and queues it again.
 */
package de.sytavia.sst.shared.pool;

import de.sytavia.sst.shared.lang.Function1;
import de.sytavia.sst.shared.lang.TypedAutoCloseable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SimplePool<T, E extends Exception>
{
	private final Queue<T> queue = new ConcurrentLinkedDeque<>();
	
	public <R, E2 extends Exception> R withElement(Function1<T, R, E2> op) throws E, E2
	{
		// poll yields null when the queue is empty, which triggers creation below.
		AtomicReference<T> element = new AtomicReference<>(queue.poll());
		TypedAutoCloseable<E> returnToPool = () ->
		{
			T t = element.get();
			if(t != null)
			{
				onReturn(t);
				queue.add(t);
			}
		};
		Throwable e = null;
		try
		{
			T t;
			if((t = element.get()) == null)
			{
				// Storing the new element lets returnToPool queue it too, so the pool grows on
				// demand. If newElement throws, the reference stays null and nothing is queued.
				element.set(t = newElement());
			}
			return op.apply(t);
		}
		catch(Throwable e1)
		{
			e = e1;
			throw e1;
		}
		finally
		{
			if(returnToPool != null)
			{
				// When the operation failed, a failure in onReturn is added as suppressed so the
				// original exception still propagates. If onReturn throws, the element is dropped,
				// because add follows it.
				if(e != null)
				{
					try
					{
						returnToPool.close();
					}
					catch(Throwable e1)
					{
						e.addSuppressed(e1);
					}
				}
				else
					returnToPool.close();
			}
		}
	}
	protected void onReturn(T element) throws E
	{
	}
	protected abstract T newElement() throws E;
}
