/*
 * Adapts a GWT event bus to the EventBus<E> interface by carrying every enum event inside the
 * single GwtEventFiredEvent type. Each binding adds its own GWT handler, which receives every such
 * event and passes on only those whose enum constant equals the bound one. Bindings return a
 * registration wrapper whose unbind removes that GWT handler. One-shot bindings are ordinary
 * bindings that are also recorded in onceRegistrations, which the filtering handler checks on each
 * match. Events are fired with this bus's owner as the source, or with no source when the owner is
 * null.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus;

import com.google.web.bindery.event.shared.HandlerRegistration;

import java.util.HashSet;
import java.util.Set;

import org.torrevio.commons.flowcontrol.common.BindRegistration;
import org.torrevio.commons.flowcontrol.eventbus.EventBus;
import org.torrevio.commons.flowcontrol.eventbus.EventHandler;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;

public class GwtEventBusImpl<E extends Enum<? extends IsEvent>> implements EventBus<E> {
    
    /**
     * Wraps the GWT HandlerRegistration so callers unbind through BindRegistration; the field is
     * not final because bindEvent fills it in after construction.
     */
    private static class GwtEventBusBindRegistration implements BindRegistration {
        private HandlerRegistration eventBusHandlerRegistration;
        public GwtEventBusBindRegistration(HandlerRegistration eventBusHandlerRegistration) {
            this.eventBusHandlerRegistration = eventBusHandlerRegistration;
        }
        @Override
        public void unbind() {
            eventBusHandlerRegistration.removeHandler();
        }
    }

    private com.google.web.bindery.event.shared.EventBus gwtEventBus;
    private Object owner;
    /**
     * One entry per binding made by bindEventOnce. An entry marks that binding as one-shot and
     * exists only until its first matching event.
     */
    private final Set<BindRegistration> onceRegistrations = new HashSet<BindRegistration>();
    
    /**
     * Owner-less form: events are fired without a source.
     */
    public GwtEventBusImpl(com.google.web.bindery.event.shared.EventBus eventBus) {
        this(eventBus, null);
    }

    public GwtEventBusImpl(com.google.web.bindery.event.shared.EventBus eventBus, Object owner) {
        assert eventBus != null : "El handler manager no puede ser nulo";
        this.gwtEventBus = eventBus;
        this.owner = owner;
    }

    @Override
    public BindRegistration bindEvent(final E event, final EventHandler<E> handler) {
        // Created empty first so the anonymous handler below can capture this very object, which
        // bindEventOnce later adds to onceRegistrations; its GWT registration is assigned as soon
        // as addHandler returns.
        final GwtEventBusBindRegistration registration = new GwtEventBusBindRegistration(null);
        registration.eventBusHandlerRegistration = gwtEventBus.addHandler(GwtEventFiredEvent.TYPE, new GwtEventFiredEvent.Handler() {
            @Override
            public void onEventFired(
                final GwtEventFiredEvent<? extends Enum<? extends IsEvent>> gwtEvent) {
                // All bindings share one GWT type and so see every fired event, including events
                // fired by other GwtEventBusImpl instances on the same GWT bus; this equality test
                // is the only filter.
                if (gwtEvent.getEvent().equals(event)) {
                    // Handlers bound with bindEventOnce are unbound on their first call
                    if (!onceRegistrations.isEmpty()) {
                        // The entry is removed before unbinding, so this binding is unbound at
                        // most once.
                        if (onceRegistrations.remove(registration)) {
                            // The handler call below still runs for this triggering event, so a
                            // one-shot handler is invoked exactly for its first match.
                            registration.unbind();
                        }
                    }
                    // The source is the owner of whichever instance fired the event, or null when
                    // that instance had no owner.
                    handler.handleEvent(gwtEvent.getSource(), event, gwtEvent.getParams());
                }
            }
        });
        return registration;
    }

    @Override
    public BindRegistration bindEventOnce(E event, EventHandler<E> handler) {
        // The set holds the same object the handler captured, and GwtEventBusBindRegistration does
        // not override equals, so the later remove matches it by identity.
        BindRegistration registration = bindEvent(event, handler);
        onceRegistrations.add(registration);
        return registration;
    }

    @Override
    public void fireEvent(E event, Object... params) {
        // A null owner takes the sourceless branch in GwtEventFiredEvent.fire.
        GwtEventFiredEvent.fire(gwtEventBus, event, owner, params);
    }

    @Override
    public Object asEventBus() {
        return gwtEventBus;
    }

}
