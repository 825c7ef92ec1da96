package org.torrevio.commons.impl.gwt.shared.common.util;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.ui.ValueListBox;

import java.util.Observable;
import java.util.Observer;

/**
 * Wraps a {@link ValueListBox} as an observable list. Changes to the list are pushed to the
 * widget as its acceptable values, once per scheduled update.
 */
public class WrappedValueListBoxAsList<T> extends ObservableArrayList<T> implements Observer {

    private ValueListBox<T> valueListBoxWidget;

    /**
     * True while a deferred push to the widget is scheduled, so many list changes produce one
     * setAcceptableValues call.
     */
    protected boolean pendingUpdate;

    public WrappedValueListBoxAsList(final ValueListBox<T> valueListBoxWidget) {
        super();
        this.valueListBoxWidget = valueListBoxWidget;
        // The list observes itself, so every change goes through update.
        this.addObserver(this);
    }

    @Override
    public void update(final Observable o, final Object arg) {
        if (!pendingUpdate) {
            pendingUpdate = true;
            Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {
                @Override
                public void execute() {

                    // Reset before pushing, so later changes schedule a new update.
                    pendingUpdate = false;
                    // Passes the list as it stands when the command runs.
                    valueListBoxWidget.setAcceptableValues(WrappedValueListBoxAsList.this);
                }
            });
        }
    }

}
