/*
 * Holds a typed value per widget field and calls an optional callback when the value changes by
 * equals. A static map keyed by field name and owner makes forField return the same adapter to
 * every caller for that field, and the initial value is used only on creation. cleanAdapters drops
 * all entries of an owner.
 */
package org.torrevio.commons.ui.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.torrevio.commons.ui.HasValue;
import org.torrevio.commons.ui.IsWidget;

/**
 * Class that simulates properties of a bean.
 */
public class HasValueAdapter<D> implements HasValue<D> {
    protected D value;
    private OnChangeCommand<D> onChangeCommand;

    public HasValueAdapter() {
    }

    public HasValueAdapter(D initialValue) {
        this.value = initialValue;
    }

    public void setValue(D value) {
        // A null new value counts as a change only if the old one was non-null. Otherwise D's
        // equals decides, so equal but distinct objects fire nothing.
        boolean changed = value == null ? this.value != null : !value.equals(this.value);
        this.value = value;
        if (onChangeCommand != null && changed) {
            onChangeCommand.execute(value);
        }
    }

    public D getValue() {
        return value;
    }

    private static final Map<Field, HasValueAdapter<?>> globalFields = new HashMap<>();

    public static <D> HasValueAdapter<D> forField(String fieldName, IsWidget fieldOwner) {
        return forField(fieldName, fieldOwner, null);
    }

    @SuppressWarnings("unchecked")
    public static <D> HasValueAdapter<D> forField(String fieldName, IsWidget fieldOwner, D initialValue) {
        Field field = new Field(fieldName, fieldOwner);
        HasValueAdapter<?> adapter = globalFields.get(field);
        if (adapter == null) {
            adapter = new HasValueAdapter<>(initialValue);
            globalFields.put(field, adapter);
        }
        // The cast is unchecked: an adapter first created for one D is returned as whatever D this
        // caller asks for.
        return (HasValueAdapter<D>) adapter;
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

    public final HasValueAdapter<D> onChange(OnChangeCommand<D> onChangeCommand) {
        this.onChangeCommand = onChangeCommand;
        return this;
    }
}
