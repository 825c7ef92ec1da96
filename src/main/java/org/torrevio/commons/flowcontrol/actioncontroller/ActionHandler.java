/*
 * Receives an invoked action together with its sender and the invocation's parameters.
 */
package org.torrevio.commons.flowcontrol.actioncontroller;

public interface ActionHandler<A extends Enum<? extends IsExternalAction>> {
    void handleAction(Object sender, A action, Object... params);
}
