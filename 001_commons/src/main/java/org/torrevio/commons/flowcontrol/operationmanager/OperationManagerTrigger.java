package org.torrevio.commons.flowcontrol.operationmanager;

/**
 * It indicates to the component classes when an specific operation is done.
 * 
 */
public interface OperationManagerTrigger<O extends Enum<? extends IsOperation>> extends HasPendingOperations<O> {

	/**
	 * Trigger the operationBeginning event.
	 * 
	 * @param operation
	 */
	public void operationBeginning(O operation);

	/**
	 * Trigger the operationFinished event.
	 * 
	 * @param operation
	 * @param mustUpdateUI if true, the UI must be updated after handling this event.
	 * @return true if it is required to update the UI, false otherwise.
	 */
	public boolean operationFinished(O operation, boolean mustUpdateUI);
}
