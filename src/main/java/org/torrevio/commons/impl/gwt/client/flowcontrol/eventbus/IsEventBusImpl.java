/*
 * Holds a GWT event bus and hands it back unchanged through asEventBus.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus;

import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.eventbus.IsEventBus;

public class IsEventBusImpl implements IsEventBus {

    private EventBus gwtEventBus;
    
    public IsEventBusImpl(EventBus gwtEventBus) {
        this.gwtEventBus = gwtEventBus;
    }

    @Override
    public Object asEventBus() {
        return gwtEventBus;
    }

}
