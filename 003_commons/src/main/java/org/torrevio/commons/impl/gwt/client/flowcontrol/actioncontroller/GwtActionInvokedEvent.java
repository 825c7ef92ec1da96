package org.torrevio.commons.impl.gwt.client.flowcontrol.actioncontroller;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;

/**
 * Bus event that carries one invoked action and its parameters.
 */
class GwtActionInvokedEvent<A extends Enum<? extends IsExternalAction>> extends GwtEvent<GwtActionInvokedEvent.Handler> {

	private A action;
	private Object[] params;

	public static HandlerRegistration register(EventBus eventBus, Handler handler) {
		return eventBus.addHandler(TYPE, handler);
	}

	/**
	 * Attaches the given source but passes no params, so handlers get an empty params array, not
	 * null.
	 */
	public static <A extends Enum<? extends IsExternalAction>> void fire(EventBus eventBus, A action, Object source) {
		if (TYPE != null) {
			GwtActionInvokedEvent<A> event = new GwtActionInvokedEvent<A>(action);
			eventBus.fireEventFromSource(event, source);
		}
	}

	GwtActionInvokedEvent(A action, Object... params) {
		this.action = action;
		this.params = params;
	}

	public interface Handler extends EventHandler {
		void onActionInvoked(GwtActionInvokedEvent<?> event);
	}

	/**
	 * One type key for every action enum, so handlers registered under it see all actions and must
	 * filter themselves.
	 */
	public static final Type<GwtActionInvokedEvent.Handler> TYPE = new Type<GwtActionInvokedEvent.Handler>();

	@Override
	public final Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler h) {
		h.onActionInvoked(this);
	}

	public A getAction() {
		return action;
	}

	public Object[] getParams() {
		return params;
	}

}
