/*
 * Stores a visible flag per widget field, true by default, and invokes an optional callback only
 * when the flag changes. forField lazily creates one adapter per field name and owner in a static
 * map and returns it on later requests. That lasts until cleanAdapters removes everything
 * belonging to that owner.
 */
package org.torrevio.commons.ui.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.torrevio.commons.ui.HasVisibility;
import org.torrevio.commons.ui.IsWidget;

/**
 * Class that simulates properties of a bean.
 *
 */
public class HasVisibilityAdapter implements HasVisibility {
    protected boolean visible = true;
    private OnChangeCommand<Boolean> onChangeCommand;

    public HasVisibilityAdapter() {
    }

    public HasVisibilityAdapter(boolean initialVisibleValue) {
        this.visible = initialVisibleValue;
    }

    @Override
    public void setVisible(boolean visible) {
        // For example, with visible true, setVisible(true) is silent and setVisible(false) fires
        // the callback with false.
        boolean changed = visible != this.visible;
        this.visible = visible;
        if (onChangeCommand != null && changed) {
            onChangeCommand.execute(visible);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    private static final Map<Field, HasVisibilityAdapter> globalFields = new HashMap<>();

    public static <D> HasVisibilityAdapter forField(String fieldName, IsWidget fieldOwner) {
        return forField(fieldName, fieldOwner, true);
    }

    /**
     * The two-argument forField passes true here; an adapter already in the map ignores
     * initialValue.
     */
    public static HasVisibilityAdapter forField(String fieldName, IsWidget fieldOwner, boolean initialValue) {
        Field field = new Field(fieldName, fieldOwner);
        HasVisibilityAdapter adapter = globalFields.get(field);
        if (adapter == null) {
            adapter = new HasVisibilityAdapter(initialValue);
            globalFields.put(field, adapter);
        }
        return adapter;
    }

    /**
     * Casting to Object selects the other overload instead of recursing into this one.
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

    public final HasVisibilityAdapter onChange(OnChangeCommand<Boolean> onChangeCommand) {
        this.onChangeCommand = onChangeCommand;
        return this;
    }
}
