/*
 * Turns operation start and finish into loading indicators: each stored loader is switched on when
 * an operation begins and off when it finishes, whatever the success flag.
 */
package org.torrevio.commons.flowcontrol.operationmanager.impl;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.ui.HasLoader;

public class HasLoaderOperationHandler<O extends Enum<? extends O> & IsOperation> implements OperationHandler<O> {
    private HasLoader[] loaders;

    /**
     * Package-private, so callers in other packages get instances through
     * OperationHandlerFactory.forLoaders; the array is stored as given, possibly null.
     */
    HasLoaderOperationHandler(HasLoader... loaders) {
        this.loaders = loaders;
    }

    @Override
    public void onOperationBeginning(Object sender, O operation) {
        if (loaders != null) {
            for (HasLoader loader : loaders) {
                loader.setLoading(true);
            }
        }

    }

    @Override
    public void onOperationFinished(Object sender, O operation, boolean success) {
        if (loaders != null) {
            for (HasLoader loader : loaders) {
                loader.setLoading(false);
            }
        }

    }

}
