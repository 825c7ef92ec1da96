package org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;

/**
 * Tracks running operations in a list and announces each start and finish on the bus.
 */
public class GwtOperationManagerImpl<O extends Enum<? extends IsOperation>> implements OperationManager<O> {

	private EventBus eventBus;

	/**
	 * Holds both registrations, so unbind detaches the beginning and finished handlers together.
	 */
	private static class GwtOperationManagerBindRegistration implements BindRegistration {

		private HandlerRegistration operationBeginningHandlerRegistration;
		private HandlerRegistration operationFinishedHandlerRegistration;

		public GwtOperationManagerBindRegistration(HandlerRegistration operationBeginningHandlerRegistration,
				HandlerRegistration operationFinishedHandlerRegistration) {
			this.operationBeginningHandlerRegistration = operationBeginningHandlerRegistration;
			this.operationFinishedHandlerRegistration = operationFinishedHandlerRegistration;
		}

		@Override
		public void unbind() {
			operationBeginningHandlerRegistration.removeHandler();
			operationFinishedHandlerRegistration.removeHandler();
		}
	}

	/**
	 * A list, not a set: starting the same operation twice keeps two entries, and each finish
	 * removes one.
	 */
	private List<O> onGoingOps = new ArrayList<O>();
	/**
	 * Keyed by handler instance, so binding the same handler once twice keeps only the latest
	 * registration.
	 */
	private Map<OperationHandler<O>, BindRegistration> onceHandlers = new HashMap<OperationHandler<O>, BindRegistration>();

	public GwtOperationManagerImpl(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public BindRegistration bindOperation(final O operation, final OperationHandler<O> handler) {
		HandlerRegistration operationBeginningHandlerRegistration = eventBus.addHandler(OperationBeginningEvent.TYPE,
				new OperationBeginningEvent.Handler() {
			@Override
			public void onOperationBeginning(OperationBeginningEvent<?> event) {
				if (event.getOperation().equals(operation)) {
					handler.onOperationBeginning(event.getSource(), operation);
				}
			}
		});
		HandlerRegistration operationFinishedHandlerRegistration = eventBus.addHandler(OperationFinishedEvent.TYPE,
				new OperationFinishedEvent.Handler() {
			@Override
			public void onOperationFinished(OperationFinishedEvent<?> event) {
				if (event.getOperation().equals(operation)) {
					handler.onOperationFinished(event.getSource(), operation, event.isSuccess());
					// Handlers bound with bindOperationOnce are unbound after their first finish
					if(!onceHandlers.isEmpty()) {
						// Any binding of this same handler instance for this operation consumes
						// the entry, not only the binding made by bindOperationOnce.
						BindRegistration reg = onceHandlers.remove(handler);
						if (reg != null)
							reg.unbind();
					}
				}
			}
		});
		GwtOperationManagerBindRegistration regs = new GwtOperationManagerBindRegistration(operationBeginningHandlerRegistration,
				operationFinishedHandlerRegistration);
		return regs;
	}

	@Override
	public BindRegistration bindOperationOnce(O operation, OperationHandler<O> handler) {
		BindRegistration bindRegistration = bindOperation(operation, handler);
		onceHandlers.put(handler, bindRegistration);
		return bindRegistration;
	}

	@Override
	public BindRegistration bindOperationsRunning(final OperationHandler<O> handler) {
		final HandlerRegistration operationBeginningHandlerRegistration = eventBus.addHandler(OperationBeginningEvent.TYPE,
				new OperationBeginningEvent.Handler() {
			@Override
			public void onOperationBeginning(OperationBeginningEvent<?> event) {
				// Runs after operationBeginning has added the op, so size 1 means the first op of
				// an idle manager. With one op running, a second start gives size 2 and is not
				// reported.
				if (onGoingOps.size() == 1)
					handler.onOperationBeginning(event.getSource(), event.getOperation());
			}
		});
		final HandlerRegistration operationFinishedHandlerRegistration = eventBus.addHandler(OperationFinishedEvent.TYPE,
				new OperationFinishedEvent.Handler() {
			@Override
			public void onOperationFinished(OperationFinishedEvent<?> event) {
				// Runs after the removal, so only the finish that leaves nothing pending is
				// reported. For example, with two ops started, only the second finish notifies.
				if (onGoingOps.isEmpty())
					handler.onOperationFinished(event.getSource(), event.getOperation(), event.isSuccess());
			}
		});
		GwtOperationManagerBindRegistration regs = new GwtOperationManagerBindRegistration(operationBeginningHandlerRegistration,
				operationFinishedHandlerRegistration);
		return regs;
	}

	@Override
	public void operationBeginning(O operation) {
		// Added before firing so that handlers, including those from bindOperationsRunning,
		// already see it pending.
		onGoingOps.add(operation);
		eventBus.fireEvent(new OperationBeginningEvent<O>(operation));
	}

	@Override
	public boolean operationFinished(O operation, boolean success) {
		// Removes one occurrence. A finish for an operation that is not pending still fires the
		// event and returns false.
		boolean exists = onGoingOps.remove(operation);
		eventBus.fireEvent(new OperationFinishedEvent<O>(operation, success));
		return exists;
	}

	@Override
	public int getPendingOps() {
		return onGoingOps.size();
	}

	@Override
	public boolean isBusy() {
		return !onGoingOps.isEmpty();
	}

	@Override
	public boolean isOpPending(O operation) {
		return onGoingOps.contains(operation);
	}

}
