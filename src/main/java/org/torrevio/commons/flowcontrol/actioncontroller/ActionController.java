/*
 * Joins the binder and trigger contracts into one controller type for enum actions.
 */
package org.torrevio.commons.flowcontrol.actioncontroller;

public interface ActionController<A extends Enum<? extends IsExternalAction>> extends ActionControllerBinder<A>, ActionControllerTrigger<A> {

}
