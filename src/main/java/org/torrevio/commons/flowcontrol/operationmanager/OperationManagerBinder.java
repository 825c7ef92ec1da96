package org.torrevio.commons.flowcontrol.operationmanager;

import org.torrevio.commons.flowcontrol.common.BindRegistration;

/**
 * This object is in charge of handling the operations state. It can be thought as a bridge between the presentation (UI
 * of Activity) and the operation execution.
 * <p>
 * Three bind styles are offered. The first fires for every run of one operation, the second only
 * until the first response, and the third for every operation whatever its type. The query methods
 * read state: isOpPending checks one operation, isBusy checks any, and getPendingOps gives a
 * count. Under these contracts a count of 0 matches isBusy returning false.
 */
public interface OperationManagerBinder<O extends Enum<? extends IsOperation>> extends HasPendingOperations<O> {
    /**
     *
     * Register a handler on an operation for the duration of the operation.
     *
     * @param operation the operation aginst which the handler register
     * @param listener a valid {@link OperationHandler}
     *
     * @return a regsitration on the operation
     */
    BindRegistration bindOperation(O operation, OperationHandler<O> listener);

    /**
     *
     * <p>
     * Register a handler on an operation for the duration of the operation.
     * </p>
     *
     * <p>Works like bindOperation but the operation will be unbinded after the first response</p>
     *
     * @param operation the operation aginst which the handler want to register
     * @param listener a valid {@link OperationHandler}
     *
     * @return a regsitration on the operation
     */
    BindRegistration bindOperationOnce(O operation, OperationHandler<O> listener);

    /**
     *
     * <p>
     * Register a handler on the running operations.
     *
     *
     * A valid operation parameter is not needed because the handler will be fired for any kind of operation</p>
     *
     * @param listener a valid {@link OperationHandler}
     *
     * @return a regsitration on the operation
     */
    BindRegistration bindOperationsRunning(OperationHandler<O> listener);

    /**
     *
     * This flag determines if a desired operation is now running.
     *
     * @param operation a valid operation
     *
     * @return true if the operation is now runnig
     */
    boolean isOpPending(O operation);

    /**
     *
     * This method returns true if some operation is now running.
     *
     * @return true if the some operation is now running
     */
    boolean isBusy();

    /**
     *
     * Returns the number of running operations
     *
     * @return the number of running operations
     */
    default int getPendingOps() {
        return getPendingOpCount();
    }
}
