/*
 * Client tests of several UI and data helpers: CSS3 effect queues driven by dispatched
 * transitionend events, a property column, List and Set wrappers around GWT widgets, async data
 * providers that fill cell lists and report to an operation manager, and date, number and entity
 * formatters. The formatters are checked by formatting and parsing back. The shared log gathers
 * the begin and end entries that loggedOperations records, so the data provider test can check
 * their order.
 */
package org.torrevio.commons.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.torrevio.commons.client.TestFlow.Op;
import org.torrevio.commons.domain.features.HasLabel;
import org.torrevio.commons.domain.features.IsEntity;
import org.torrevio.commons.flowcontrol.common.Callback;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManagerTrigger;
import org.torrevio.commons.i18n.DateTimeFormatter;
import org.torrevio.commons.i18n.NumberFormatter;
import org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager.GwtOperationManagerImpl;
import org.torrevio.commons.impl.gwt.client.i18n.GwtDateTimeFormatter;
import org.torrevio.commons.impl.gwt.client.i18n.GwtNumberFormatter;
import org.torrevio.commons.impl.gwt.client.model.dataprovider.AsyncListDataProvider;
import org.torrevio.commons.impl.gwt.client.model.dataprovider.AsyncPagedDataProvider;
import org.torrevio.commons.impl.gwt.client.ui.Css3Util;
import org.torrevio.commons.impl.gwt.client.ui.PropertyColumn;
import org.torrevio.commons.impl.gwt.shared.common.util.WrappedSelectionModelAsSet;
import org.torrevio.commons.impl.gwt.shared.common.util.WrappedValueListBoxAsList;
import org.torrevio.commons.model.dataprovider.CollectionDataProvider;
import org.torrevio.commons.model.dataprovider.PagedDataProvider;
import org.torrevio.commons.ui.HasPagedDataProvider;
import org.torrevio.commons.ui.impl.HasDataProviderAdapter;
import org.torrevio.commons.utils.format.HasLabelStringFormatter;
import org.torrevio.commons.utils.format.IsEntityStringFormatter;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class ListsDataAndFormatsTest extends GWTTestCase {

	/** The test app's row type. */
	static class Fruit implements HasLabel, IsEntity<Integer> {
		final int id;
		final String name;

		Fruit(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getLabel() {
			return name;
		}

		public Integer getEntityId() {
			return id;
		}
	}

	/**
	 * Written only by the handler from loggedOperations. JUnit 3 makes a new test instance for
	 * each test method, so every test starts with an empty log.
	 */
	private final List<String> log = new ArrayList<String>();

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	/**
	 * Builds an operation manager on its own event bus and registers one handler for all running
	 * operations. The handler writes "begin OP" and "end OP success" entries to the log.
	 */
	private OperationManager<Op> loggedOperations() {
		OperationManager<Op> ops = new GwtOperationManagerImpl<Op>(new SimpleEventBus(), "app");
		ops.bindOperationsRunning(new OperationHandler<Op>() {
			public void onOperationBeginning(Object sender, Op operation) {
				log.add("begin " + operation);
			}

			public void onOperationFinished(Object sender, Op operation, boolean success) {
				log.add("end " + operation + " " + success);
			}
		});
		return ops;
	}

	public void testCss3EffectsRunInQueuedOrder() {
		final Label label = new Label("fx");
		RootPanel.get().add(label);
		Css3Util.Css3Toolkit toolkit = Css3Util.getToolkit(label);
		// Hiding through the display style takes effect at once, so isAppeared is already false.
		toolkit.disappear(Css3Util.VisibilityModeStyle.USE_DISPLAY_PROPERTY);
		assertFalse(toolkit.isAppeared());
		// appear and resize queue behind the hiding effect, yet isAppeared is expected true
		// straight after these calls, before any transition ends.
		toolkit.appear();
		toolkit.resize("120px", "40px", 50);
		assertTrue(toolkit.isAppeared());
		// Effects queued on a detached widget move on once it is attached.
		final FlowPanel detached = new FlowPanel();
		Css3Util.Css3Toolkit queued = Css3Util.getToolkit(detached);
		queued.appear();
		queued.resize("77px", "20px", 50);
		delayTestFinish(10000);
		// HtmlUnit runs no CSS transitions: the test ends each one as a browser would.
		new Timer() {
			int ended;

			@Override
			public void run() {
				if (ended == 1) {
					RootPanel.get().add(detached);
				}
				if (++ended < 20) {
					label.getElement().dispatchEvent(Document.get().createHtmlEvent("transitionend", true, false));
					return;
				}
				cancel();
				assertFalse("none".equals(label.getElement().getStyle().getDisplay()));
				assertEquals("120px", label.getElement().getStyle().getWidth());
				assertEquals("40px", label.getElement().getStyle().getHeight());
				// Only the label receives dispatched events, yet the panel's queued resize must
				// still reach 77px.
				assertEquals("77px", detached.getElement().getStyle().getWidth());
				label.removeFromParent();
				detached.removeFromParent();
				finishTest();
			}
		}.scheduleRepeating(100);
	}

	/** A div panel is shown as a block, and a child's own transition end does not end its effect. */
	public void testCss3EffectsOnAPanelWithAChild() {
		final FlowPanel box = new FlowPanel();
		final Label inner = new Label("child");
		box.add(inner);
		RootPanel.get().add(box);
		Css3Util.Css3Toolkit toolkit = Css3Util.getToolkit(box);
		// The second resize waits in the queue until the first one's transition ends.
		toolkit.resize("30px", "10px", 50);
		toolkit.resize("60px", "10px", 50);
		delayTestFinish(10000);
		// Run 1 checks the first width and block display, then fires transitionend on the child.
		// Run 2 finds the width still at 30px, which shows the child's event did not end the
		// effect, and fires on the panel itself. Run 3 finds the second resize applied at 60px.
		new Timer() {
			int step;

			@Override
			public void run() {
				if (++step == 3) {
					cancel();
					assertEquals("60px", box.getElement().getStyle().getWidth());
					box.removeFromParent();
					finishTest();
					return;
				}
				assertEquals("30px", box.getElement().getStyle().getWidth());
				assertEquals("block", box.getElement().getStyle().getDisplay());
				(step == 1 ? inner : box).getElement().dispatchEvent(Document.get().createHtmlEvent("transitionend", true, false));
			}
		}.scheduleRepeating(100);
	}

	public void testPropertyColumnAndWrappedListAndSet() {
		PropertyColumn<Fruit, String> nameColumn = new PropertyColumn<Fruit, String>(1, "name", "Name", new TextCell()) {
			@Override
			public String getValue(Fruit row) {
				return row.name;
			}
		};
		SafeHtmlBuilder html = new SafeHtmlBuilder();
		// The context has index 0 and column 1 with no key. Rendering goes through getValue and
		// the TextCell, giving the bare name.
		nameColumn.render(new Cell.Context(0, 1, null), new Fruit(1, "pear"), html);
		assertEquals("pear", html.toSafeHtml().asString());
		assertEquals("Name", nameColumn.getColumnHeader());

		final ValueListBox<String> box = new ValueListBox<String>(new AbstractRenderer<String>() {
			public String render(String value) {
				return value == null ? "" : value;
			}
		});
		// Edits to the wrapper reach the ValueListBox later, so isPendingUpdate is true straight
		// after them.
		final WrappedValueListBoxAsList<String> list = new WrappedValueListBoxAsList<String>(box);
		// kiwi is added twice, yet the box ends up listing it once, with fig removed before the
		// update.
		list.addAll(Arrays.asList("kiwi", "apple", "kiwi", "fig"));
		list.remove("fig");
		assertTrue(list.isPendingUpdate());

		MultiSelectionModel<String> model = new MultiSelectionModel<String>();
		// The set wraps the selection model: add and remove act on the model, and a selection made
		// on the model directly shows in the set. After these steps only apple is left, so size is
		// 1.
		WrappedSelectionModelAsSet<String> set = new WrappedSelectionModelAsSet<String>(model);
		set.add("kiwi");
		model.setSelected("apple", true);
		set.remove("kiwi");
		assertFalse(model.isSelected("kiwi"));
		assertTrue(set.contains("apple"));
		assertEquals(1, set.size());

		delayTestFinish(5000);
		// Checked after 200 ms, by which time the deferred update must have reached the box and
		// cleared isPendingUpdate.
		new Timer() {
			@Override
			public void run() {
				SelectElement select = SelectElement.as(box.getElement());
				List<String> options = new ArrayList<String>();
				for (int i = 0; i < select.getOptions().getLength(); i++) {
					options.add(select.getOptions().getItem(i).getText());
				}
				// The box also offers its current value, null.
				assertEquals(Arrays.asList("kiwi", "apple", ""), options);
				assertFalse(list.isPendingUpdate());
				finishTest();
			}
		}.schedule(200);
	}

	public void testDataProvidersFillDisplays() {
		OperationManager<Op> ops = loggedOperations();
		HasDataProviderAdapter<List<String>> holder = new HasDataProviderAdapter<List<String>>();
		// The collection provider fills the list as soon as the display is added, inside the LOAD
		// operation, with no waiting.
		holder.setDataProvider(new CollectionDataProvider<List<String>>(Arrays.asList("a", "b", "c")));
		CellList<String> all = new CellList<String>(new TextCell());
		new AsyncListDataProvider<String, Op>(holder, Op.LOAD, ops).addDataDisplay(all);
		assertEquals(Arrays.asList("a", "b", "c"), all.getVisibleItems());
		assertEquals(3, all.getRowCount());

		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 50; i++) {
			rows.add("row" + i);
		}
		// Answers synchronously, reporting begin and end to the trigger around the callback. It
		// serves the requested slice of 50 rows.
		final PagedDataProvider<String> pages = new PagedDataProvider<String>() {
			public <O extends Enum<? extends O> & IsOperation> void fetchData(Callback<Collection<String>, Throwable> callback,
					long start, long length, O operation, OperationManagerTrigger<O> trigger, String... requiredProperties) {
				trigger.operationBeginning(operation);
				callback.onSuccess(rows.subList((int) start, (int) (start + length)));
				trigger.operationFinished(operation, true);
			}

			public long getMinIndexVisibleRange() {
				return 0;
			}

			public long getMinFecthLength() {
				return 5;
			}

			public long getTotalCount() {
				return rows.size();
			}
		};
		CellList<String> paged = new CellList<String>(new TextCell());
		paged.setPageSize(3);
		// Visible range 10 to 12. The display must end up showing exactly those rows, with a row
		// count equal to the provider's total of 50.
		paged.setVisibleRange(10, 3);
		HasPagedDataProvider<String> pagedHolder = () -> pages;
		new AsyncPagedDataProvider<String, Op>(pagedHolder, Op.SAVE, ops).addDataDisplay(paged);
		assertEquals(50, paged.getRowCount());
		assertEquals(Arrays.asList("row10", "row11", "row12"), paged.getVisibleItems());
		// Each provider wraps its fetch in its own operation: LOAD for the list, SAVE for the
		// paged provider, each finishing with success true.
		assertEquals(Arrays.asList("begin LOAD", "end LOAD true", "begin SAVE", "end SAVE true"), log);

		// A page that comes back after the user has paged on lands at its own rows.
		final List<Callback<Collection<String>, Throwable>> held = new ArrayList<Callback<Collection<String>, Throwable>>();
		// Keeps each callback unanswered, so the test decides when pages arrive and in which
		// order.
		final PagedDataProvider<String> slow = new PagedDataProvider<String>() {
			public <O extends Enum<? extends O> & IsOperation> void fetchData(Callback<Collection<String>, Throwable> callback,
					long start, long length, O operation, OperationManagerTrigger<O> trigger, String... requiredProperties) {
				held.add(callback);
			}

			public long getMinIndexVisibleRange() {
				return 0;
			}

			public long getMinFecthLength() {
				return 3;
			}

			public long getTotalCount() {
				return rows.size();
			}
		};
		CellList<String> late = new CellList<String>(new TextCell());
		late.setPageSize(3);
		// The first held callback comes from adding the display at the start of the list; moving
		// the range to 20 makes the second fetch.
		new AsyncPagedDataProvider<String, Op>(() -> slow, Op.SAVE, ops).addDataDisplay(late);
		late.setVisibleRange(20, 3);
		// Answered newest first: the late answer for rows 0 to 2 must not replace the rows 20 to
		// 22 now on show.
		held.get(1).onSuccess(rows.subList(20, 23));
		held.get(0).onSuccess(rows.subList(0, 3));
		assertEquals(Arrays.asList("row20", "row21", "row22"), late.getVisibleItems());
	}

	public void testDatesNumbersAndObjectsFormattedAndParsedBack() {
		DateTimeFormatter dates = new GwtDateTimeFormatter();
		// The deprecated constructor takes the year minus 1900 and a zero-based month: 9 March
		// 2024, 14:05:07 local time.
		Date date = new Date(2024 - 1900, 2, 9, 14, 5, 7);
		for (DateTimeFormatter.PredefinedFormat format : DateTimeFormatter.PredefinedFormat.values()) {
			// A weekday cannot be checked against a date without a year: GWT refuses to parse it.
			if (format != DateTimeFormatter.PredefinedFormat.MONTH_WEEKDAY_DAY) {
				String text = dates.format(format, date);
				// Text is compared rather than dates, because a format that drops fields cannot
				// rebuild the original date, but its text must survive a parse and a second
				// format.
				assertEquals(format.name(), text, dates.format(format, dates.parse(format, text)));
			}
		}
		for (DateTimeFormatter.SystemDefaultFormat format : DateTimeFormatter.SystemDefaultFormat.values()) {
			String text = dates.format(format, date);
			assertEquals(format.name(), text, dates.format(format, dates.parse(format, text)));
		}
		// A date built at 14:05 local time must show as 15:05, so the extra argument, derived from
		// the local offset, must move the shown time one hour later.
		assertEquals("15:05", dates.format(DateTimeFormatter.PredefinedFormat.HOUR24_MINUTE, date,
				-60 - date.getTimezoneOffset()));

		NumberFormatter numbers = new GwtNumberFormatter();
		assertEquals("1,234.5", numbers.format(NumberFormatter.SystemDefaultFormat.DecimalFormat, 1234.5));
		for (NumberFormatter.SystemDefaultFormat format : NumberFormatter.SystemDefaultFormat.values()) {
			// GWT reads "200,000%" back as 200000.
			double read = format == NumberFormatter.SystemDefaultFormat.PercentFormat ? 200000 : 2000;
			// Each default number format must read back what it wrote within 1e-9, except percent,
			// handled above.
			assertEquals(format.name(), read, numbers.parse(format, numbers.format(format, 2000)), 1e-9);
		}

		// Uses getLabel and gives null for a null object.
		HasLabelStringFormatter<Fruit> labels = new HasLabelStringFormatter<Fruit>();
		assertEquals("pear", labels.asString(new Fruit(1, "pear")));
		assertNull(labels.asString(null));
		// Shows the entity id through the given function, so id 7 gives "#7".
		IsEntityStringFormatter<Integer, Fruit> ids = new IsEntityStringFormatter<Integer, Fruit>(id -> "#" + id);
		assertEquals("#7", ids.asString(new Fruit(7, "fig")));
		// Without a function the id is shown as plain text. With null-as-empty set, a null entity
		// gives "".
		IsEntityStringFormatter<Integer, Fruit> plainIds = new IsEntityStringFormatter<Integer, Fruit>();
		plainIds.setNullAsEmptyString(true);
		assertEquals("7", plainIds.asString(new Fruit(7, "fig")));
		assertEquals("", plainIds.asString(null));
	}
}
