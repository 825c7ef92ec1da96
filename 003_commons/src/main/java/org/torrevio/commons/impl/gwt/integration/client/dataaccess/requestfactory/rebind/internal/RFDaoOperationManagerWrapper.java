package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.web.bindery.requestfactory.shared.Request;

import java.util.Map;

import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.integration.dataaccess.dao.DaoOperationManager;
import org.torrevio.commons.integration.dataaccess.dao.DaoReceiver;

/**
 * <p>
 * Clase para generalizar el proceso de manejo de llamadas a través del
 * requestfactory. Una operación puede ligarse a otra con
 * {@link #bindTo(RFDaoOperationManagerWrapper)}, a la que se propaga su
 * configuración.
 * </p>
 */
public class RFDaoOperationManagerWrapper<T> implements DaoOperationManager<T> {

    private Map<String, RequestQueue> queueRequests;

    /**
     * Null en el caso de {@link #getForSendingNullValues()}.
     */
    private Request<T> request;

    private DaoReceiver<T> receiver;

    private String queueName;

    private String[] propertyRefs;

    private String operationDescription;

    private boolean sendNullValue;

    /**
     * This operation repeats every later to, with, queue and performing call and is fired after
     * this one. Only one level of binding is allowed.
     */
    private RFDaoOperationManagerWrapper<T> boundTo;

    private OperationTrigger<? extends Enum<? extends IsOperation>> operaTrigger;

    /**
     * Pairs an operation with its trigger so that beginning and finishing reach the same trigger.
     */
    private static class OperationTrigger<O extends Enum<? extends IsOperation>> {

        private O operation;
        private OperationManagerTrigger<O> trigger;

        public OperationTrigger( O operation,  OperationManagerTrigger<O> trigger) {
            this.operation = operation;
            this.trigger = trigger;
        }

        public void operationBeginning() {
            trigger.operationBeginning(operation);
        }

        public void operationFinished(boolean success) {
            trigger.operationFinished(operation, success);
        }
    }

    /**
     * Leaves request and the queue map null, as getForSendingNullValues needs.
     */
    public RFDaoOperationManagerWrapper() {
    }

    /**
     * Puede traer queueRequests null.
     */
    public RFDaoOperationManagerWrapper( Request<T> request,  Map<String, RequestQueue> queueRequests) {
        this.queueRequests = queueRequests;
        this.request = request;
        this.sendNullValue = false;
    }

    public static <T> RFDaoOperationManagerWrapper<T> getForSendingNullValues() {
        RFDaoOperationManagerWrapper<T> instance = new RFDaoOperationManagerWrapper<T>();
        instance.sendNullValue = true;
        return instance;
    }

    public DaoOperationManager<T> to( DaoReceiver<T> receiver) {
        if (request != null) request.to(new RFDaoReceiver<T>(receiver) {
            public void onEnd(boolean success) {
                super.onEnd(success);
                // The trigger is read when the response arrives, so a performing call made after
                // to still takes effect.
                if (operaTrigger != null) operaTrigger.operationFinished(success);
            };
        });
        this.receiver = receiver;
        if (boundTo != null) {
            // The asserts only hold while the bound operation is not bound to another one.
            assert boundTo.boundTo == null : "No puede ver anidaciones de operaciones";
            boundTo.to(receiver);
        }
        return this;
    }

    public DaoOperationManager<T> with( String... propertyRefs) {
        // Without a request the refs are only stored, so that bindTo can copy them.
        if (request != null) request.with(propertyRefs);
        this.propertyRefs = propertyRefs;
        if (boundTo != null) {
            assert boundTo.boundTo == null : "No puede ver anidaciones de operaciones";
            boundTo.with(propertyRefs);
        }
        return this;
    }

    /**
     * <p>
     * Si se indicó una cola con {@link #queue(String)}, la request se pasa a
     * esa cola; si no, se dispara directamente. Sin request, se entrega null al
     * receptor cuando así se configuró. Luego se dispara la operación ligada.
     * </p>
     */
    public void fire() {
        // On the queue path the plain receiver is passed, so this code calls neither
        // operationBeginning nor operationFinished.
        if (queueRequests != null && queueName != null) {
            RequestQueue rq = queueRequests.get(queueName);
            if (rq == null) {
                // A queue is created on the first use of its name and kept in the shared map.
                rq = new RequestQueue();
                queueRequests.put(queueName, rq);
            }
            rq.fireOrQueue(request, new RFDaoReceiver<T>(receiver), operationDescription);
        } else {
            if (request != null) {
                if (operaTrigger != null) operaTrigger.operationBeginning();
                request.fire();
            } else if (sendNullValue && receiver != null) receiver.success(null);
        }
        // The bound operation fires after this one, whether this one was queued or fired directly.
        if (boundTo != null) boundTo.fire();

    }

    /**
     * Indica la cola por la que se debe lanzar la operación al llamar a
     * {@link #fire()}.
     */
    public DaoOperationManager<T> queue(String queueName) {
        this.queueName = queueName;
        if (boundTo != null) {
            assert boundTo.boundTo == null : "No puede ver anidaciones de operaciones";
            boundTo.queue(queueName);
        }
        return this;
    }

    /**
     * Copia a esta operación la configuración de sourceOm y la deja ligada a
     * ella, de modo que lo que se configure luego en sourceOm se propague aquí.
     */
    public void bindTo(RFDaoOperationManagerWrapper<T> sourceOm) {
        // The source drops any earlier link before its settings are copied. It is relinked to this
        // wrapper at the end.
        sourceOm.boundTo = null;
        if (sourceOm.propertyRefs != null) with(sourceOm.propertyRefs);
        if (sourceOm.receiver != null) to(sourceOm.receiver);
        if (sourceOm.queueName != null) queue(sourceOm.queueName);
        // The trigger is copied even when null, which clears any trigger set here before.
        performing(sourceOm.operaTrigger);
        // From now on, settings made on sourceOm are repeated here, and firing sourceOm also fires
        // this wrapper.
        sourceOm.boundTo = this;
    }

    public <O extends Enum<? extends IsOperation>> DaoOperationManager<T> performing( O operation,
             OperationManagerTrigger<O> trigger) {
        return performing(new OperationTrigger<O>(operation, trigger));
    }

    private <O extends Enum<? extends IsOperation>> DaoOperationManager<T> performing( OperationTrigger<O> operationTrigger) {
        this.operaTrigger = operationTrigger;
        if (boundTo != null) {
            assert boundTo.boundTo == null : "No puede ver anidaciones de operaciones";
            boundTo.performing(operationTrigger);
        }
        return this;
    }
}
