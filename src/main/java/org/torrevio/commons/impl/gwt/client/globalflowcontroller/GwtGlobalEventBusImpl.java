/*
 * An event bus on a GWT event bus with a widget-scoped bindEvent. The inherited bindEvent
 * registers the handler, and the registration is then passed with the widget to
 * GwtGlobalFlowController.unbindWhenDetach.
 */
package org.torrevio.commons.impl.gwt.client.globalflowcontroller;

import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.eventbus.EventHandler;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.globalflowcontroller.GlobalFlowController;
import org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus.GwtEventBusImpl;
import org.torrevio.commons.ui.IsWidget;

class GwtGlobalEventBusImpl<E extends Enum<? extends IsEvent>> extends GwtEventBusImpl<E> implements GlobalFlowController.GlobalEventBus<E> {

	public GwtGlobalEventBusImpl(EventBus eventBus) {
		super(eventBus);
	}

	@Override
	public BindRegistration bindEvent(IsWidget whileDisplayIsActive, E event, EventHandler<E> handler) {
		final BindRegistration registration = bindEvent(event, handler);
		GwtGlobalFlowController.unbindWhenDetach(registration, whileDisplayIsActive);
		// Returns the same registration, so the caller keeps the ability to unbind early.
		return registration;
	}
}
