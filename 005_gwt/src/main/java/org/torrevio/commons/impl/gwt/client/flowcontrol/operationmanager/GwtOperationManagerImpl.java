package org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * GWT implementation of {@link OperationManager}.
 */
public class GwtOperationManagerImpl<O extends Enum<? extends IsOperation>>
		implements OperationManager<O> {

	/**
	 * Pairs the beginning and finished registrations, so one unbind removes both.
	 */
	private static class GwtOperationManagerBindRegistration implements
			BindRegistration {
		private HandlerRegistration operationBeginningHandlerRegistration;
		private HandlerRegistration operationFinishedHandlerRegistration;

		public GwtOperationManagerBindRegistration(
				HandlerRegistration operationBeginningHandlerRegistration,
				HandlerRegistration operationFinishedHandlerRegistration) {
			this.operationBeginningHandlerRegistration = operationBeginningHandlerRegistration;
			this.operationFinishedHandlerRegistration = operationFinishedHandlerRegistration;
		}

		public void unbind() {
			operationBeginningHandlerRegistration.removeHandler();
			operationFinishedHandlerRegistration.removeHandler();
		}
	}

	private final static FormatterLogger logger = FormatterLogger
			.getLogger(GwtOperationManagerImpl.class);
	private EventBus eventBus;

	/**
	 * This is a list, not a set. Beginning the same operation twice leaves two entries, and each
	 * operationFinished call removes only one of them.
	 */
	private final List<O> onGoingOps = new ArrayList<O>();

	/**
	 * Holds the registrations made by bindOperationOnce, keyed by handler. Binding the same
	 * handler once more replaces its earlier entry.
	 */
	private final Map<OperationHandler<O>, BindRegistration> onceHandlers = new HashMap<OperationHandler<O>, BindRegistration>();

	private Object owner;

	/**
	 * Owner-less form: events are fired without a source.
	 */
	public GwtOperationManagerImpl(EventBus eventBus) {
		this(eventBus, null);
	}

	/**
	 * Constructor. The owner object is used as the source of any report
	 */
	public GwtOperationManagerImpl(EventBus eventBus, Object owner) {
		this.eventBus = eventBus;
		this.owner = owner;
	}

	/**
	 * Binds the handler to the beginning and the end of the given operation.
	 * The returned {@link BindRegistration} removes both underlying event bus
	 * handlers.
	 * 
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#bindOperation(java.lang.Enum,
	 *      org.torrevio.commons.flowcontrol.operationmanager.OperationHandler)
	 */
	public BindRegistration bindOperation(final O operation,
			final OperationHandler<O> handler) {
		HandlerRegistration operationBeginningHandlerRegistration = eventBus
				.addHandler(OperationBeginningEvent.TYPE,
						new OperationBeginningEvent.Handler() {
							@Override
							@SuppressWarnings("unchecked")
							public void onOperationBeginning(
									OperationBeginningEvent<? extends Enum<? extends IsOperation>> event) {
								// Every beginning event on the bus reaches this handler, so only
								// the bound operation is let through.
								if (event.getOperation().equals(operation)) {
									handler.onOperationBeginning(
											event.getSource(),
											(O) operation);
								}
							}
						});

		HandlerRegistration operationFinishedHandlerRegistration = eventBus
				.addHandler(OperationFinishedEvent.TYPE,
						new OperationFinishedEvent.Handler() {
							@SuppressWarnings("unchecked")
							@Override
							public void onOperationFinished(
									OperationFinishedEvent<? extends Enum<? extends IsOperation>> event) {
								if (event.getOperation().equals(operation)) {
									// A once-binding is unbound before its handler runs, so it
									// reacts only to the first finish of its operation, and its
									// beginning handler is removed too. Handlers bound with
									// bindOperation are not in the map and stay bound.
									if (!onceHandlers.isEmpty()) {
										BindRegistration registration = onceHandlers
												.remove(handler);
										if (registration != null) {
											registration.unbind();
										}
									}

									handler.onOperationFinished(
											event.getSource(),
											(O) operation,
											event.isSuccess());
								}
							}
						});

		GwtOperationManagerBindRegistration registration = new GwtOperationManagerBindRegistration(
				operationBeginningHandlerRegistration,
				operationFinishedHandlerRegistration);

		return registration;

	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#bindOperationOnce(java.lang.Enum,
	 *      org.torrevio.commons.flowcontrol.operationmanager.OperationHandler)
	 */
	public BindRegistration bindOperationOnce(final O operation,
			final OperationHandler<O> handler) {

		BindRegistration registration = bindOperation(operation, handler);

		// Put after binding, so the map holds the registration that the finished handler will
		// unbind.
		onceHandlers.put(handler, registration);

		return registration;
	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#bindOperationsRunning(org.torrevio.commons.flowcontrol.operationmanager.OperationHandler)
	 */
	public BindRegistration bindOperationsRunning(final OperationHandler<O> handler) {
		final HandlerRegistration operationBeginningHandlerRegistration = eventBus
				.addHandler(OperationBeginningEvent.TYPE,
						new OperationBeginningEvent.Handler() {
							@Override
							@SuppressWarnings("unchecked")
							public void onOperationBeginning(
									OperationBeginningEvent<? extends Enum<? extends IsOperation>> event) {
								// operationBeginning adds to the list before firing, so a size of
								// 1 means this is the first pending operation. The count belongs
								// to this manager, but the event may come from any source on the
								// same bus.
								if (onGoingOps.size() == 1) {
									handler.onOperationBeginning(
											event.getSource(),
											(O) event.getOperation());
								}
							}
						});

		final HandlerRegistration operationFinishedHandlerRegistration = eventBus
				.addHandler(OperationFinishedEvent.TYPE,
						new OperationFinishedEvent.Handler() {
							@SuppressWarnings("unchecked")
							@Override
							public void onOperationFinished(
									OperationFinishedEvent<? extends Enum<? extends IsOperation>> event) {
								// operationFinished removes from the list before firing, so an
								// empty list means the last pending operation just ended.
								if (onGoingOps.isEmpty()) {
									handler.onOperationFinished(
											event.getSource(),
											(O) event.getOperation(),
											event.isSuccess());
								}
							}
						});

		GwtOperationManagerBindRegistration registration = new GwtOperationManagerBindRegistration(
				operationBeginningHandlerRegistration,
				operationFinishedHandlerRegistration);

		return registration;
	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#operationBeginning(java.lang.Enum)
	 */
	public void operationBeginning(O operation) {
		logger.debug("Beginning " + operation);
		// Add before firing, because bindOperationsRunning handlers rely on the updated count.
		onGoingOps.add(operation);
		OperationBeginningEvent.fire(eventBus, operation, owner);
	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#operationFinished(java.lang.Enum, boolean)
	 */
	public boolean operationFinished(O operation, boolean success) {
		// Removed before firing for the same reason. The event still fires when the operation was
		// not pending, and the result is then false.
		boolean removed = onGoingOps.remove(operation);
		OperationFinishedEvent.fire(eventBus, operation, success, owner);

		logger.debug("Finished " + operation + ". Removed? " + removed);

		return removed;
	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#getPendingOpCount()
	 */
	public int getPendingOpCount() {
		return onGoingOps.size();
	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#getPendingOpList()
	 */
	public List<O> getPendingOpList() {
		// Read-only view that follows later changes to the list.
		return Collections.unmodifiableList(onGoingOps);
	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#isBusy()
	 */
	public boolean isBusy() {
		return !onGoingOps.isEmpty();
	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#isOpPending(java.lang.Enum)
	 */
	public boolean isOpPending(O operation) {
		return onGoingOps.contains(operation);
	}
}
