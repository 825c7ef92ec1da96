/*
 * An action controller on a GWT event bus that adds a widget-scoped bind. The inherited bindAction
 * registers the handler, and the registration is then handed to
 * GwtGlobalFlowController.unbindWhenDetach along with the widget. The class is package-private, so
 * only code in this package can construct it.
 */
package org.torrevio.commons.impl.gwt.client.globalflowcontroller;

import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.actioncontroller.ActionHandler;
import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.globalflowcontroller.GlobalFlowController;
import org.torrevio.commons.impl.gwt.client.flowcontrol.actioncontroller.GwtActionControllerImpl;
import org.torrevio.commons.ui.IsWidget;

class GwtGlobalActionControllerImpl<A extends Enum<? extends IsExternalAction>> extends GwtActionControllerImpl<A>
		implements GlobalFlowController.GlobalActionController<A> {

	public GwtGlobalActionControllerImpl(EventBus eventBus) {
		super(eventBus);
	}

	@Override
	public BindRegistration bindAction(IsWidget whileDisplayIsActive, A action, ActionHandler<A> handler) {
		final BindRegistration registration = bindAction(action, handler);
		GwtGlobalFlowController.unbindWhenDetach(registration, whileDisplayIsActive);
		// The same registration is returned, so callers can still unbind it directly.
		return registration;
	}
}
