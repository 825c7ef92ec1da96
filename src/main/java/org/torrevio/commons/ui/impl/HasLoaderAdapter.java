/*
 * Keeps a loading flag per widget field, starting false, and calls an optional callback only on a
 * real change. forField caches one adapter per name and owner in a static map until cleanAdapters
 * drops that owner's entries.
 */
package org.torrevio.commons.ui.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.torrevio.commons.ui.HasLoader;
import org.torrevio.commons.ui.IsWidget;

/**
 * Class that simulates properties of a bean.
 */
public class HasLoaderAdapter implements HasLoader {
    protected boolean loading;
    private OnChangeCommand<Boolean> onChangeCommand;

    @Override
    public void setLoading(boolean loading) {
        // Example: with loading false, setLoading(false) sets changed to false and skips the
        // callback, while setLoading(true) fires it with true.
        boolean changed = loading != this.loading;
        this.loading = loading;
        if (onChangeCommand != null && changed) {
            onChangeCommand.execute(loading);
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private static final Map<Field, HasLoaderAdapter> globalFields = new HashMap<>();

    public static <D> HasLoaderAdapter forField(String fieldName, IsWidget fieldOwner) {
        Field field = new Field(fieldName, fieldOwner);
        HasLoaderAdapter adapter = globalFields.get(field);
        if (adapter == null) {
            adapter = new HasLoaderAdapter();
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

    /**
     * Only one callback is held, so a later call replaces the earlier one. Returns this for
     * chaining.
     */
    public final HasLoaderAdapter onChange(OnChangeCommand<Boolean> onChangeCommand) {
        this.onChangeCommand = onChangeCommand;
        return this;
    }

}
