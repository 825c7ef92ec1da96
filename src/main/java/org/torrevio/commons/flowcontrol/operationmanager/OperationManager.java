package org.torrevio.commons.flowcontrol.operationmanager;

/**
 *
 * The main operation manager flow control element. Here go the main flow control operations
 *
 */
public interface OperationManager<O extends Enum<? extends IsOperation>> extends OperationManagerBinder<O>, OperationManagerTrigger<O> {

}
