/*
 * Serves a value fixed at construction through the asynchronous fetch contract, but completes at
 * once within the call: it marks the operation begun, delivers the value, then marks it finished;
 * the requested properties are ignored.
 */
package org.torrevio.commons.model.dataprovider;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;

public class DataProviderAdapter<T> implements DataProvider<T> {
	private final T data;
	
	public DataProviderAdapter(T data){
		this.data = data;
	}

	@Override
	public <O extends Enum<? extends O> & IsOperation> void fetchData(
			Receiver<T> callback, O operation,
			OperationManagerTrigger<O> trigger, String... requiredProperties) {
		trigger.operationBeginning(operation);
		callback.success(data);
		// Success is hard-coded because nothing here can fail.
		trigger.operationFinished(operation, true);
	}

}
