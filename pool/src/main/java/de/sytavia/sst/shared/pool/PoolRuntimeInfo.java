/*
 * Read-only view of a pool's current size, elements in use and waiting callers.
 */
package de.sytavia.sst.shared.pool;

public interface PoolRuntimeInfo
{
	int getCurrentSize();
	int getCountOfUsedElements();
	int getCountOfWaiters();
}
