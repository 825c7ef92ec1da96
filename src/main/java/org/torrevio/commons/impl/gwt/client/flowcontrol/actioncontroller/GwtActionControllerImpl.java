package org.torrevio.commons.impl.gwt.client.flowcontrol.actioncontroller;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import java.util.HashSet;
import java.util.Set;

import org.torrevio.commons.flowcontrol.actioncontroller.ActionController;
import org.torrevio.commons.flowcontrol.actioncontroller.ActionHandler;
import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.common.BindRegistration;

/**
 * Each invocation travels as a GwtActionInvokedEvent on the shared bus. Every bound listener
 * receives every invocation and keeps only the ones for its own action.
 */
public class GwtActionControllerImpl<A extends Enum<? extends IsExternalAction>>
		implements ActionController<A> {

	private EventBus eventBus;

	private Object owner;

	private static class GwtActionControllerBindRegistration implements
			BindRegistration {

		private HandlerRegistration invokedActionHandlerRegistration;

		public GwtActionControllerBindRegistration(
				HandlerRegistration invokedActionHandlerRegistration) {
			this.invokedActionHandlerRegistration = invokedActionHandlerRegistration;
		}

		@Override
		public void unbind() {
			invokedActionHandlerRegistration.removeHandler();
		}
	}

	/**
	 * One entry per binding made by bindActionOnce, so the same handler can be bound once to
	 * several actions.
	 */
	private final Set<BindRegistration> onceRegistrations = new HashSet<BindRegistration>();

	/**
	 * Owner-less form: events are fired without a source.
	 */
	public GwtActionControllerImpl(EventBus eventBus) {
		this(eventBus, null);
	}

	public GwtActionControllerImpl(EventBus eventBus, Object owner) {
		this.eventBus = eventBus;
		this.owner = owner;
	}

	@Override
	public BindRegistration bindAction(final A action,
			final ActionHandler<A> handler) {

		final GwtActionControllerBindRegistration registration = new GwtActionControllerBindRegistration(
				null);
		registration.invokedActionHandlerRegistration = eventBus.addHandler(
				GwtActionInvokedEvent.TYPE, new GwtActionInvokedEvent.Handler() {

					@Override
					public void onActionInvoked(
							GwtActionInvokedEvent<? extends Enum<? extends IsExternalAction>> event) {

						// if the event has been launched with that action then it's for us
						if (event.getAction().equals(action)) {
							
							// if there are active action bounds with "once" capabilities
							if (!onceRegistrations.isEmpty()) {

								// remove and unregister the action handler
								// False when this binding was made with bindAction only. Unbinding
								// comes before the handler runs, so a once handler that invokes
								// its own action is not called again.
								if (onceRegistrations.remove(registration))
									registration.unbind();
							}
							
							// and finally invoke the handler passing the registered action
							handler.handleAction(event.getSource(), action, event.getParams());
						}
					}
				});

		return registration;
	}

	@Override
	public BindRegistration bindActionOnce(final A action,
			final ActionHandler<A> handler) {
		
		// The listener is registered first and then recorded here. That map entry is what turns
		// the listener off on its first matching event.
		BindRegistration registration = bindAction(action, handler);
		
		// store the registration for "once" actions
		onceRegistrations.add(registration);
		
		return registration;
	}

	@Override
	public void invokeAction(final A action , final Object... params) {
		// The owner becomes the event source and reaches handlers as their first argument.
		GwtActionInvokedEvent.fire(eventBus, action, owner, params);
	}
}
