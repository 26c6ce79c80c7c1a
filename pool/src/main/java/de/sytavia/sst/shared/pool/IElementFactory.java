package de.sytavia.sst.shared.pool;

/**
Class responsible for the creation of new pool-elements.
 */
public interface IElementFactory<E extends AbstractPooledElement> {

	/**
	Attempts to create a new pool-element. This method is called by the pool whenever 
	a new individual element needs to be created. 
	
	@param creationParameters 
		the creation-parameters provided by the pool
	@return
		the newly created element
	@throws Exception
		if an element can't be created for some reason 
	 */
	public E createPooledElement(Object[] creationParameters) throws Exception;
}
