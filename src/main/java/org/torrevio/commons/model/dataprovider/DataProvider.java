package org.torrevio.commons.model.dataprovider;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;

/**
 * Fetches data of type T for the callback, marking the operation begun and finished on the trigger.
 */
public interface DataProvider<T> {

	<O extends Enum<? extends O> & IsOperation> void fetchData(Receiver<T> callback, O operation,
			OperationManagerTrigger<O> trigger, String... requiredProperties);

}
