package org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
	 * Holds the registrations made by bindOperationOnce, one per binding, so the same handler can
	 * be bound once to several operations.
	 */
	private final Set<BindRegistration> onceRegistrations = new HashSet<BindRegistration>();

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
		final GwtOperationManagerBindRegistration registration = new GwtOperationManagerBindRegistration(
				null, null);
		registration.operationBeginningHandlerRegistration = eventBus
				.addHandler(OperationBeginningEvent.TYPE,
						new OperationBeginningEvent.Handler() {
							@Override
							public void onOperationBeginning(
									OperationBeginningEvent<? extends Enum<? extends IsOperation>> event) {
								// Every beginning event on the bus reaches this handler, so only
								// the bound operation is let through.
								if (event.getOperation().equals(operation)) {
									handler.onOperationBeginning(
											event.getSource(),
											operation);
								}
							}
						});

		registration.operationFinishedHandlerRegistration = eventBus
				.addHandler(OperationFinishedEvent.TYPE,
						new OperationFinishedEvent.Handler() {
							@Override
							public void onOperationFinished(
									OperationFinishedEvent<? extends Enum<? extends IsOperation>> event) {
								if (event.getOperation().equals(operation)) {
									// A once-binding is unbound before its handler runs, so it
									// reacts only to the first finish of its operation, and its
									// beginning handler is removed too. Handlers bound with
									// bindOperation are not in the set and stay bound.
									if (!onceRegistrations.isEmpty()) {
										if (onceRegistrations.remove(registration)) {
											registration.unbind();
										}
									}

									handler.onOperationFinished(
											event.getSource(),
											operation,
											event.isSuccess());
								}
							}
						});

		return registration;

	}

	/**
	 * @see org.torrevio.commons.flowcontrol.operationmanager.OperationManager#bindOperationOnce(java.lang.Enum,
	 *      org.torrevio.commons.flowcontrol.operationmanager.OperationHandler)
	 */
	public BindRegistration bindOperationOnce(final O operation,
			final OperationHandler<O> handler) {

		BindRegistration registration = bindOperation(operation, handler);

		// Added after binding, so the set holds the registration that the finished handler will
		// unbind.
		onceRegistrations.add(registration);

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
								// to this manager, so only events fired from its owner count.
								if (event.getSource() == owner && onGoingOps.size() == 1) {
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
								if (event.getSource() == owner && onGoingOps.isEmpty()) {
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
