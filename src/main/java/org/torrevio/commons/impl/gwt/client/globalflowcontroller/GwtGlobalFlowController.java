/*
 * Bundles a typed global event bus, operation manager and action controller over one shared GWT
 * EventBus and hands each out through final accessors. It also offers a helper that unbinds a
 * registration when its widget leaves the page.
 */
package org.torrevio.commons.impl.gwt.client.globalflowcontroller;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.globalflowcontroller.GlobalFlowController;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.ui.IsWidget;

public class GwtGlobalFlowController<E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>>
        implements GlobalFlowController<E, O, A> {
	/**
	 * Subclasses see these fields as the concrete GWT types, while the accessors return them as
	 * the interfaces.
	 */
	protected final GwtGlobalEventBusImpl<E> eventbus;
	protected final GwtGlobalOperationManagerImpl<O> operationManager;
	protected final GwtGlobalActionControllerImpl<A> actionController;

	/**
	 * All three wrappers are built on the same EventBus.
	 */
	public GwtGlobalFlowController(EventBus eventBus) {
		this.eventbus = new GwtGlobalEventBusImpl<E>(eventBus);
		this.operationManager = new GwtGlobalOperationManagerImpl<O>(eventBus);
		this.actionController = new GwtGlobalActionControllerImpl<A>(eventBus);
	}

	/**
	 * Final, so subclasses cannot change which instances are handed out.
	 */
	@Override
	public final GlobalEventBus<E> eventBus() {
		return eventbus;
	}

	@Override
	public final GlobalOperationManager<O> operationManager() {
		return operationManager;
	}

	@Override
	public final GlobalActionController<A> actionController() {
		return actionController;
	}

	/**
	 * Ties the binding's lifetime to the widget's, so the binding is dropped the first time the
	 * widget is detached.
	 */
	static void unbindWhenDetach(final BindRegistration registration, IsWidget display) {
		// The cast requires asWidget() to return a GWT Widget; any other implementation throws
		// ClassCastException.
		Widget w = (Widget) display.asWidget();
		// A one-element array lets the anonymous handler reach its own registration, which exists
		// only after addAttachHandler returns.
		final HandlerRegistration[] attachRegistration = new HandlerRegistration[1];
		attachRegistration[0] = w.addAttachHandler(new AttachEvent.Handler() {

			@Override
			public void onAttachOrDetach(AttachEvent event) {
				// Only a detach unbinds. Re-attaching does not bind again, and this handler is
				// removed with it.
				if (!event.isAttached()) {
					registration.unbind();
					attachRegistration[0].removeHandler();
				}
			}
		});
	}
}
