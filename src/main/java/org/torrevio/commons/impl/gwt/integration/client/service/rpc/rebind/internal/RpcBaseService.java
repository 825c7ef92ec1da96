package org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal;

import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.flowcontrol.common.Receiver;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.SimpleServiceOperationManagerWrapper;
import org.torrevio.commons.integration.service.ServiceCallback;

/**
 * Wraps the RPC proxy of type R that the generated services call into.
 */
public abstract class RpcBaseService<R> implements Service
{
	protected R rpc;

	/**
	 * The queues of calls by name and the object mapper, both shared with the other services of the
	 * manager.
	 */
	protected final Map<String, CommandQueue> queueRequests;
	protected final ServiceObjectManagerMapper objectMapper;

	/**
	 * A service with queues and an object mapper of its own.
	 */
	public RpcBaseService(R rpc)
	{
		this(rpc, new HashMap<String, CommandQueue>(), new ServiceObjectManagerMapper());
	}

	public RpcBaseService(R rpc, Map<String, CommandQueue> queueRequests, ServiceObjectManagerMapper objectMapper)
	{
		this.rpc = rpc;
		this.queueRequests = queueRequests;
		this.objectMapper = objectMapper;
	}

	public ServiceDefTarget getServiceDefTarget()
	{
		// The rpc object must implement ServiceDefTarget, otherwise this throws
		// ClassCastException.
		return (ServiceDefTarget) rpc;
	}

	@Override
	public String getUrlService()
	{
		return getServiceDefTarget().getServiceEntryPoint();
	}

	/**
	 * Manejo del resultado correcto.
	 */
	protected <T> void handleSuccess(ServiceCallback<T> callback, T result,
			RpcServiceOperationManagerWrapper.OperationTrigger<? extends Enum<? extends IsOperation>> operaTrigger)
	{
		// The operation is marked finished before the callback runs, so the callback sees the
		// operation already ended. A null trigger is skipped.
		if (operaTrigger != null)
		{
			operaTrigger.operationFinished(true);
		}

		callback.onSuccess(result);
	}

	/**
	 * Manejo del resultado con error.
	 */
	protected <T> void handleFail(ServiceCallback<T> callback, Throwable e,
			RpcServiceOperationManagerWrapper.OperationTrigger<? extends Enum<? extends IsOperation>> operaTrigger)
	{
		// Same order as on success: the trigger is notified with false first, then the callback.
		if (operaTrigger != null)
		{
			operaTrigger.operationFinished(false);
		}

		callback.onFailure(e);
	}

	/**
	 * Ends a call that answered: the operation finishes, then the receiver gets onEnd and the
	 * result, then the next call of its queue is fired.
	 */
	protected <T> void handleSuccess(SimpleServiceOperationManagerWrapper<T> om, T result)
	{
		if (om.getOperaTrigger() != null)
		{
			om.getOperaTrigger().operationFinished(true);
		}
		Receiver<T> callback = om.getCallback();
		if (callback != null)
		{
			callback.onEnd(true);
			callback.success(result);
		}
		fireNext(om.getQueueName(), true);
	}

	/**
	 * Ends a call that failed: the operation finishes unsuccessfully, then the receiver gets onEnd
	 * and the failure, then the next call of its queue is fired unless the queue cancels the next
	 * calls on a failure.
	 */
	protected <T> void handleFail(SimpleServiceOperationManagerWrapper<T> om, Throwable e)
	{
		if (om.getOperaTrigger() != null)
		{
			om.getOperaTrigger().operationFinished(false);
		}
		Receiver<T> callback = om.getCallback();
		if (callback != null)
		{
			callback.onEnd(false);
			callback.failure(e);
		}
		fireNext(om.getQueueName(), false);
	}

	private void fireNext(String queueName, boolean success)
	{
		if (queueName != null && !queueName.isEmpty())
		{
			CommandQueue queue = queueRequests.get(queueName);
			if (queue != null && (success || !queue.isCancelNextRequestsOnFail()))
			{
				queue.fireNext();
			}
		}
	}

	/**
	 * Fires the call now, or after the calls already waiting in the named queue.
	 */
	protected void fireOrQueue(String queueName, ScheduledCommand command)
	{
		CommandQueue queue = queueRequests.get(queueName);
		if (queue == null)
		{
			queue = new CommandQueue();
			queueRequests.put(queueName, queue);
		}
		queue.fireOrQueue(command);
	}
}
