/*
 * Declares invoking an enum action with any number of extra parameters.
 */
package org.torrevio.commons.flowcontrol.actioncontroller;

public interface ActionControllerTrigger<A extends Enum<? extends IsExternalAction>> {

    void invokeAction(A action, Object... params);
}
