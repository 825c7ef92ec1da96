/*
 * Both operation callbacks do nothing, so a subclass overrides just the one it needs; the type
 * parameter must be an enum that also implements IsOperation.
 */
package org.torrevio.commons.flowcontrol.operationmanager.impl;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;

public class OperationHandlerAdapter<O extends Enum<? extends O> & IsOperation> implements OperationHandler<O> {

    @Override
    public void onOperationBeginning(Object sender, O operation) {

    }

    @Override
    public void onOperationFinished(Object sender, O operation, boolean success) {

    }

}
