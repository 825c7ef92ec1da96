/*
 * Wraps a RequestFactory Request in a fluent builder. with(), to(), queue() and performing()
 * record property paths, the receiver, a queue name and operation triggers. fire() then sends the
 * request directly, through a named RequestQueue, or, when there is no request, answers the
 * receiver with null. Each setter is also forwarded to the boundTo wrapper, which is fired right
 * after this one. Subclasses supply wrapReceiver, which links a receiver to the request.
 */
package org.torrevio.commons.impl.gwt.integration.client.common.requestfactory;

import com.google.web.bindery.requestfactory.shared.Request;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * Esta clase implementa las funcionalidades base comunes para un operation
 * manager basado en RequestFactory.
 * 
 * @param <T>
 *            Tipo devuelto por la llamada al backend
 */
public abstract class RFRequestManagerWrapper<T> implements RequestManager<T> {
	private static final FormatterLogger logger = FormatterLogger
			.getLogger(RFRequestManagerWrapper.class);

	/**
	 * Pairs one operation with its trigger. The inProccess flag makes begin and finish alternate:
	 * a second begin before a finish, or a finish with no begin, is only logged.
	 */
	public static class OperationTrigger<O extends Enum<? extends IsOperation>> {
		private O operation;
		private OperationManagerTrigger<O> trigger;
		private boolean inProccess = false;

		public OperationTrigger(O operation, OperationManagerTrigger<O> trigger) {
			this.operation = operation;
			this.trigger = trigger;
		}

		public void operationBeginning() {
			if (!inProccess) {
				inProccess = true;
				logger.debug("Beginning {0}", operation);
				this.trigger.operationBeginning(operation);
			} else {
				logger.debug("Not beginning {0} because is in process",
						operation);
			}
		}

		public void operationFinished(boolean success) {
			if (inProccess) {
				inProccess = false;
				this.trigger.operationFinished(operation, success);
				logger.debug("Finished {0}", operation);
			} else {
				logger.debug("Not finished {0} because is in process", operation);
			}
		}
	}

	/**
	 * OperationTrigger does not override equals, so entries are distinct by identity. Calling
	 * performing twice with the same operation adds two triggers, and both get notified.
	 */
	protected final Set<OperationTrigger<? extends Enum<? extends IsOperation>>> operaTriggers = new HashSet<>();
	/**
	 * Receives every setting forwarded from this wrapper and is fired after it. The asserts allow
	 * only one level of binding.
	 */
	private RFRequestManagerWrapper<T> boundTo;
	protected String queueName;
	protected Receiver<T> receiver;
	protected String[] propertyRefs;
	protected boolean sendNullValue;
	protected String operationDescription;
	/**
	 * Maps queue names to queues and may be null. fire() adds a missing queue to this map, so
	 * wrappers that share the map and a name also share one queue.
	 */
	protected final Map<String, RequestQueue> queueRequests;
	protected final Request<T> request;

	// XXX: Usar el triggers de bind en operaTriggers
	private Set<RFRequestManagerWrapper<?>> appendedTriggers = new HashSet<>();

	/**
	 * Crea una instancia
	 * 
	 */
	public RFRequestManagerWrapper(Request<T> request,
			Map<String, RequestQueue> queueRequests) {
		this.queueRequests = queueRequests;
		this.request = request;
		// This runs before the subclass constructor body with a null receiver, so an override must
		// not depend on subclass fields.
		wrapReceiver(this.request, null);
	}

	@Override
	public RequestManager<T> queue(String queueName) {
		this.queueName = queueName;
		if (this.boundTo != null) {
			assert this.boundTo.boundTo == null : "No puede ver anidaciones de operaciones";
			this.boundTo.queue(queueName);
		}
		return this;
	}

	@Override
	public final void fire() {
		// Example: with queueName "save" and no "save" entry, a new RequestQueue is stored under
		// "save" and the request goes through it. With no request, a receiver and sendNullValue
		// set, the receiver gets success(null) and the triggers finish at once. Otherwise nothing
		// is sent and no trigger begins.
		if (queueRequests != null && queueName != null) {
			RequestQueue rq = queueRequests.get(queueName);
			if (rq == null) {
				rq = new RequestQueue();
				queueRequests.put(queueName, rq);
			}
			// The plain receiver is wrapped so that the queue's onSuccess/onFailure callbacks
			// reach its success/failure methods.
			RFReceiver<T> queueReceiver = new RFReceiver<T>(receiver);
			preFire();
			rq.fireOrQueue(request, queueReceiver, this);
		} else {
			if (this.request != null) {
				preFire();
				this.request.fire();
			} else if (sendNullValue && receiver != null) {
				preFire();
				receiver.success(null);
				operationsFinished(true);
			}
		}
		// The bound wrapper fires after every branch above, even when this one sent nothing.
		if (this.boundTo != null) {
			this.boundTo.fire();
		}
	}

	/**
	 * Appended wrappers' triggers begin once, and the set is then cleared so later fires do not
	 * begin them again. Own triggers that are already in process are skipped by their inProccess
	 * flag.
	 */
	private void preFire() {
		if (!appendedTriggers.isEmpty()) {
			for (RFRequestManagerWrapper<?> rmw : appendedTriggers) {
				for (OperationTrigger<? extends Enum<? extends IsOperation>> ot : rmw
						.getOperaTriggers()) {
					ot.operationBeginning();
				}
			}
			appendedTriggers.clear();
		}
		if (!operaTriggers.isEmpty()) {
			for (OperationTrigger<? extends Enum<? extends IsOperation>> ot : operaTriggers) {
				ot.operationBeginning();
			}
		}
	}

	@Override
	public RequestManager<T> with(String... propertyRefs) {
		// The request may be null (the sendNullValue case), so the paths are still stored for
		// bindTo to copy.
		if (request != null) {
			request.with(propertyRefs);
		}
		this.propertyRefs = propertyRefs;
		if (this.boundTo != null) {
			assert this.boundTo.boundTo == null
					: "No puede ver anidaciones de operaciones";
			this.boundTo.with(propertyRefs);
		}
		return this;
	}

	public RFRequestManagerWrapper<T> getBoundTo() {
		return boundTo;
	}

	public void setBoundTo(RFRequestManagerWrapper<T> boundTo) {
		this.boundTo = boundTo;
	}

	@Override
	public <O extends Enum<? extends IsOperation>> RequestManager<T> performing(
			O operation, OperationManagerTrigger<O> trigger) {
		return performing(new OperationTrigger<O>(operation, trigger));
	}

	private <O extends Enum<? extends IsOperation>> RequestManager<T> performing(
			OperationTrigger<O>... operationTriggers) {
		Set<OperationTrigger<? extends Enum<? extends IsOperation>>> operationTriggerSet = new HashSet<>();
		for (OperationTrigger<O> operationTrigger : operationTriggers) {
			operationTriggerSet.add(operationTrigger);
		}
		return performing(operationTriggerSet);
	}

	/**
	 * Este método esta pensado para uso interno.
	 */
	protected RequestManager<T> performing(
			Collection<OperationTrigger<? extends Enum<? extends IsOperation>>> operationTriggerList) {

		operaTriggers.addAll(operationTriggerList);

		if (this.getBoundTo() != null) {
			assert this.getBoundTo()
					.getBoundTo() == null : "Too much nested requests";
			this.getBoundTo().performing(operationTriggerList);
		}
		return this;
	}

	// XXX: Cambiar a private cuando se permite anidar un bind otro. Mover a
	// getOperaTriggers ===========================

	public void bindTo(RFRequestManagerWrapper<T> sourceOm) {
		// Copies the source's paths, receiver, queue and triggers onto this wrapper, then binds
		// the source here. Later calls on the source therefore also configure and fire this
		// wrapper. The source's old binding is dropped first.
		sourceOm.setBoundTo(null);
		if (sourceOm.propertyRefs != null) {
			this.with(sourceOm.propertyRefs);
		}
		if (sourceOm.receiver != null) {
			this.to(sourceOm.receiver);
		}
		if (sourceOm.queueName != null) {
			this.queue(sourceOm.queueName);
		}

		this.performing(sourceOm.operaTriggers);
		sourceOm.setBoundTo(this);
	}

	/**
	 * Tells every operation trigger of this request the outcome.
	 */
	protected void operationsFinished(boolean success) {
		// Triggers that never began only log and stay idle.
		for (OperationTrigger<? extends Enum<? extends IsOperation>> operaTrigger : operaTriggers) {
			operaTrigger.operationFinished(success);
		}
	}

	public Set<OperationTrigger<? extends Enum<? extends IsOperation>>> getOperaTriggers() {
		return operaTriggers;
	}

	// XXX: Hasta que se solucione lo del bindTo anidado hay que usar esto
	public void appendTriggersFor(RFRequestManagerWrapper<?> rfOp) {
		// The other wrapper's triggers begin at this wrapper's next fire. The set keeps one entry
		// per wrapper.
		appendedTriggers.add(rfOp);
	}

	// ==========================================

	@Override
	public RequestManager<T> to(Receiver<T> callback) {
		wrapReceiver(request, callback);
		// The receiver is kept for the queued path, for the null-value answer and for bindTo.
		this.receiver = callback;
		if (this.getBoundTo() != null) {
			assert this.getBoundTo()
					.getBoundTo() == null : "Cyclic nested operation are forbbiden";
			this.getBoundTo().to(receiver);
		}
		return this;
	}

	/**
	 * Ignores its argument.
	 */
	public RequestManager<T> caller(Object thisCaller) {
		return this;
	}

	/**
	 * Called with null from the constructor, with the caller's callback from to(), and by
	 * RequestQueue with its own callback just before it fires a queued request.
	 */
	public abstract void wrapReceiver(Request<T> request,
			Receiver<T> receiverWrapp);
}
