package org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal;

import com.google.gwt.user.client.rpc.ServiceDefTarget;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.integration.service.ServiceCallback;

/**
 * Wraps the RPC proxy of type R that the generated services call into.
 */
public abstract class RpcBaseService<R> implements Service
{
	protected R rpc;

	public RpcBaseService(R rpc)
	{
		this.rpc = rpc;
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
		ServiceDefTarget sdt = getServiceDefTarget();
		return sdt.getServiceEntryPoint();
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
}
