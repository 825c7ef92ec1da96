/*
 * Runs RequestFactory calls one at a time per instance. A call made while another is in flight is
 * appended to a FIFO list. Each success, failure or constraint callback clears the in-progress
 * flag and replays the head of the list in a deferred scheduler command. On failure or violation,
 * the list is either cleared or continued, depending on cancelNextRequestsOnFail. Entries are
 * either a whole RequestContext or a single Request. The latter gets its callback through the
 * manager's wrapReceiver.
 */
package org.torrevio.commons.impl.gwt.integration.client.common.requestfactory;

import com.google.gwt.core.client.Scheduler;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.ServerFailure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.utils.FormatterLogger;

/**
 * Esta clase permite disparar llamadas al backend sin pisar llamdas anteriores.
 * 
 * Si queremos disparar una nueva llamada cuando aún la anterior no nos devolvio
 * nada, entonces se agrega la nueva llamada a una cola. La próxima llamada de
 * esta cola se disparará cuando haya terminado la anterior.
 * 
 * Una instancia de esta clase posee una cola única de peticiones. Si queremos
 * realizar distintas colas, utilizar distintas instancias.
 */
public class RequestQueue {
	private static FormatterLogger logger = FormatterLogger
			.getLogger(RequestQueue.class);

	private List<ContextReceiver<?>> queue = new ArrayList<>();
	private boolean requestInProgress = false;
	/**
	 * Defaults to false, so a failure moves on to the next queued call.
	 */
	private boolean cancelNextRequestsOnFail;

	/**
	 * Counts only waiting calls, not the one in flight. With a single running request this returns
	 * false.
	 */
	public boolean hasPendingRequests() {
		return !queue.isEmpty();
	}

	/**
	 * One waiting call. Either context or request is set, and replay picks the context path when
	 * context is non-null.
	 */
	private static class ContextReceiver<T> {
		public RequestContext context;
		public Receiver<Void> contextReceiver;
		public Request<T> request;
		public Receiver<T> requestReceiver;
		public RFRequestManagerWrapper<T> requestManager;
	}

	public RequestQueue() {
	}

	public RequestQueue(boolean cancelNextRequestsOnFail) {
		setCancelNextRequestsOnFail(cancelNextRequestsOnFail);
	}

	public void fireOrQueue(RequestContext context,
			RFRequestManagerWrapper<?> requestManager) {
		fireOrQueue(context, null, requestManager);
	}

	public <T> void fireOrQueue(final RequestContext context,
			final Receiver<Void> receiver,
			final RFRequestManagerWrapper<T> requestManager) {
		// The flag stays true until one of the callbacks below runs, so calls made in between are
		// queued.
		if (!requestInProgress) {
			requestInProgress = true;
			logger.debug("There are no pending requests. We call fire()...");
			// As in the request variant, a failure or violation also moves the queue on, or drops
			// it when cancelNextRequestsOnFail is set.
			context.fire(new RFReceiver<Void>() {

				@Override
				public void onEnd(boolean success) {
					super.onEnd(success);
				}

				@Override
				public void success(Void response) {
					logger.debug("... fire finished ok");

					if (receiver != null) {
						receiver.onSuccess(response);
					}

					// The next entry is taken before the flag is cleared. Its replay is deferred,
					// so the flag is normally false again when it runs.
					ContextReceiver<?> nextRequest = !queue.isEmpty() ? RequestQueue.this.queue
							.remove(0) : null;
					requestInProgress = false;
					if (nextRequest != null) {
						fireOrQueue(nextRequest);
					}
				}

				@Override
				public void constraintViolation(
						Set<ConstraintViolation<?>> violations) {
					logger.debug("... fire with constaints");
					requestInProgress = false;
					if (receiver != null) {
						receiver.onConstraintViolation(violations);
					} else {
						super.constraintViolation(violations);
					}
					// With cancellation on, every waiting call is dropped, and their receivers are
					// never called.
					if (cancelNextRequestsOnFail) {
						queue.clear();
					} else {
						fireNext();
					}

				}

				@Override
				public void failure(ServerFailure error) {
					logger.debug("... fire with failures");
					requestInProgress = false;

					if (receiver != null) {
						receiver.onFailure(error);
					} else {
						super.failure(error);
					}
					if (cancelNextRequestsOnFail) {
						queue.clear();
					} else {
						fireNext();
					}
				}
			});
		} else {
			logger.debug("There are pending requets. Queueing...");
			ContextReceiver<T> contextReceiver = new ContextReceiver<>();
			contextReceiver.context = context;
			contextReceiver.contextReceiver = receiver;
			contextReceiver.requestManager = requestManager;
			// The receiver is stored so it is still notified when the call is replayed.
			queue.add(contextReceiver);
		}
	}

	public <T> void fireOrQueue(Request<T> request,
			final RFRequestManagerWrapper<T> requestManager) {
		fireOrQueue(request, null, requestManager);
	}

	public <T> void fireOrQueue(final Request<T> request,
			final Receiver<T> receiver,
			final RFRequestManagerWrapper<T> requestManager) {
		if (!requestInProgress) {
			requestInProgress = true;
			logger.debug("There are no pending requets. We call fire()...");

			RFReceiver<T> callback = new RFReceiver<T>() {

				@Override
				public void success(T response) {
					logger.debug("... fire finished ok");
					if (receiver != null) {
						receiver.onSuccess(response);
					}

					// The flag is cleared only after the receiver runs. A fireOrQueue made inside
					// onSuccess is therefore appended to the queue rather than fired, and the head
					// of the queue goes first.
					requestInProgress = false;

					fireNext();

				}

				@Override
				public void constraintViolation(
						Set<ConstraintViolation<?>> violations) {
					logger.debug("... fire with constraint violations");
					requestInProgress = false;

					if (receiver != null) {
						receiver.onConstraintViolation(violations);
					} else {
						super.constraintViolation(violations);
					}

					if (cancelNextRequestsOnFail) {
						queue.clear();
					} else {
						fireNext();
					}

				}

				@Override
				public void failure(ServerFailure error) {
					logger.debug("... fire with server failures");
					requestInProgress = false;
					if (receiver != null) {
						receiver.onFailure(error);
					} else {
						super.failure(error);
					}
					if (cancelNextRequestsOnFail) {
						queue.clear();
					} else {
						fireNext();
					}
				}

			};

			// requestManager is dereferenced here, so it must be non-null for request calls. In
			// the context variant it is only stored.
			requestManager.wrapReceiver(request, callback);
			request.fire();
		} else {
			logger.debug("There are pending requests. Queueing...");
			ContextReceiver<T> contextReceiver = new ContextReceiver<>();
			contextReceiver.request = request;
			contextReceiver.requestReceiver = receiver;
			contextReceiver.requestManager = requestManager;
			queue.add(contextReceiver);
		}
	}

	protected <T> void fireOrQueue(final ContextReceiver<T> nextRequest) {
		// If another call fires before this deferred command runs, the replayed call finds the
		// flag set and is appended to the end of the queue again.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				if (nextRequest.context != null) {
					fireOrQueue(nextRequest.context,
							nextRequest.contextReceiver,
							nextRequest.requestManager);
				} else {
					fireOrQueue(nextRequest.request,
							nextRequest.requestReceiver,
							nextRequest.requestManager);
				}
			}
		});
	}

	public boolean isCancelNextRequestsOnFail() {
		return cancelNextRequestsOnFail;
	}

	public void setCancelNextRequestsOnFail(boolean cancelNextRequestsOnFail) {
		this.cancelNextRequestsOnFail = cancelNextRequestsOnFail;
	}

	/**
	 * An empty queue simply leaves the instance idle until the next fireOrQueue.
	 */
	protected void fireNext() {
		// Saca el siguiente request de la cola y lo dispara dentro de un
		// "deferred" para dar oportunidad de que se sigan cargando requests en
		// la cola.
		ContextReceiver<?> nextRequest = !queue.isEmpty() ? queue.remove(0)
				: null;
		if (nextRequest != null) {
			fireOrQueue(nextRequest);
		}
	}
}
