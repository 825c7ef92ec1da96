/*
 * Called when an operation begins and again when it finishes, with a success flag.
 */
package org.torrevio.commons.flowcontrol.operationmanager;

public interface OperationHandler<O extends Enum<? extends IsOperation>> {
    void onOperationBeginning(Object sender, O operation);

    void onOperationFinished(Object sender, O operation, boolean success);
}
