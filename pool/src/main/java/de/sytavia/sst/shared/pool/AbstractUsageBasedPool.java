package de.sytavia.sst.shared.pool;

/**
Usage-based pool of elements that are handled as plain {@code AbstractPooledElement}s.
 */
public class AbstractUsageBasedPool extends UsageBasedPool<AbstractPooledElement> {
	
	/**
	Creates a new instance of the pool.
	 */
	public AbstractUsageBasedPool(IElementFactory eFactory, Object[] creationParameters, int min, int max, 
		int maxUsage, long timeout) {
		// Pools built without a name are called "<unnamed>".
		this(UNNAMED, eFactory, creationParameters, min, max, maxUsage, timeout);
	}
	
	/**
	Creates a new instance of the pool.
	 */
	public AbstractUsageBasedPool(String name, IElementFactory eFactory, Object[] creationParameters, 
		int min, int max, int maxUsage, long timeout) {
		// autoDestroy defaults to false.
		this(name, eFactory, creationParameters, min, max, maxUsage, timeout, false);
	}
	
	/**
	Creates a new instance of the pool.
	 */
	public AbstractUsageBasedPool(String name, IElementFactory eFactory, Object[] creationParameters, 
		int min, int max, int maxUsage, long timeout, boolean autoDestroy) {
		// Elements are typed as plain AbstractPooledElement; the raw factory is passed through
		// unchanged.
		super(
			name, 
			AbstractPooledElement.class, 
			eFactory, 
			creationParameters, 
			min, 
			max, 
			maxUsage, 
			timeout,
			autoDestroy);
	}
}
