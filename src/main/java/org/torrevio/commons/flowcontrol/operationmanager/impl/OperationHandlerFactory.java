/*
 * A static entry point that cannot be instantiated; forLoaders wraps the given loaders in a
 * handler that turns them on at operation start and off at finish.
 */
package org.torrevio.commons.flowcontrol.operationmanager.impl;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.ui.HasLoader;

public final class OperationHandlerFactory {

    private OperationHandlerFactory() {
    }

    public static <O extends Enum<? extends O> & IsOperation> OperationHandler<O> forLoaders(HasLoader... loaders) {
        return new HasLoaderOperationHandler<O>(loaders);
    }

}
