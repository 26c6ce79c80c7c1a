package de.sytavia.sst.shared.pool;

/**
 * Pooled element with an ID. IdentifiablePool keys its entries by this ID.
 */
public abstract class AbstractIdentifiablePooledElement extends AbstractPooledElement {
	
	/**
	Returns the ID of the pooled element.
	 */
	protected abstract Object getId();
}
