package org.torrevio.commons.flowcontrol.operationmanager;

import org.torrevio.commons.flowcontrol.common.BindRegistration;

/**
 * This object is in charge of handling the operations state. It can be thought as a bridge between the presentation (UI
 * of Activity) and the operation execution.
 * 
 */
public interface OperationManagerBinder<O extends Enum<? extends IsOperation>> extends HasPendingOperations<O> {

	/**
	 * Bind an operation to the given handler.
	 * 
	 * @param operation
	 * @param handler
	 * @return the Handler will be unbind from the OperationManager when it gets destroyed.
	 */
	public BindRegistration bindOperation(O operation, OperationHandler<O> handler);

	/**
	 * Bind an operation to the given handler and unbind it once then it is called.
	 * 
	 * @param operation
	 * @param handler
	 * @return the Handler will be unbind from the OperationManager when it gets destroyed.
	 */
	public BindRegistration bindOperationOnce(O operation, OperationHandler<O> handler);

	/**
	 * Unlike bindOperation, this takes no operation argument, so the handler is not tied to one
	 * operation. Keep the returned BindRegistration to manage the binding.
	 */
	public BindRegistration bindOperationsRunning(OperationHandler<O> handler);
}
