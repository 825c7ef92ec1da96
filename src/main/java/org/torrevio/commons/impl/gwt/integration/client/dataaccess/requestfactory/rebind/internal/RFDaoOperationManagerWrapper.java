/*
 * Adapts RFRequestManagerWrapper to the DAO operation-manager interface. The fluent methods
 * delegate to the superclass and narrow the return type, so chained calls stay typed as
 * DaoOperationManager. An instance wraps either a real Request or none; getForSendingNullValues
 * builds the request-less kind with sendNullValue set to true.
 */
package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.requestfactory.shared.Request;

import java.util.Map;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RFReceiver;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RFRequestManagerWrapper;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.integration.dataaccess.dao.DaoOperationManager;

public class RFDaoOperationManagerWrapper <T> extends RFRequestManagerWrapper<T> implements DaoOperationManager<T> {
	/**
	 * Builds a wrapper with no request and no queue map; getForSendingNullValues sets
	 * sendNullValue on it afterwards.
	 */
	public RFDaoOperationManagerWrapper() {
		super(null, null);
	}
	public RFDaoOperationManagerWrapper(Request<T> request, Map<String, RequestQueue> queueRequests) {
		super(request, queueRequests);
		this.sendNullValue = false;
	}

	public static <T> RFDaoOperationManagerWrapper<T> getForSendingNullValues() {
		RFDaoOperationManagerWrapper<T> instance = new RFDaoOperationManagerWrapper<T>();
		instance.sendNullValue = true;
		return instance;
	}
	
	@Override
	public DaoOperationManager<T> to(Receiver<T> receiver) {
		super.to(receiver);
		return this;
	}
	
	@Override
	public void wrapReceiver(Request<T> request, Receiver<T> receiver) {
		// With no request there is nothing to attach the receiver to, so it is not registered and
		// operationsFinished is not reached from here.
		if (request != null) {
			RFReceiver<T> rfReceiver = new RFReceiver<T>(receiver) {
				@Override
				public void onEnd(boolean success) {
					super.onEnd(success);
					// Runs after the receiver's own end handling.
					operationsFinished(success);
				}
			};
			request.to(rfReceiver);
		}
	}
	@Override
	public DaoOperationManager<T> with(String... propertyRefs) {
		return (DaoOperationManager<T>) super.with(propertyRefs);
	}
	@Override
	public DaoOperationManager<T> queue(String queueName) {
		return (DaoOperationManager<T>) super.queue(queueName);
	}
	@Override
	public <O extends Enum<? extends IsOperation>> DaoOperationManager<T> performing(O operation, OperationManagerTrigger<O> trigger) {
		return (DaoOperationManager<T>) super.performing(operation, trigger);
	}
	
}
