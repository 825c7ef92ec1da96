/*
 * Holds a text value per widget field, null until set, and passes each real change to an optional
 * callback. forField returns one shared adapter per field name and owner from a static map. The
 * adapter is created on first request and held until cleanAdapters removes the owner's entries.
 */
package org.torrevio.commons.ui.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.torrevio.commons.ui.HasText;
import org.torrevio.commons.ui.IsWidget;

/**
 * Class that simulates properties of a bean.
 */
public class HasTextAdapter implements HasText {
    protected String value;
    private OnChangeCommand<String> onChangeCommand;

    public HasTextAdapter() {
    }

    public HasTextAdapter(String initialValue) {
        this.value = initialValue;
    }

    public void setText(String value) {
        // Objects.equals treats two nulls as equal and never calls a method on null. So null to
        // null is no change, while null to "a" counts as one.
        boolean changed = !Objects.equals(value, this.value);
        this.value = value;
        if (onChangeCommand != null && changed) {
            onChangeCommand.execute(value);
        }
    }

    public String getText() {
        return value;
    }

    private static final Map<Field, HasTextAdapter> globalFields = new HashMap<>();

    public static <D> HasTextAdapter forField(String fieldName, IsWidget fieldOwner) {
        Field field = new Field(fieldName, fieldOwner);
        HasTextAdapter adapter = globalFields.get(field);
        if (adapter == null) {
            // Unlike the constructor that takes a value, adapters made here always start with null
            // text.
            adapter = new HasTextAdapter();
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

    public final HasTextAdapter onChange(OnChangeCommand<String> onChangeCommand) {
        this.onChangeCommand = onChangeCommand;
        return this;
    }
}
