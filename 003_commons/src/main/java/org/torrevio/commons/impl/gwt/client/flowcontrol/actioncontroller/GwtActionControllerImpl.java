package org.torrevio.commons.impl.gwt.client.flowcontrol.actioncontroller;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.actioncontroller.ActionController;
import org.torrevio.commons.flowcontrol.actioncontroller.ActionHandler;
import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.common.BindRegistration;

/**
 * Actions travel as GwtActionInvokedEvent on the shared bus. Each binding listens to every
 * invocation and filters by action.
 */
public class GwtActionControllerImpl<A extends Enum<? extends IsExternalAction>> implements ActionController<A> {

	private EventBus eventBus;

	/**
	 * Wraps the single bus registration made by bindAction, so unbind detaches that one handler.
	 */
	private static class GwtActionControllerBindRegistration implements BindRegistration {
		private HandlerRegistration invokedActionHandlerRegistration;

		public GwtActionControllerBindRegistration(HandlerRegistration invokedActionHandlerRegistration) {
			this.invokedActionHandlerRegistration = invokedActionHandlerRegistration;
		}

		@Override
		public void unbind() {
			invokedActionHandlerRegistration.removeHandler();
		}
	}

	public GwtActionControllerImpl(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public BindRegistration bindAction(final A action, final ActionHandler<A> handler) {
		// Every binding receives every invoked action, so dispatch cost grows with the number of
		// bindings, whatever the action.
		HandlerRegistration handlerRegistration = eventBus.addHandler(GwtActionInvokedEvent.TYPE, new GwtActionInvokedEvent.Handler() {
			@Override
			public void onActionInvoked(GwtActionInvokedEvent<?> event) {
				// Actions must be non-null: a null action in the event would throw here, in every
				// binding.
				if (event.getAction().equals(action)) {
					handler.handleAction(event.getSource(), action, event.getParams());
				}
			}
		});
		GwtActionControllerBindRegistration reg = new GwtActionControllerBindRegistration(handlerRegistration);
		return reg;
	}

	@Override
	public void invokeAction(A action, Object... params) {
		// Fired with no source. The varargs array reaches handlers as the same array instance.
		eventBus.fireEvent(new GwtActionInvokedEvent<A>(action, params));
	}

}
