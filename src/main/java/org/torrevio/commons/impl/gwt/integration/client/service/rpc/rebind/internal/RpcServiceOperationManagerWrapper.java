/*
 * Holds what one service call reports to: its callback and an operation with its trigger. to and
 * performing store them and return this instance, so they chain in either order; the getters hand
 * them to the handlers that end the call. OperationTrigger binds an operation value to its trigger
 * under one type, so beginning and finishing it need no casts.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.integration.service.ServiceCallback;
import org.torrevio.commons.integration.service.ServiceOperationManager;

public class RpcServiceOperationManagerWrapper<T> implements ServiceOperationManager<T>
{
	public static class OperationTrigger<O extends Enum<? extends IsOperation>>
	{
		private O operation;
		private OperationManagerTrigger<O> trigger;

		public OperationTrigger(O operation, OperationManagerTrigger<O> trigger)
		{
			this.operation = operation;
			this.trigger = trigger;
		}

		public void operationBeginning()
		{
			trigger.operationBeginning(operation);
		}

		public void operationFinished(boolean success)
		{
			trigger.operationFinished(operation, success);
		}
	}

	/**
	 * Stays null until performing is called; the base service's end handlers then skip finishing
	 * an operation.
	 */
	private OperationTrigger<? extends Enum<? extends IsOperation>> operaTrigger;
	private ServiceCallback<T> callback;

	@Override
	public ServiceOperationManager<T> to(ServiceCallback<T> callback)
	{
		// A second call replaces the first callback.
		this.callback = callback;

		return this;
	}

	@Override
	public <O extends Enum<? extends IsOperation>> ServiceOperationManager<T> performing(O operation,
			OperationManagerTrigger<O> trigger)
	{
		return performing(new OperationTrigger<O>(operation, trigger));
	}

	private <O extends Enum<? extends IsOperation>> ServiceOperationManager<T> performing(OperationTrigger<O> operationTrigger)
	{
		this.operaTrigger = operationTrigger;

		return this;
	}

	public OperationTrigger<? extends Enum<? extends IsOperation>> getOperaTrigger()
	{
		return operaTrigger;
	}

	public ServiceCallback<T> getCallback()
	{
		return callback;
	}
}
