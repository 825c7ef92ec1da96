/*
 * Covers two areas. The first test attaches, detaches and re-attaches a ViewComposite and compares
 * the presenter's life-cycle calls and a bus event in log. The second sets values through wrappers
 * over GWT widgets and reads them back from the widgets. It then drives show and hide loaders
 * through an operation manager and through a pending-operation counter.
 */
package org.torrevio.commons.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torrevio.commons.client.TestFlow.Act;
import org.torrevio.commons.client.TestFlow.Ev;
import org.torrevio.commons.client.TestFlow.Op;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.flowcontrol.operationmanager.impl.OperationHandlerFactory;
import org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager.GwtOperationManagerImpl;
import org.torrevio.commons.impl.gwt.client.ui.ClientScreenHasSize;
import org.torrevio.commons.impl.gwt.client.ui.HasEnabledWrapper;
import org.torrevio.commons.impl.gwt.client.ui.HasLoaderWrapper;
import org.torrevio.commons.impl.gwt.client.ui.HasPendingOperationsLoaderWrapper;
import org.torrevio.commons.impl.gwt.client.ui.HasSizeWrapper;
import org.torrevio.commons.impl.gwt.client.ui.HasTextWrapper;
import org.torrevio.commons.impl.gwt.client.ui.HasValueWrapper;
import org.torrevio.commons.impl.gwt.client.ui.HasVisibilityWrapper;
import org.torrevio.commons.impl.gwt.client.ui.OneChildContainerWrapper;
import org.torrevio.commons.impl.gwt.client.ui.ViewComposite;
import org.torrevio.commons.impl.gwt.client.ui.WindowBrowserHasSize;
import org.torrevio.commons.ui.HasLoader;
import org.torrevio.commons.ui.HasPendingOperationsLoader;
import org.torrevio.commons.ui.HasText;
import org.torrevio.commons.ui.HasValue;
import org.torrevio.commons.ui.HasVisibility;
import org.torrevio.commons.ui.IsViewPresenter;
import org.torrevio.commons.ui.OneChildContainer;

import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class ViewsAndWrappersTest extends GWTTestCase {

	/**
	 * Filled by the presenter's callbacks and by the SAVED handler in the first test.
	 */
	private final List<String> log = new ArrayList<String>();

	/** The test app's view: a label that fires SAVED on its own bus. */
	class AppView extends ViewComposite<Ev, Op, Act, IsViewPresenter> {
		AppView(IsViewPresenter presenter) {
			initWidget(new Label("view"));
			// presenter is inherited from ViewComposite; setting it lets attach and detach reach
			// the given presenter.
			this.presenter = presenter;
		}

		void save() {
			// Fires on the view's own bus; the handler bound in the test logs whether the sender
			// is this view.
			eventbus.fireEvent(Ev.SAVED, "doc");
		}
	}

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	public void testViewPresenterLifeCycleFlowControllerAndStorage() {
		AppView view = new AppView(new IsViewPresenter() {
			public void onInitDisplay() {
				log.add("init");
			}

			public void onActive() {
				log.add("active");
			}

			public void onDeactive() {
				log.add("inactive");
			}
		});
		// params[0] is the "doc" passed in save.
		view.eventBus().bindEvent(Ev.SAVED, (sender, event, params) -> log.add(event + " " + params[0] + " from view " + (sender == view)));
		// Attaching logs "init" and then "active".
		RootPanel.get().add(view);
		assertTrue(view.isActive());
		assertTrue(view.isInitialized());
		view.save();
		// Detaching logs "inactive"; re-attaching logs "active" again but not "init", as the
		// expected log shows.
		view.removeFromParent();
		assertFalse(view.isActive());
		RootPanel.get().add(view);
		// The int 42 is boxed for the comparison with what retrieve returns.
		view.store("key", 42);
		assertEquals(42, view.retrieve("key"));
		assertEquals(Arrays.asList("init", "active", "SAVED doc from view true", "inactive", "active"), log);
		// Takes the view off the page again.
		view.removeFromParent();
	}

	public void testWrappersOnGwtWidgetsAndLoaders() {
		Label label = new Label("a");
		TextBox box = new TextBox();
		Button button = new Button("b");
		// The label is attached so that its size can be read after setPixelSize.
		RootPanel.get().add(label);
		HasText text = HasTextWrapper.from(label);
		text.setText("hello");
		assertEquals("hello", label.getText());
		HasValue<String> value = HasValueWrapper.from(box);
		value.setValue("typed");
		assertEquals("typed", box.getValue());
		HasEnabledWrapper.from(button).setEnabled(false);
		assertFalse(button.isEnabled());
		HasVisibility visibility = HasVisibilityWrapper.from(label);
		visibility.setVisible(false);
		assertFalse(label.isVisible());
		visibility.setVisible(true);
		label.setPixelSize(120, 30);
		// The size wrapper reads the widget's width, 120 after setPixelSize(120, 30).
		assertEquals(120, HasSizeWrapper.from(label).getWidth());
		// Window and screen sizes are only checked to be positive.
		assertTrue(new WindowBrowserHasSize().getWidth() > 0);
		assertTrue(new ClientScreenHasSize().getHeight() > 0);

		SimplePanel panel = new SimplePanel();
		OneChildContainer container = OneChildContainerWrapper.from(panel);
		// setSingleWidget takes something with asWidget, so a lambda returning the button is
		// enough.
		container.setSingleWidget(() -> button);
		assertSame(button, panel.getWidget());
		assertSame(button, container.getSingleWidget().asWidget());

		Label content = new Label("content");
		Label spinner = new Label("loading");
		// fromVisibles hides content and shows spinner while loading, and does the reverse when
		// done, as the asserts after beginning and finishing show.
		HasLoader loader = HasLoaderWrapper.fromVisibles(content, spinner);
		OperationManager<Op> ops = new GwtOperationManagerImpl<Op>(new SimpleEventBus(), "app");
		// forLoaders turns the loader into a handler, so LOAD's begin and end switch the two
		// labels.
		ops.bindOperation(Op.LOAD, OperationHandlerFactory.forLoaders(loader));
		ops.operationBeginning(Op.LOAD);
		assertFalse(content.isVisible());
		assertTrue(spinner.isVisible());
		ops.operationFinished(Op.LOAD, true);
		assertTrue(content.isVisible());
		assertFalse(spinner.isVisible());

		// Counts pending operations: the spinner stays visible until there have been as many
		// finishes as beginnings, here two of each.
		HasPendingOperationsLoader pending = HasPendingOperationsLoaderWrapper.fromVisibles(content, spinner);
		pending.operationBeginning();
		pending.operationBeginning();
		pending.operationFinished();
		// One of the two is still pending, so the spinner is still shown.
		assertTrue(spinner.isVisible());
		pending.operationFinished();
		assertFalse(spinner.isVisible());
		assertTrue(content.isVisible());

		// A wrapped RootPanel holds one child, and null leaves it empty.
		OneChildContainer body = OneChildContainerWrapper.from(RootPanel.get());
		// Replaces every child of RootPanel, including the label added earlier, so the count is 1.
		body.setSingleWidget(() -> new Label("only"));
		assertEquals(1, RootPanel.get().getWidgetCount());
		body.setSingleWidget(null);
		assertEquals(0, RootPanel.get().getWidgetCount());
	}
}
