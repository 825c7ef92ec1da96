/*
 * Derives a loading state from a count of operations still in progress rather than from a stored
 * flag, and notifies an optional callback when that state flips. Callers pair operationBeginning
 * with operationFinished. Adapters are shared per field name and owner through a static map that
 * forField fills and cleanAdapters empties per owner.
 */
package org.torrevio.commons.ui.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.torrevio.commons.ui.HasPendingOperationsLoader;
import org.torrevio.commons.ui.IsWidget;

/**
 * Class that simulates properties of a bean.
 */
public class HasPendingOperationsLoaderAdapter implements HasPendingOperationsLoader {
    private int pendingOperations;
    private OnChangeCommand<Boolean> onChangeCommand;

    @Override
    public void operationBeginning() {
        boolean prevLoading = isLoading();
        pendingOperations++;
        // Only the step from 0 to 1 notifies. For example, two begins give a count of 2 but only
        // one callback, with true.
        if (!prevLoading) {
            onLoadingValueChanged();
        }
    }

    @Override
    public void operationFinished() {
        boolean prevLoading = isLoading();
        pendingOperations--;
        // The count is clamped, so an extra finish at zero leaves it at 0, keeps loading false and
        // fires nothing.
        if (pendingOperations < 0) {
            pendingOperations = 0;
        }
        boolean curLoading = isLoading();
        // Continuing the example, finishing from 2 to 1 stays loading and is silent, while
        // finishing from 1 to 0 fires with false.
        if (prevLoading != curLoading) {
            onLoadingValueChanged();
        }
    }

    public void clearPendingOperations() {
        // Resets the count directly without calling onLoadingValueChanged, so the callback is not
        // told of the change.
        pendingOperations = 0;
    }

    public boolean isLoading() {
        return pendingOperations > 0;
    }

    @Override
    public int getPendingOpCount() {
        return pendingOperations;
    }

    /**
     * Hook method called when the loading state changes; notifies the
     * on-change command, if any.
     */
    protected void onLoadingValueChanged() {
        if (onChangeCommand != null) {
            onChangeCommand.execute(isLoading());
        }
    }

    public final HasPendingOperationsLoaderAdapter onChange(OnChangeCommand<Boolean> onChangeCommand) {
        this.onChangeCommand = onChangeCommand;
        return this;
    }

    private static final Map<Field, HasPendingOperationsLoaderAdapter> globalFields = new HashMap<>();

    public static <D> HasPendingOperationsLoaderAdapter forField(String fieldName, IsWidget fieldOwner) {
        Field field = new Field(fieldName, fieldOwner);
        HasPendingOperationsLoaderAdapter adapter = globalFields.get(field);
        if (adapter == null) {
            adapter = new HasPendingOperationsLoaderAdapter();
            globalFields.put(field, adapter);
        }
        return adapter;
    }

    public static void cleanAdapters(IsWidget fromOwner) {
        cleanAdapters((Object) fromOwner);
    }

    public static void cleanAdapters(Object fromField) {
        Iterator<Field> it = globalFields.keySet().iterator();
        while (it.hasNext()) {
            Field field = it.next();
            if (fromField.equals(field.getFieldOwner())) {
                it.remove();
            }
        }
    }
}
