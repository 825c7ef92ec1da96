/*
 * Lets a caller attach an ActionHandler to one constant of the action enum A; each bind returns a
 * BindRegistration.
 */
package org.torrevio.commons.flowcontrol.actioncontroller;

import org.torrevio.commons.flowcontrol.common.BindRegistration;

public interface ActionControllerBinder<A extends Enum<? extends IsExternalAction>> {
	public BindRegistration bindAction(A action, ActionHandler<A> handler);

	public BindRegistration bindActionOnce(A action, ActionHandler<A> handler);
}
