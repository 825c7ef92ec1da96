package org.torrevio.commons.flowcontrol.actioncontroller;

import org.torrevio.commons.flowcontrol.common.BindRegistration;

/**
 * The action type is an enum implementing IsExternalAction, so only its constants can be bound.
 */
public interface ActionControllerBinder<A extends Enum<? extends IsExternalAction>> {
	public BindRegistration bindAction(A action, ActionHandler<A> handler);

	public BindRegistration bindActionOnce(A action, ActionHandler<A> handler);
}
