/*
 * A single GWT event type that carries any enum event constant together with its parameters, so
 * one GWT Type serves every enum event and receivers tell them apart through getEvent. fire builds
 * an instance and hands it to the bus, with or without a source; dispatch forwards it to
 * Handler.onEventFired.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.eventbus.IsEvent;

class GwtEventFiredEvent<E extends Enum<? extends IsEvent>> extends GwtEvent<GwtEventFiredEvent.Handler> {
    private E event;
    private Object[] params;

    public static HandlerRegistration register(EventBus eventBus, Handler handler) {
        return eventBus.addHandler(TYPE, handler);
    }

    public static <E extends Enum<? extends IsEvent>> void fire(EventBus eventBus, E event,
        Object source, Object... params) {
        if (TYPE != null) {
            GwtEventFiredEvent<E> gwtEvent = new GwtEventFiredEvent<E>(event, params);
            // GWT refuses a null source: an owner-less controller fires without one.
            if (source == null)
            	eventBus.fireEvent(gwtEvent);
            else
            	eventBus.fireEventFromSource(gwtEvent, source);
        }
    }

    public interface Handler extends EventHandler {
        void onEventFired(GwtEventFiredEvent<? extends Enum<? extends IsEvent>> gwtEventFiredEvent);
    }

    private GwtEventFiredEvent(E event, Object... params) {
        this.event = event;
        // Keeps the varargs array as it was received; getParams returns that same array.
        this.params = params;
    }

    /**
     * The one shared type key: every handler added with it receives every fired instance, whatever
     * enum constant it carries.
     */
    public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<Handler>();

    @Override
    public final GwtEvent.Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onEventFired(this);
    }

    public E getEvent() {
        return event;
    }

    public Object[] getParams() {
        return params;
    }
}
