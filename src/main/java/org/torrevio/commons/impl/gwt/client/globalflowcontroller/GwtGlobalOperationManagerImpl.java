/*
 * An operation manager on a GWT event bus that adds widget-scoped variants of three bind methods.
 * Each one binds through the matching inherited method: plain, once, or operations-running. It
 * then passes the resulting registration and the widget to
 * GwtGlobalFlowController.unbindWhenDetach and returns that same registration.
 */
package org.torrevio.commons.impl.gwt.client.globalflowcontroller;

import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.globalflowcontroller.GlobalFlowController;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager.GwtOperationManagerImpl;
import org.torrevio.commons.ui.IsWidget;

class GwtGlobalOperationManagerImpl<O extends Enum<? extends IsOperation>> extends GwtOperationManagerImpl<O> implements
		GlobalFlowController.GlobalOperationManager<O> {

	public GwtGlobalOperationManagerImpl(EventBus eventBus) {
		super(eventBus);
	}

	@Override
	public BindRegistration bindOperation(IsWidget whileDisplayIsActive, O operation, OperationHandler<O> handler) {
		final BindRegistration registration = bindOperation(operation, handler);
		GwtGlobalFlowController.unbindWhenDetach(registration, whileDisplayIsActive);
		return registration;
	}

	@Override
	public BindRegistration bindOperationOnce(IsWidget whileDisplayIsActive, O operation, OperationHandler<O> handler) {
		// This follows the bindOperation pattern; the once behaviour itself comes from the
		// inherited bindOperationOnce.
		final BindRegistration registration = bindOperationOnce(operation, handler);
		GwtGlobalFlowController.unbindWhenDetach(registration, whileDisplayIsActive);
		return registration;
	}

	@Override
	public BindRegistration bindOperationsRunning(IsWidget whileDisplayIsActive, OperationHandler<O> handler) {
		// Takes no operation key; the inherited bindOperationsRunning decides which operations
		// reach the handler.
		final BindRegistration registration = bindOperationsRunning(handler);
		GwtGlobalFlowController.unbindWhenDetach(registration, whileDisplayIsActive);
		return registration;
	}
}
