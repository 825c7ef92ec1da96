/*
 * Carries an action enum value and its parameters over a GWT EventBus. fire builds the event and
 * sends it, and dispatch hands it to each Handler registered for TYPE, which reads getAction and
 * getParams. One static TYPE serves every action, so handlers must check getAction themselves.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.actioncontroller;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;

class GwtActionInvokedEvent<A extends Enum<? extends IsExternalAction>>
		extends GwtEvent<GwtActionInvokedEvent.Handler> {

	private A action;
	private Object[] params;

	public static HandlerRegistration register(EventBus eventBus, Handler handler) {
		return eventBus.addHandler(TYPE, handler);
	}

	/**
	 * The params array is stored as given, not copied, so every handler sees the same array, which
	 * may be empty.
	 */
	public static <A extends Enum<? extends IsExternalAction>> void fire(EventBus eventBus, A action,
			Object source, Object... params) {

		if (TYPE != null) {
			GwtActionInvokedEvent<A> event = new GwtActionInvokedEvent<A>(action, params);
			// Handlers read the source given here through getSource().
			// GWT refuses a null source: an owner-less controller fires without one.
			if (source == null)
				eventBus.fireEvent(event);
			else
				eventBus.fireEventFromSource(event, source);
		}
	}

	private GwtActionInvokedEvent(A action, Object... params) {
		super();
		this.action = action;
		this.params = params;
	}

	/**
	 * This is the routing key for the bus, so each fired action reaches every handler registered
	 * through register or addHandler with TYPE.
	 */
	public static final GwtEvent.Type<GwtActionInvokedEvent.Handler> TYPE = new GwtEvent.Type<GwtActionInvokedEvent.Handler>();

	@Override
	public final GwtEvent.Type<GwtActionInvokedEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onActionInvoked(this);
	}

	public interface Handler extends EventHandler {
		void onActionInvoked(GwtActionInvokedEvent<? extends Enum<? extends IsExternalAction>> event);
	}

	public A getAction() {
		return action;
	}

	public Object[] getParams() {
		return params;
	}
}
