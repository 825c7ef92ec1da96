package org.torrevio.commons.ui;

/**
 * A loader that counts the operations under way: it is loading while the count is above zero.
 */
public interface HasPendingOperationsLoader {

	void operationBeginning();

	void operationFinished();

	int getPendingOpCount();

	void clearPendingOperations();

	boolean isLoading();

}
