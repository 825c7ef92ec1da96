package org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus;

import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.eventbus.IsEventBus;

/**
 * Holds the GWT bus only so that asEventBus can hand it back.
 */
public class IsEventBusImpl implements IsEventBus {
	private EventBus gwtEventBus;

	public IsEventBusImpl(EventBus gwtEventBus) {
		this.gwtEventBus = gwtEventBus;
	}

	@Override
	public Object asEventBus() {
		return this.gwtEventBus;
	}

}
