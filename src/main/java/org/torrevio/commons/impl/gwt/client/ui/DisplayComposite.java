/*
 * Base class for GWT composite views that serve as displays for a presenter. Each instance creates
 * its own SimpleEventBus and a GwtFlowController over it, and exposes the controller's event bus,
 * operation manager and action controller through binder-typed accessors. The first load with a
 * presenter set calls presenter.onInitDisplay exactly once. Size and position map to the widget's
 * offset and absolute coordinates, and a per-instance key/value store lets the display serve as
 * the HasStorage cache for the wrapper factories.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;

import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.flowcontrol.actioncontroller.ActionController;
import org.torrevio.commons.flowcontrol.actioncontroller.ActionControllerBinder;
import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.EventBusBinder;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerBinder;
import org.torrevio.commons.impl.gwt.client.flowcontrol.GwtFlowController;
import org.torrevio.commons.ui.HasPosition;
import org.torrevio.commons.ui.HasStorage;
import org.torrevio.commons.ui.IsDisplay;
import org.torrevio.commons.ui.IsPresenter;
import org.torrevio.commons.ui.IsResizable;
import org.torrevio.commons.ui.IsWidget;

public abstract class DisplayComposite<E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>, P extends IsPresenter>
        extends Composite implements IsDisplay<E, O, A>, IsResizable, HasPosition, HasStorage {
    /**
     * Field initializers run top to bottom, so the bus must exist before flowController and the
     * controller before the three fields read from it; reordering these lines would pass or read
     * null.
     */
    private final EventBus gwtEventBus = new SimpleEventBus();
    protected final GwtFlowController<E, O, A> flowController =
            new GwtFlowController<E, O, A>(gwtEventBus, this);
    protected final org.torrevio.commons.flowcontrol.eventbus.EventBus<E> eventbus =
            flowController.eventBus();
    protected final OperationManager<O> operationManager = flowController.operationManager();
    protected final ActionController<A> actionController = flowController.actionController();
    private final Map<Object, Object> storage = new HashMap<Object, Object>();
    /**
     * Must be set before the widget is attached for onInitDisplay to run on the first load; if it
     * is set later, the call waits for a later attach.
     */
    protected P presenter;
    private boolean initialized;

    @Override
    protected void onLoad() {
        super.onLoad();
        // The flag makes initialization one-shot, so detaching and reattaching the widget does not
        // call onInitDisplay again.
        if (presenter != null && !initialized) {
            initialized = true;
            presenter.onInitDisplay();
        }
    }

    @Override
    public final EventBusBinder<E> eventBus() {
        return eventbus;
    }

    @Override
    public final OperationManagerBinder<O> operationManager() {
        return operationManager;
    }

    @Override
    public final ActionControllerBinder<A> actionController() {
        return actionController;
    }

    @Override
    public int getWidth() {
        // Offset sizes are 0 while the widget is detached or hidden.
        return super.getOffsetWidth();
    }

    @Override
    public int getHeight() {
        return super.getOffsetHeight();
    }

    @Override
    public int getX() {
        return super.getAbsoluteLeft();
    }

    @Override
    public int getY() {
        return super.getAbsoluteTop();
    }

    @Override
    public void setWidth(int width) {
        // The integer is taken as pixels, for example 300 becomes "300px".
        super.setWidth(width + "px");
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height + "px");
    }

    protected boolean enterPressed(final KeyPressEvent evt) {
        final char charCode = evt.getCharCode();
        // Enter arrives in key press events as a carriage return character.
        return charCode == '\r';
    }

    @Override
    public void store(Object key, Object data) {
        // Keys follow HashMap rules: equal keys share one entry, a second store replaces the
        // earlier value, and a null key is allowed.
        storage.put(key, data);
    }

    @Override
    public Object retrieve(Object key) {
        return storage.get(key);
    }

    public IsWidget getWidgetParent() {
        return getWidgetParent(this);
    }

    /**
     * A parent that already implements IsWidget is returned as is, while any other parent is
     * wrapped in a new IsWidgetImpl on each call. A widget with no parent gives null.
     */
    public static IsWidget getWidgetParent(final Widget w) {
        final Widget parent = w.getParent();
        return parent != null ? parent instanceof IsWidget ? (IsWidget) parent : new IsWidgetImpl(
                parent) : null;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }
}
