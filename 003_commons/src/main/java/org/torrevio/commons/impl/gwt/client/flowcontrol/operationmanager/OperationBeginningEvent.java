package org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;

/**
 * 
 * Evento enviado por el gestor cuando comienza una operación.
 * 
 */
class OperationBeginningEvent<O extends Enum<? extends IsOperation>> extends GwtEvent<OperationBeginningEvent.Handler> {

	private O operation;

	public static HandlerRegistration register(EventBus eventBus, Handler handler) {
		return eventBus.addHandler(TYPE, handler);
	}

	/**
	 * Attaches the given source, unlike operationBeginning on the manager, which fires with none.
	 */
	public static <O extends Enum<? extends IsOperation>> void fire(EventBus eventBus, O operation, Object source) {
		if (TYPE != null) {
			OperationBeginningEvent<O> event = new OperationBeginningEvent<O>(operation);
			eventBus.fireEventFromSource(event, source);
		}
	}

	/**
	 * Package-private: built by the manager and by the static fire helper.
	 */
	OperationBeginningEvent(O operation) {
		this.operation = operation;
	}

	public interface Handler extends EventHandler {
		void onOperationBeginning(OperationBeginningEvent<?> event);
	}

	/**
	 * Shared by all operation enums, so handlers compare the operation themselves.
	 */
	public static final Type<OperationBeginningEvent.Handler> TYPE = new Type<OperationBeginningEvent.Handler>();

	@Override
	public final Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler h) {
		h.onOperationBeginning(this);
	}

	public O getOperation() {
		return operation;
	}

}
