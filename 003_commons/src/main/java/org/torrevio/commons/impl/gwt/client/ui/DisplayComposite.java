package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.user.client.ui.Composite;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;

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
import org.torrevio.commons.ui.IsDisplay;
import org.torrevio.commons.ui.IsPresenter;
import org.torrevio.commons.ui.IsResizable;

@SuppressWarnings("UnusedDeclaration")
public abstract class DisplayComposite<
	E extends Enum<? extends IsEvent>,
	O extends Enum<? extends IsOperation>,
	A extends Enum<? extends IsExternalAction>,
	P extends IsPresenter>

	extends Composite
	implements IsDisplay<E, O, A>, IsResizable, HasPosition {

	private EventBus gwtEventBus = new SimpleEventBus();
	/**
	 * This must stay after gwtEventBus. Field initializers run top to bottom, so moving it earlier
	 * would pass a null bus.
	 */
	protected final GwtFlowController<E, O, A> flowController = new GwtFlowController<E, O, A>(gwtEventBus);
	protected final org.torrevio.commons.flowcontrol.eventbus.EventBus<E> eventbus =
		flowController.eventBus();
	protected final OperationManager<O> operationManager =
		flowController.operationManager();
	protected final ActionController<A> actionController =
		flowController.actionController();
	protected P presenter;

	@Override
	protected void onLoad() {
		super.onLoad();
		if (presenter != null) {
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
		// Offset size includes padding and border. It is 0 while the widget is detached or hidden.
		return super.getOffsetWidth();
	}

	@Override
	public int getHeight() {
		return super.getOffsetHeight();
	}

	@Override
	public int getX() {
		// Measured from the document's top-left corner, not from the parent widget.
		return super.getAbsoluteLeft();
	}

	@Override
	public int getY() {
		return super.getAbsoluteTop();
	}

	@Override
	public void setWidth(int width) {
		// A plain number is turned into a CSS pixel length, for example 120 becomes "120px".
		super.setWidth(width + "px");
	}

	@Override
	public void setHeight(int height) {
		super.setHeight(height + "px");
	}

	//Useful methods
	protected boolean enterPressed(KeyPressEvent evt) {
		char charCode = evt.getCharCode();
		// True only for the Enter key's char code, so it is meant for KeyPress events.
		return charCode == KeyCodes.KEY_ENTER;
	}

}
