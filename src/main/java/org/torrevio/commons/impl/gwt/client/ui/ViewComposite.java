package org.torrevio.commons.impl.gwt.client.ui;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.ui.IsView;
import org.torrevio.commons.ui.IsViewPresenter;

/**
 * GWT specific implementation of a view. This view implementation enables possibility to show and hide
 * given view
 * 
 * @param <UIEventType>
 *            type of UI event
 * @param <OperationType>
 *            type of operation
 * @param <ExternalActionType>
 *            type of external action
 * @param <P>
 *            type of view presenter
 */
public class ViewComposite<UIEventType extends Enum<? extends IsEvent>, OperationType extends Enum<? extends IsOperation>, ExternalActionType extends Enum<? extends IsExternalAction>, P extends IsViewPresenter>
		extends DisplayComposite<UIEventType, OperationType, ExternalActionType, P> implements
		IsView<UIEventType, OperationType, ExternalActionType> {

	private boolean autoActivation = true;

	private boolean active;

	public ViewComposite() {
	}

	/**
	 * constructor with activation mode.
	 * 
	 * @param autoActivation
	 *            indicates if the view activates itself on load and
	 *            deactivates itself on unload
	 */
	public ViewComposite(boolean autoActivation) {
		super();
		this.autoActivation = autoActivation;
	}

	@Override
	protected void onLoad() {
		if (autoActivation) {
			// This is set before super.onLoad so the superclass already sees the view as active.
			// The presenter is notified only afterwards, in activate.
			active = isAttached();
		}
		super.onLoad();
		if (autoActivation) {
			activate();
		}
	}

	/**
	 * Call this by hand when autoActivation is false. The presenter may be null, in which case
	 * only the flag changes.
	 */
	public void activate() {
		active = true;
		if (presenter != null) {
			presenter.onActive();
		}
	}

	@Override
	protected void onUnload() {
		// The superclass unloads first, and only then is the presenter told the view is inactive.
		super.onUnload();
		if (autoActivation) {
			deactivate();
		}
	}

	public void deactivate() {
		active = false;
		if (presenter != null) {
			presenter.onDeactive();
		}
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAutoActivation() {
		return autoActivation;
	}

}
