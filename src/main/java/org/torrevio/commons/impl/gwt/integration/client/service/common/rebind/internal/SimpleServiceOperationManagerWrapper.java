/*
 * Collects the settings of one request through chained methods that each return this: a callback
 * receiver, an operation trigger, a queue name and required properties. Service code reads these
 * back through the getters once the call ends. For example, handleViolations takes the callback,
 * trigger and queue name from here. caller() discards its argument.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.integration.common.RequestManager;

public class SimpleServiceOperationManagerWrapper<T> implements RequestManager<T> {

	/**
	 * Binds an operation constant to its trigger, so later code can report the start and end of
	 * the operation without knowing the enum type O.
	 */
	public static class OperationTrigger<O extends Enum<? extends IsOperation>> {

		private O operation;
		private OperationManagerTrigger<O> trigger;

		public OperationTrigger(O operation, OperationManagerTrigger<O> trigger) {
			this.operation = operation;
			this.trigger = trigger;
		}


		public void operationBeginning() {
			trigger.operationBeginning(operation);
		}

		public void operationFinished(boolean success) {
			trigger.operationFinished(operation, success);
		}
	}

	/**
	 * Held with a wildcard type because the concrete operation enum is fixed only when
	 * performing() is called. A later call replaces the earlier trigger.
	 */
	private OperationTrigger<? extends Enum<? extends IsOperation>> operationTrigger;
	private Receiver<T> callback;

	private String queueName;

	private String[] requiredProperties;


	@Override
	public RequestManager<T> to(Receiver<T> callback){
		this.callback=callback;
		return this;
	}

	@Override
	public <O extends Enum<? extends IsOperation>> RequestManager<T> performing(O operation,OperationManagerTrigger<O> trigger){
		// Wraps the pair in an OperationTrigger and stores it. Only the most recent operation is
		// kept.
		return performing(new OperationTrigger<O>(operation,trigger));
	}

	private <O extends Enum<? extends IsOperation>> RequestManager<T> performing(OperationTrigger<O> operationTrigger) {
		this.operationTrigger=operationTrigger;
		return this;
	}

	public OperationTrigger<? extends Enum<? extends IsOperation>> getOperaTrigger(){
		return operationTrigger;
	}

	public Receiver<T> getCallback(){
		return callback;
	}

	@Override
	public RequestManager<T> caller(Object thisCaller){
		return this;
	}

	@Override
	public RequestManager<T> with(String... requiredProperties) {
		// A call with no arguments stores an empty array. The field stays null only if with() is
		// never called.
		this.requiredProperties=requiredProperties;
		return this;
	}

	@Override
	public RequestManager<T> queue(String queueName) {
		// A null or empty name is kept as given. handleViolations skips advancing a queue in both
		// cases.
		this.queueName=queueName;
		return this;
	}

	public String getQueueName() {
		return queueName;
	}

	public String[] getRequiredProperties() {
		return requiredProperties;
	}



	/**
	 * Nothing to do: the generated service fires the call by itself at the end of the current event.
	 */
	@Override
	public void fire() {
	}
}
