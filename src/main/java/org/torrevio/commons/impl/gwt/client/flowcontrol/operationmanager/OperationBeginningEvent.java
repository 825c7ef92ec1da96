/*
 * Carries one operation value from GwtOperationManagerImpl.operationBeginning to the handlers
 * added for TYPE on the event bus. fire builds the event and dispatches it, and dispatch hands the
 * event itself to each handler, which reads the operation back with getOperation. Handlers receive
 * each beginning fired on the bus, whatever its operation, so the manager's handlers filter by
 * operation or source.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;

class OperationBeginningEvent<O extends Enum<? extends IsOperation>> extends
		GwtEvent<OperationBeginningEvent.Handler> {

	public static HandlerRegistration register(EventBus eventBus, Handler handler) {
		return eventBus.addHandler(TYPE, handler);
	}

	public static <O extends Enum<? extends IsOperation>> void fire(
			EventBus eventBus, O operation, Object source) {
		if (TYPE != null) {
			OperationBeginningEvent<O> event = new OperationBeginningEvent<O>(
					operation);
			// The source is what handlers receive from event.getSource().
			// GWT refuses a null source: an owner-less controller fires without one.
			if (source == null)
				eventBus.fireEvent(event);
			else
				eventBus.fireEventFromSource(event, source);
		}
	}

	private O operation;

	/**
	 * Private, so events are created only through fire.
	 */
	private OperationBeginningEvent(O operation) {
		this.operation = operation;
	}

	public interface Handler extends EventHandler {
		void onOperationBeginning(
				OperationBeginningEvent<? extends Enum<? extends IsOperation>> event);
	}

	/**
	 * One shared type key: handlers added with it receive all beginning events, whatever generic
	 * operation type they carry.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<Handler>();

	@Override
	public final GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onOperationBeginning(this);

	}

	public O getOperation() {
		return operation;
	}

}
