/*
 * Stores an enabled flag per widget field and tells an optional callback when the flag actually
 * flips. Adapters are created on first request through forField and kept in a static map keyed by
 * field name and owner. Repeated requests return the same instance until cleanAdapters removes
 * that owner's entries.
 */
package org.torrevio.commons.ui.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.torrevio.commons.ui.HasEnabled;
import org.torrevio.commons.ui.IsWidget;

/**
 * Class that simulates properties of a bean.
 *
 */
public class HasEnabledAdapter implements HasEnabled {
    protected boolean enabled = true;
    private OnChangeCommand<Boolean> onChangeCommand;

    public HasEnabledAdapter() {
    }

    public HasEnabledAdapter(boolean initialEnabledValue) {
        this.enabled = initialEnabledValue;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The comparison is made before assigning, so setting the current value again fires
        // nothing.
        boolean changed = enabled != this.enabled;
        this.enabled = enabled;
        if (onChangeCommand != null && changed) {
            onChangeCommand.execute(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    private static final Map<Field, HasEnabledAdapter> globalFields = new HashMap<>();

    public static <D> HasEnabledAdapter forField(String fieldName, IsWidget fieldOwner) {
        return forField(fieldName, fieldOwner, true);
    }

    /**
     * initialValue is used only when no adapter exists yet; an existing one keeps its current
     * flag.
     */
    public static HasEnabledAdapter forField(String fieldName, IsWidget fieldOwner, boolean initialValue) {
        Field field = new Field(fieldName, fieldOwner);
        HasEnabledAdapter adapter = globalFields.get(field);
        if (adapter == null) {
            adapter = new HasEnabledAdapter(initialValue);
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
            // Removal goes through the iterator so the key set is not changed behind it. fromField
            // must be non-null, since equals is called on it.
            if (fromField.equals(field.getFieldOwner())) {
                it.remove();
            }
        }
    }

    public final HasEnabledAdapter onChange(OnChangeCommand<Boolean> onChangeCommand) {
        this.onChangeCommand = onChangeCommand;
        return this;
    }
}
