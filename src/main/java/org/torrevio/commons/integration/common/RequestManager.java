package org.torrevio.commons.integration.common;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;

/**
 * The handle on one remote call, configured before the call is fired at the end of the current
 * event: where the result goes, the properties it must bring, the queue it waits in and the
 * operation it performs.
 */
public interface RequestManager<T> {

	RequestManager<T> to(Receiver<T> callback);

	/**
	 * The properties of the result that the call must bring along.
	 */
	RequestManager<T> with(String... requiredProperties);

	/**
	 * Calls on one queue run one after the other, in the order they were made.
	 */
	RequestManager<T> queue(String queueName);

	/**
	 * The operation is marked begun when the call is fired and finished when it answers.
	 */
	<O extends Enum<? extends IsOperation>> RequestManager<T> performing(O operation, OperationManagerTrigger<O> trigger);

	RequestManager<T> caller(Object thisCaller);

	/**
	 * Fires the call now rather than at the end of the current event, where the kind of service
	 * does not fire it by itself.
	 */
	void fire();
}
