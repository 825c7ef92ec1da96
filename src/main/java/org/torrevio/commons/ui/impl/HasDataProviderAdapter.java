/*
 * Holds one DataProvider reference per named field of a widget, and hands the same adapter back
 * from a static map so every caller asking for that field shares it. forField creates adapters
 * lazily, and cleanAdapters drops every entry owned by a given widget.
 */
package org.torrevio.commons.ui.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.torrevio.commons.model.dataprovider.DataProvider;
import org.torrevio.commons.ui.HasDataProvider;
import org.torrevio.commons.ui.IsWidget;

/**
 * Class that simulates properties of a bean.
 */
public class HasDataProviderAdapter<T> implements HasDataProvider<T> {
    protected DataProvider<T> dataProvider;

    public void setDataProvider(DataProvider<T> dataProvider) {
        this.dataProvider = dataProvider;
    }

    public DataProvider<T> getDataProvider() {
        return dataProvider;
    }

    /**
     * Shared by all callers for the life of the class. Entries leave only through cleanAdapters.
     */
    private static final Map<Field, HasDataProviderAdapter<?>> globalFields = new HashMap<>();

    public static <T> HasDataProviderAdapter<T> forField(String fieldName, IsWidget fieldOwner) {
        Field field = new Field(fieldName, fieldOwner);
        @SuppressWarnings("unchecked")
        HasDataProviderAdapter<T> adapter = (HasDataProviderAdapter<T>) globalFields.get(field);
        if (adapter == null) {
            adapter = new HasDataProviderAdapter<T>();
            globalFields.put(field, adapter);
        }
        return adapter;
    }

    /**
     * The cast to Object makes this call the other overload. Without it the call would resolve to
     * this method and recurse.
     */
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
