package org.torrevio.commons.model.dataprovider;

import java.util.Collection;

import org.torrevio.commons.flowcontrol.common.Callback;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;

/**
 * Fetches one page of T at a time, marking the operation begun and finished on the trigger.
 */
public interface PagedDataProvider<T> {

	<O extends Enum<? extends O> & IsOperation> void fetchData(Callback<Collection<T>, Throwable> callback, long start,
			long length, O operation, OperationManagerTrigger<O> trigger, String... requiredProperties);

	/**
	 * @return the lowest index a page may start at.
	 */
	long getMinIndexVisibleRange();

	/**
	 * @return the least number of rows fetched at once.
	 */
	long getMinFecthLength();

	/**
	 * @return the number of rows of all the pages.
	 */
	long getTotalCount();

}
