package org.torrevio.commons.flowcontrol.operationmanager;

/**
 * Code that performs an operation marks its begin and finish here, and handlers bound through
 * OperationManagerBinder observe those marks.
 */
public interface OperationManagerTrigger<O extends Enum<? extends IsOperation>> {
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
     */
    boolean operationFinished(O operation, boolean wasCanceled);

}
