/*
 * Reports the end of an operation, with its success flag, to the handlers added for TYPE.
 * GwtOperationManagerImpl fires it from operationFinished after removing the operation from its
 * pending list, so handlers already see the updated pending count. fire wraps the operation and
 * flag in a new event and dispatches it, with the owner as source when one is given. dispatch
 * passes the event to each handler, which reads getOperation and isSuccess.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;

/**
 * Event fired when an operation has finished, carrying whether it succeeded.
 * 
 */
class OperationFinishedEvent<O extends Enum<? extends IsOperation>> extends
		GwtEvent<OperationFinishedEvent.Handler> {
	/**
	 * Same as calling eventBus.addHandler(TYPE, handler) directly, as GwtOperationManagerImpl
	 * does.
	 */
	public static HandlerRegistration register(EventBus eventBus, Handler handler) {
		return eventBus.addHandler(TYPE, handler);
	}

	public static <O extends Enum<? extends IsOperation>> void fire(
			EventBus eventBus, O operation, boolean success, Object source) {
		if (TYPE != null) {
			OperationFinishedEvent<O> event = new OperationFinishedEvent<O>(
					operation, success);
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
	 * Passed through unchanged from operationFinished; the manager's handlers forward it as the
	 * result they report.
	 */
	private boolean success;

	private OperationFinishedEvent(O operation, boolean success) {
		this.operation = operation;
		this.success = success;
	}

	public interface Handler extends EventHandler {
		void onOperationFinished(
				OperationFinishedEvent<? extends Enum<? extends IsOperation>> event);
	}

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<Handler>();

	@Override
	public final GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onOperationFinished(this);

	}

	public O getOperation() {
		return operation;
	}

	public boolean isSuccess() {
		return success;
	}

}
