/*
 * Abstract base for client services that call the server through the JAPTSY async RPC. Data work
 * is delegated to a helper built from the factory: processing responses, converting constraint
 * violations into Bean Validation sets, generating JSON and gathering properties of entities not
 * yet persisted. Entity checks and introspection go to the factory itself. Failures are filtered
 * so that constraint violations reach the receiver's constraintViolation callback, and other
 * failures fall through to the inherited handling. A static DebugOptions value is shared by all
 * instances.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.SimpleServiceOperationManagerWrapper;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.EntityFeaturesResolver;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc.JAPTSYServiceAsync;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcBaseService;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYService;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYServiceObjectManager;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.DebugOptions;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYConstraintViolationSet;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYResponse;

public abstract class JAPTSYBaseService extends RpcBaseService<JAPTSYServiceAsync> implements
		EntityFeaturesResolver,JAPTSYService {

	protected final JAPTSYGWTServiceFactory factory;
	protected final JAPTSYGWTServiceHelper helper;

	public JAPTSYBaseService(JAPTSYServiceAsync rpc, JAPTSYGWTServiceFactory factory, Map<String, CommandQueue> queueRequests, ServiceObjectManagerMapper objectMapper) {
		// The queue map and object mapper go to RpcBaseService. handleViolations later looks up
		// queues through the inherited queueRequests.
		super(rpc, queueRequests, objectMapper);
        this.factory=factory;
		// The anonymous subclass sends the helper's newObjectManager back to this service's own
		// newObjectManager, so the helper creates managers for the concrete service. The result is
		// cast, so the service must return a JAPTSYServiceObjectManager.
		helper=new JAPTSYGWTServiceHelper(factory){
			@Override
			protected JAPTSYServiceObjectManager newObjectManager() {
	            return (JAPTSYServiceObjectManager) JAPTSYBaseService.this.newObjectManager();
	        }
		};
	}
	
	
	@Override
	public Object processSucess(JAPTSYDataTypeInfo resultTypeInfo,
			JAPTSYResponse response) throws JAPTSYClientException {
		return helper.processSucess(resultTypeInfo, response);
	}
	


	@Override
	public Set<ConstraintViolation<?>> processViolations(
			JAPTSYConstraintViolationSet japtsyResponseViolations) {
		return helper.processViolations(japtsyResponseViolations);
	}
	
	@Override
	public String generateJson(JAPTSYDataTypeInfo dataTypeInfo, Object value,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, Boolean> changedPropertyMap)
			throws JAPTSYClientException, JAPTSYServiceException {
		// The three maps are passed to the helper unchanged, so any entries it adds are visible to
		// the caller.
		return helper.generateJson(dataTypeInfo, value, nonPersistedEntityCache, nonPersistedEntitiesProperties, changedPropertyMap);
	}
	
	
	@Override
	public <T> void addNonPersistedEntitiesProperties(T obj,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache) {
		helper.addNonPersistedEntitiesProperties(obj, nonPersistedEntitiesProperties, nonPersistedEntityCache);
	}
	

	
	/**
	 * The overloads cover a single object, a List, a Set and an array. Java picks one by static
	 * type, so a List held in an Object variable goes to the single-object overload.
	 */
	@Override
	public <T> void addNonPersistedEntitiesProperties(List<T> list,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache) {
		helper.addNonPersistedEntitiesProperties(list, nonPersistedEntitiesProperties, nonPersistedEntityCache);
		
	}



	@Override
	public <T> void addNonPersistedEntitiesProperties(Set<T> set,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache) {
		helper.addNonPersistedEntitiesProperties(set, nonPersistedEntitiesProperties, nonPersistedEntityCache);
	}



	@Override
	public <T> void addNonPersistedEntitiesProperties(T[] array,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache) {
		helper.addNonPersistedEntitiesProperties(array, nonPersistedEntitiesProperties, nonPersistedEntityCache);
	}



	

	@Override
	protected <T> void handleFail(SimpleServiceOperationManagerWrapper<T> om, Throwable e) {
		if (e instanceof JAPTSYServiceException) {
			JAPTSYServiceException japtsyServerException = (JAPTSYServiceException) e;
            // Only a SERVICE_ERROR with a cause is unwrapped. Any other error code keeps the
            // wrapper as e.
            if (japtsyServerException.getErrorCode() == JAPTSYServiceException.ErrorCode.SERVICE_ERROR &&
                japtsyServerException.getCause() != null) 
            {
					// From here on e is the cause. If no violations follow, super.handleFail
					// receives the cause instead of the wrapper.
					e = japtsyServerException.getCause();
            }

            // The type is checked again because e may now be the unwrapped cause, which need not
            // be a JAPTSYServiceException. Example: SERVICE_ERROR wrapping a
            // JAPTSYServiceException that has violations leads to handleViolations.
            if (e instanceof JAPTSYServiceException && ((JAPTSYServiceException) e).getConstraintViolations()!=null){
                Set<ConstraintViolation<?>> violations = processViolations(((JAPTSYServiceException) e).getConstraintViolations());
                handleViolations(om,violations);
                // Returning here skips the inherited failure handling entirely for violation
                // failures.
                return;
            }            
		}
		super.handleFail(om, e);
	}


	/**
	 * The order of steps is fixed. The trigger reports failure first, then the callback gets
	 * onEnd(false), then the violations. Each of these steps is skipped when its object is null.
	 */
	protected <T> void handleViolations(SimpleServiceOperationManagerWrapper<T> om, Set<ConstraintViolation<?>> violations) {
		Receiver<T> callback=om.getCallback();
		SimpleServiceOperationManagerWrapper.OperationTrigger<? extends Enum<? extends IsOperation>> operaTrigger=om.getOperaTrigger();
		String queueName=om.getQueueName();
        if (operaTrigger != null) {
            operaTrigger.operationFinished(false);
        }
        if (callback!=null){
        	callback.onEnd(false);
        	callback.constraintViolation(violations);
        }

        // fire next
        if (om.getQueueName()!=null && !om.getQueueName().isEmpty()){
	        CommandQueue rq=queueRequests.get(queueName);
	        if (rq != null && !rq.isCancelNextRequestsOnFail()) {
	            rq.fireNext();
	        }
        }
	}



	

	@Override
	public boolean isEntity(Object data) {
		return factory.isEntity(data);
	}
	
	@Override
	public Map<String,JAPTSYGetterInfo> introspect(Object data, boolean isEntityObject) {
		return factory.introspect(data, isEntityObject);
	}


	/**
	 * Static, so one value is seen by every service instance. It is null until
	 * setGlobalDebugOptions is called.
	 */
	private static DebugOptions globalDebugOptions;

	
	public static DebugOptions getGlobalDebugOptions() {
		return globalDebugOptions;
	}

	public static void setGlobalDebugOptions(
			DebugOptions globalDebugOptions) {
        JAPTSYBaseService.globalDebugOptions = globalDebugOptions;
	}

}
