package org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus;

import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.eventbus.EventBus;
import org.torrevio.commons.flowcontrol.eventbus.EventHandler;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;

/**
 * Adapts enum-keyed events onto a GWT bus by wrapping each one in a GwtEventFiredEvent.
 */
public class GwtEventBusImpl<E extends Enum<? extends IsEvent>> implements EventBus<E> {
	private com.google.web.bindery.event.shared.EventBus gwtEventBus;

	private static class GwtEventBusBindRegistration implements BindRegistration {
		private HandlerRegistration eventBusHandlerRegistration;

		public GwtEventBusBindRegistration(HandlerRegistration eventBusHandlerRegistration) {
			this.eventBusHandlerRegistration = eventBusHandlerRegistration;
		}

		@Override
		public void unbind() {
			eventBusHandlerRegistration.removeHandler();
		}
	}

	public GwtEventBusImpl(com.google.web.bindery.event.shared.EventBus eventBus) {
		// Checked only when assertions are enabled; otherwise a null bus fails on the first bind
		// or fire.
		assert eventBus != null : "El handler manager no puede ser nulo";
		this.gwtEventBus = eventBus;
	}

	@Override
	public BindRegistration bindEvent(final E event, final EventHandler<E> handler) {
		// Every binding sees every fired event and keeps only those equal to its own enum
		// constant.
		HandlerRegistration handlerRegistration = gwtEventBus.addHandler(GwtEventFiredEvent.TYPE, new GwtEventFiredEvent.Handler() {
			@Override
			public void onEventFired(GwtEventFiredEvent<?> gwtEvent) {
				if (gwtEvent.getEvent().equals(event)) {
					handler.handleEvent(gwtEvent.getSource(), event, gwtEvent.getParams());
				}
			}
		});
		return new GwtEventBusBindRegistration(handlerRegistration);
	}

	@Override
	public void fireEvent(final E event, Object... params) {
		// Fired with no source. The params varargs array reaches handlers as the same array
		// instance.
		gwtEventBus.fireEvent(new GwtEventFiredEvent<E>(event, params));
	}

	@Override
	public Object asEventBus() {
		// Returns the wrapped GWT bus itself, not this adapter.
		return this.gwtEventBus;
	}
}
