package org.torrevio.commons.flowcontrol.common;

/**
 *
 * Respresenta the hadler regsitration for some flow control element (eventBus, operationManager, externalActionController ...)
 *
 */
public interface BindRegistration {
    /**
     * Undoes the bind call that produced this registration object.
     */
    void unbind();
}
