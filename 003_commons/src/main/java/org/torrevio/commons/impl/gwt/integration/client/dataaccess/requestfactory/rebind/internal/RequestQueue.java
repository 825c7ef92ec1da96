package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.gwt.core.client.Scheduler;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.ServerFailure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.ui.HasLoader;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * Cola de peticiones a servicios del backend.
 * Si se solicita una petición y existe en curso una petición sin terminar, esta petición se encola hasta que se
 * solvente la anterior.
 * <br><br>
 * Uso:<br>
 * 1. Crear un atributo RequestQueue en el Activity o Place o ... en el que planeemos usar la cola<br>
 * <pre>
 * private RequestQueue queue = new RequestQueue();
 * </pre>
 * 2. Usar este objeto inplace de los métodos standar de acceso:<br>
 * <pre>
 * ejemplo: ...
 *
 *         //Llamada normal
 * 		Request<JugadorProxy> updateJugadorRq = requestFactory.
 * 				updateJugador(jugadorProxy);
 * 		updateJugadorRq.fire(new Receiver<JugadorProxy>()
 * 		{
 * 			@Override
 * 			public void onFailure(ServerFailure error)
 * 			{
 * 			}
 *
 * 			@Override
 * 			public void onSuccess(JugadorProxy result)
 * 			{
 * 			}
 * 		});
 *
 *        //Llamada usando la RequestQueue
 *        Request<JugadorProxy> updateJugadorRq = requestFactory.
 * 				updateJugador(jugadorProxy);
 *        queue.fireOrQueue(updateJugadorRq, new Receiver<JugadorProxy>()
 * 		  {
 * 			@Override
 * 			public void onFailure(ServerFailure error)
 * 			{
 * 			}
 *
 * 			@Override
 * 			public void onSuccess(JugadorProxy result)
 * 			{
 * 			}
 * 		  }
 *
 *
 * ...
 * </pre>
 *
 * Con este ejemplo, si hubiese anteriormente otra llamada en curso, esta petición terminará en la cola "queue"
 * y solo se lanzará cuando la otra petición en curso termine. Este lanzamiento se hace de forma automatica sin
 * interacción humana.
 *
 *
 */
public class RequestQueue
{

	/**
	 * FIFO of pending calls. Only one request or context is in flight at a time; later ones wait
	 * here.
	 */
	private static FormatterLogger logger = FormatterLogger.getLogger(RequestQueue.class);

	/**
	 * Each entry holds either the context fields or the request fields. A non-null context marks
	 * the context kind, and the request fields are then left null.
	 */
	private static class ContextReceiver<T>
	{
		public RequestContext context;
		public Receiver<Void> contextReceiver;
		public Request<? extends T> request;
		public Receiver<T> requestReceiver;
		public Set<HasLoader> indicatorSet;
	}

	private List<ContextReceiver<?>> queue = new ArrayList<ContextReceiver<?>>();

	/**
	 * Set before firing and cleared in the callbacks. Any call made while it is true is queued
	 * instead of fired.
	 */
	private boolean requestInProgress = false;
	private boolean cancelNextRequestsOnFail;

	/**
	 * Si su uso se sencillo o solo utilizable para pruebas. Es posible que no permese muchas modificaciones
	 */
	public void fireOrQueue(RequestContext context)
	{
		logger.warn("¡¡¡¡FIRE OR QUEUE EN PRUEBAS!!!! SI FALLA ALGO EL ORIGEN PODRÍA ESTAR AQUÍ");
		fireOrQueue(context, null, null);
	}

	/**
	 * Turns the indicators on before firing and back off in onEnd, whatever the success flag is. A
	 * null receiver or indicator set is allowed.
	 */
	public <T> void fireOrQueue(RequestContext context, final Receiver<Void> receiver, final Set<HasLoader> indicatorSet)
	{
		if (!requestInProgress)
		{
			requestInProgress = true;

			logger.info("No hay peticiones en curso. Lanzamos fire()...");

			if (indicatorSet != null)
			{
				for (HasLoader indicator : indicatorSet)
				{
					indicator.setLoading(true);
				}
			}

			context.fire(new RFDaoReceiver<Void>()
			{
				@Override
				public void onEnd(boolean success)
				{
					super.onEnd(success);

					if (indicatorSet != null)
					{
						for (HasLoader indicator : indicatorSet)
						{
							indicator.setLoading(false);
						}
					}
				}

				@Override
				public void success(Void response)
				{
					logger.info("... fire terminado ok");

					if (receiver != null)
					{
						receiver.onSuccess(response);
					}

					// Takes the head of the queue so entries run in arrival order. It is taken
					// before the flag is cleared.
					ContextReceiver<?> nextRequest = (!queue.isEmpty()) ? queue.remove(0) : null;

					requestInProgress = false;

					if (nextRequest != null)
					{
						fireOrQueue(nextRequest);
					}
				}

				@Override
				public void constraintViolation(Set<ConstraintViolation<?>> vioaltions)
				{
					logger.info("... fire con restricciones violadas");
					// Here the flag is reset but nothing is taken from the queue.
					requestInProgress = false;

					if (receiver != null)
					{
						receiver.onConstraintViolation(vioaltions);
					}
					else
					{
						super.onConstraintViolation(vioaltions);
					}
				}

				@Override
				public void failure(ServerFailure error)
				{
					logger.info("... fire con fallos");
					requestInProgress = false;

					if (receiver != null)
					{
						receiver.onFailure(error);
					}
					else
					{
						super.onFailure(error);
					}
				}
			});
		}
		else
		{
			logger.info("Hay peticiones en curso. Encolamos");
			ContextReceiver<T> contextReceiver = new ContextReceiver<T>();
			contextReceiver.context = context;
			contextReceiver.contextReceiver = receiver;
			contextReceiver.indicatorSet = indicatorSet;
			queue.add(contextReceiver);
		}
	}

	public <T> void fireOrQueue(Request<? extends T> request)
	{
		// The cast gives the null receiver the same T as the request.
		fireOrQueue(request, (Receiver<T>) null);
	}

	public <T> void fireOrQueue(Request<? extends T> request, final Receiver<T> receiver)
	{
		// With a null description and no indicators this resolves to the varargs overload, so the
		// indicator set ends up empty.
		fireOrQueue(request, receiver, null);
	}

	public <T> void fireOrQueue(Request<? extends T> request, final Receiver<T> receiver, final String operationDescription,
		HasLoader... indicators)
	{
		// A null varargs array gives an empty set. A loader passed twice is kept once.
		Set<HasLoader> indicatorSet = new HashSet<HasLoader>();

		if (indicators != null)
		{
			for (HasLoader indicator : indicators)
			{
				indicatorSet.add(indicator);
			}
		}

		fireOrQueue(request, receiver, operationDescription, indicatorSet);
	}

	public <T> void fireOrQueue(Request<? extends T> request, final Receiver<T> receiver, final String operationDescription,
		Set<HasLoader> indicators)
	{
		if (!requestInProgress)
		{
			requestInProgress = true;

			logger.info("No hay peticiones en curso. Lanzamos fire()...");

			request.fire(new RFDaoReceiver<T>()
			{
				@Override
				public void onEnd(boolean success)
				{
					super.onEnd(success);
				}

				@Override
				public void success(T response)
				{
					logger.info("... fire terminado ok");

					if (receiver != null)
					{
						receiver.onSuccess(response);
					}

					// Cleared before fireNext so that the dequeued entry fires instead of being
					// queued again.
					requestInProgress = false;

					fireNext();
				}

				@Override
				public void constraintViolation(Set<ConstraintViolation<?>> violations)
				{
					logger.info("... fire con restricciones violadas");
					requestInProgress = false;

					if (receiver != null)
					{
						receiver.onConstraintViolation(violations);
					}
					else
					{
						super.constraintViolation(violations);
					}

					// Dropped entries are never fired, and their receivers get no callback at all.
					if (cancelNextRequestsOnFail)
					{
						queue.clear();
					}
					else
					{
						fireNext();
					}
				}

				@Override
				public void failure(ServerFailure error)
				{
					logger.info("... fire con fallos");
					requestInProgress = false;

					if (receiver != null)
					{
						receiver.onFailure(error);
					}
					else
					{
						super.failure(error);
					}

					if (cancelNextRequestsOnFail)
					{
						queue.clear();
					}
					else
					{
						fireNext();
					}
				}
			});
		}
		else
		{
			logger.info("Hay peticiones en curso. Encolamos");
			// Only the request and receiver are stored. The indicators and description of a queued
			// request are not kept.
			ContextReceiver<T> contextReceiver = new ContextReceiver<T>();
			contextReceiver.request = request;
			contextReceiver.requestReceiver = receiver;
			queue.add(contextReceiver);
		}
	}

	/**
	 * Deferred, so the next entry fires after the current callback has returned and the flag has
	 * been reset.
	 */
	protected <T> void fireOrQueue(final ContextReceiver<T> nextRequest)
	{
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				if (nextRequest.context != null)
				{
					fireOrQueue(nextRequest.context, nextRequest.contextReceiver, nextRequest.indicatorSet);
				}
				else
				{
					fireOrQueue(nextRequest.request, nextRequest.requestReceiver);
				}
			}
		});
	}

	public boolean isCancelNextRequestsOnFail()
	{
		return cancelNextRequestsOnFail;
	}

	public void setCancelNextRequestsOnFail(boolean cancelNextRequestsOnFail)
	{
		this.cancelNextRequestsOnFail = cancelNextRequestsOnFail;
	}

	protected void fireNext()
	{
		ContextReceiver<?> nextRequest = (!queue.isEmpty()) ? queue.remove(0) : null;

		if (nextRequest != null)
		{
			fireOrQueue(nextRequest);
		}
	}

	public RequestQueue()
	{
	}

	public RequestQueue(boolean cancelNextRequestsOnFail)
	{
		setCancelNextRequestsOnFail(cancelNextRequestsOnFail);
	}

	/**
	 * Counts only queued entries. A request already in flight is not included.
	 */
	public boolean hasPendingRequests()
	{
		return !this.queue.isEmpty();
	}
}
