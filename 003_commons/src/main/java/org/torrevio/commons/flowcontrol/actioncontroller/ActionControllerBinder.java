package org.torrevio.commons.flowcontrol.actioncontroller;

import org.torrevio.commons.flowcontrol.common.BindRegistration;

public interface ActionControllerBinder<A extends Enum<? extends IsExternalAction>> {
    /**
     * Keep the returned registration, because its unbind method is the only way shown to detach
     * the handler.
     */
    BindRegistration bindAction(A action, ActionHandler<A> handler);
}
