package org.torrevio.commons.flowcontrol.operationmanager;

import java.util.List;

/**
 * For a given moment, isBusy should agree with getPendingOpCount() > 0, and getPendingOpList
 * should agree with isOpPending.
 */
public interface HasPendingOperations<O extends Enum<? extends IsOperation>> {

	/**
	 * @return the number of pending operations.
	 */
	int getPendingOpCount();

	/**
	 * Indicates if any pending operation exists or not.
	 * 
	 * @return true if there are pending operations.
	 */
	boolean isBusy();

	/**
	 * Check if the operation is in pending state.
	 * 
	 * @return true if the operation is pending, false otherwise.
	 */
	boolean isOpPending(O operation);

	/**
	 * Returns the list of operations in pending state.
	 * 
	 * @return never null, that is empty if there is no operation pending at all.
	 */
	List<O> getPendingOpList();

}
