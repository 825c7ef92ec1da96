package org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;

/**
 * Evento enviado por el gestor cuando una operación ha finalizado, indicando si tuvo éxito.
 */
class OperationFinishedEvent<O extends Enum<? extends IsOperation>> extends GwtEvent<OperationFinishedEvent.Handler> {

	private O operation;
	/**
	 * Passed to handlers as is. A false value still counts as finished: the op leaves the pending
	 * list and once handlers are unbound.
	 */
	private boolean success;

	public static HandlerRegistration register(EventBus eventBus, Handler handler) {
		return eventBus.addHandler(TYPE, handler);
	}

	/**
	 * Attaches the given source, unlike operationFinished on the manager, which fires with none.
	 */
	public static <O extends Enum<? extends IsOperation>> void fire(EventBus eventBus, O operation, boolean success, Object source) {
		if (TYPE != null) {
			OperationFinishedEvent<O> event = new OperationFinishedEvent<O>(operation, success);
			eventBus.fireEventFromSource(event, source);
		}
	}

	OperationFinishedEvent(O operation, boolean success) {
		this.operation = operation;
		this.success = success;
	}

	public interface Handler extends EventHandler {
		void onOperationFinished(OperationFinishedEvent<?> event);
	}

	/**
	 * One type for all operation enums, so each handler compares the operation itself.
	 */
	public static final Type<OperationFinishedEvent.Handler> TYPE = new Type<OperationFinishedEvent.Handler>();

	@Override
	public final Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler h) {
		h.onOperationFinished(this);
	}

	public boolean isSuccess() {
		return success;
	}

	public O getOperation() {
		return operation;
	}

}
