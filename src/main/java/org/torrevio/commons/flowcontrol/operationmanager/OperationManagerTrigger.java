package org.torrevio.commons.flowcontrol.operationmanager;

/**
 * Code that performs an operation marks its begin and finish here, and handlers bound through
 * OperationManagerBinder observe those marks.
 */
public interface OperationManagerTrigger<O extends Enum<? extends IsOperation>> extends HasPendingOperations<O> {
    /**
     *
     * Marks the given operation as beginning.
     *
     * @param operation a valid application operation
     */
    void operationBeginning(O operation);

    /**
     *
     * Marks the given operation as finished.
     *
     * @param operation a valid application operation
     * @param success true if the operation ended well.
     * @return true if the operation was pending.
     */
    boolean operationFinished(O operation, boolean success);

}
