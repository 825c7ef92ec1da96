package org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.eventbus.IsEvent;

/**
 * Carrier event: the enum constant and its params ride inside one GWT event type.
 */
class GwtEventFiredEvent<E extends Enum<? extends IsEvent>> extends GwtEvent<GwtEventFiredEvent.Handler> {

	private E event;
	private Object[] params;

	public static HandlerRegistration register(EventBus eventBus, Handler handler) {
		return eventBus.addHandler(TYPE, handler);
	}

	/**
	 * Unlike fireEvent on the adapter, this attaches a source, which handlers then read through
	 * getSource().
	 */
	public static <E extends Enum<? extends IsEvent>> void fire(EventBus eventBus, E event, Object source, Object... params) {
		if (TYPE != null) {
			GwtEventFiredEvent<E> gwtEvent = new GwtEventFiredEvent<E>(event, params);
			eventBus.fireEventFromSource(gwtEvent, source);
		}
	}

	GwtEventFiredEvent(E event, Object... params) {
		this.event = event;
		this.params = params;
	}

	public interface Handler extends EventHandler {
		void onEventFired(GwtEventFiredEvent<?> gwtEvent);
	}

	/**
	 * A single type for all event enums, so filtering by constant happens in each handler.
	 */
	public static final Type<GwtEventFiredEvent.Handler> TYPE = new Type<GwtEventFiredEvent.Handler>();

	@Override
	public final Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler h) {
		h.onEventFired(this);
	}

	public E getEvent() {
		return event;
	}

	public Object[] getParams() {
		return params;
	}

}
