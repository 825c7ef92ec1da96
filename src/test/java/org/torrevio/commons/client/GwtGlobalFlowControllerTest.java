/*
 * Checks that bindings tied to a widget-backed display stop once that widget leaves the page,
 * while bindings made without a display keep working. An event, an action and an operation are
 * each fired once with the label attached and once after it is removed. After the removal, the log
 * may gain only the entry from the unbound event handler.
 */
package org.torrevio.commons.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torrevio.commons.client.TestFlow.Act;
import org.torrevio.commons.client.TestFlow.Ev;
import org.torrevio.commons.client.TestFlow.Op;
import org.torrevio.commons.flowcontrol.operationmanager.impl.OperationHandlerAdapter;
import org.torrevio.commons.impl.gwt.client.globalflowcontroller.GwtGlobalFlowController;
import org.torrevio.commons.ui.IsWidget;

import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class GwtGlobalFlowControllerTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	public void testBindingsTiedToAWidgetStopWhenItDetaches() {
		final List<String> log = new ArrayList<String>();
		GwtGlobalFlowController<Ev, Op, Act> global = new GwtGlobalFlowController<Ev, Op, Act>(new SimpleEventBus());
		Label view = new Label("view");
		RootPanel.get().add(view);
		// The display wraps the label added to the root panel, so removing the label detaches what
		// the three bound handlers are tied to.
		IsWidget display = () -> view;
		global.eventBus().bindEvent(display, Ev.SAVED, (sender, event, params) -> log.add("event " + params[0]));
		global.actionController().bindAction(display, Act.OPEN, (sender, action, params) -> log.add("action " + params[0]));
		global.operationManager().bindOperation(display, Op.LOAD, new OperationHandlerAdapter<Op>() {
			@Override
			public void onOperationBeginning(Object sender, Op operation) {
				log.add("op " + operation);
			}
		});
		// Bound without a display, so it still receives SAVED after the label is removed and logs
		// "unbound event 2".
		global.eventBus().bindEvent(Ev.SAVED, (sender, event, params) -> log.add("unbound event " + params[0]));

		global.eventBus().fireEvent(Ev.SAVED, 1);
		global.actionController().invokeAction(Act.OPEN, 1);
		global.operationManager().operationBeginning(Op.LOAD);
		view.removeFromParent();
		global.eventBus().fireEvent(Ev.SAVED, 2);
		global.actionController().invokeAction(Act.OPEN, 2);
		global.operationManager().operationBeginning(Op.LOAD);

		// Entries follow firing order. Within the first SAVED event, the display-bound handler,
		// bound earlier, logs before the unbound one.
		assertEquals(Arrays.asList("event 1", "unbound event 1", "action 1", "op LOAD", "unbound event 2"), log);
	}
}
