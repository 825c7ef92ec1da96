package org.torrevio.commons.flowcontrol.globalflowcontroller;

import org.torrevio.commons.flowcontrol.HasFlowControl;
import org.torrevio.commons.flowcontrol.actioncontroller.ActionController;
import org.torrevio.commons.flowcontrol.actioncontroller.ActionHandler;
import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.eventbus.EventBus;
import org.torrevio.commons.flowcontrol.eventbus.EventHandler;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.eventbus.IsEventBus;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.ui.IsWidget;

/**
 *
 * This is the global flow control container, here the widget registration is possible.
 * Ideally a global instance of this class should be avaible to any flow action.
 *
 */
public interface GlobalFlowController<E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>>
        extends HasFlowControl<E, O, A> {

    /**
     * The returned bus keeps the plain EventBus bind and fire methods and adds an overload that
     * binds a handler together with a widget.
     */
    GlobalEventBus<E> eventBus();

    /**
     * The returned manager keeps every OperationManager method and adds overloads that tie each
     * binding to a widget.
     */
    GlobalOperationManager<O> operationManager();

    /**
     * The returned controller keeps the two-argument bindAction and adds a three-argument form
     * taking a widget first.
     */
    GlobalActionController<A> actionController();

    /**
     * IsEventBus is already inherited through EventBus, so listing it again adds no methods. The
     * widget overload of bindEvent sits beside the inherited two-argument form, and the argument
     * count selects which one runs.
     */
    interface GlobalEventBus<E extends Enum<? extends IsEvent>> extends EventBus<E>, IsEventBus {

        /**
         *
         * Register an handler for a widget and its event
         *
         * @param widget the widget who has to handle the event on this separted bus
         * @param event the event name, the generic Enum's simple name is used as namespace
         * @param eventHandler a valid {@link EventHandler}
         *
         * @return a regsitration on the bus for the specified event
         */
        BindRegistration bindEvent(IsWidget widget, E event, EventHandler<E> eventHandler);
    }

    /**
     * Each method here mirrors an OperationManagerBinder method with a leading IsWidget argument.
     * Both forms stay callable on this type, so a binding may be made with or without a widget.
     */
    interface GlobalOperationManager<O extends Enum<? extends IsOperation>> extends OperationManager<O> {

        /**
         *
         * Register an operation into the globalOperationManager, the widget is binded on the operation for the duration of the operation.
         *
         * @param widget the widget who need to register on this operation
         * @param operation the operation aginst which the widget register
         * @param operationHandler a valid {@link OperationHandler}
         *
         * @return a regsitration on the operation
         */
        BindRegistration bindOperation(IsWidget widget, O operation, OperationHandler<O> operationHandler);

        /**
         *
         * <p>
         * Register an operation into the globalOperationManager, the widget is binded on the operation for the duration of the operation.
         * </p>
         *
         * <p>Works like bindOperation but the operation will be unbinded after the first response</p>
         *
         * @param widget the widget who need to register on this oeration
         * @param operation the operation aginst which the widget want to register
         * @param operationHandler a valid {@link OperationHandler}
         *
         * @return a regsitration on the operation
         */
        BindRegistration bindOperationOnce(IsWidget widget, O operation, OperationHandler<O> operationHandler);

        /**
         *
         * <p>
         * Register an operation into the globalOperationManager, the widget is binded on the operation for the duration of the operation.
         *
         *
         * A valid operation parameter is not needed because the handler will be fired for any kind of operation</p>
         *
         * @param widget the widget who need to register on this oeration
         * @param operationHandler a valid {@link OperationHandler}
         *
         * @return a regsitration on the operation
         */
        BindRegistration bindOperationsRunning(IsWidget widget, OperationHandler<O> operationHandler);
    }

    /**
     * The widget form of bindAction is an overload rather than a replacement, so code holding only
     * an ActionController can still bind without a widget.
     */
    interface GlobalActionController<A extends Enum<? extends IsExternalAction>> extends ActionController<A> {

        /**
         *
         * Register an handler for a widget and its action
         *
         * @param widget the widget who has to handle the actionon this separted bus
         * @param action the action name, the generic Enum's simple name is used as namespace
         * @param actionHandler a valid {@link ActionHandler}
         *
         * @return a regsitration on the controller for the specified action
         */
        BindRegistration bindAction(IsWidget widget, A action, ActionHandler<A> actionHandler);
    }
}
