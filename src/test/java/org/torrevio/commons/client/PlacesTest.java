/*
 * Checks place navigation with GoPlace places and history tokens of the form "place:PLACE:sub".
 * gwtSetUp clears the token and builds a GwtPlaceController whose mapper turns a place id and an
 * optional first parameter into a GoPlace. It also logs each PlaceChanged event as
 * "PLACE:subtoken". The first test walks through goTo, a direct history change, URLs and
 * goBackOrTo. The second maps a place to an activity shown in a panel and checks that an unknown
 * token is reported as an InvalidPlaceException.
 */
package org.torrevio.commons.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;
import org.torrevio.commons.flowcontrol.placecontroller.PlaceController;
import org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper.AppActivity;
import org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper.GWTActivityManager;
import org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper.GoPlace;
import org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper.GoPlaceActivityMapper;
import org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper.InvalidPlaceException;
import org.torrevio.commons.impl.gwt.client.flowcontrol.placecontroller.GwtPlaceController;
import org.torrevio.commons.ui.IsWidget;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class PlacesTest extends GWTTestCase {

	enum Pl implements IsPlace {
		HOME, LIST, ITEM
	}

	/** The test app's history mapper: tokens as "place:ITEM:7". */
	static class HistoryMapper implements PlaceHistoryMapper {
		/**
		 * The tokenizer reads and writes the "PLACE:sub" part. The mapper adds and strips the
		 * six-character "place:" prefix and returns null for any other token.
		 */
		private final GoPlace.Tokenizer<Pl> tokenizer = new GoPlace.Tokenizer<Pl>(Pl.class);

		@SuppressWarnings("unchecked")
		public String getToken(Place place) {
			return "place:" + tokenizer.getToken((GoPlace<Pl>) place);
		}

		public Place getPlace(String token) {
			return token.startsWith("place:") ? tokenizer.getPlace(token.substring(6)) : null;
		}
	}

	private final List<String> log = new ArrayList<String>();
	private final SimpleEventBus bus = new SimpleEventBus();
	private GwtPlaceController places;

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	@Override
	protected void gwtSetUp() {
		// Clears the token without firing a history event, so each test starts from an empty
		// token.
		History.newItem("", false);
		places = new GwtPlaceController(new GwtPlaceController.PlaceMapper() {
			@SuppressWarnings("unchecked")
			public <P extends Enum<? extends IsPlace>> Place getPlace(P placeId, Object... params) {
				// Only the first parameter is kept, as text. goTo(Pl.ITEM, 7) gives sub token "7",
				// and with no parameters the sub token is null, logged as "HOME:null".
				return new GoPlace<Pl>((Pl) placeId, true, params.length > 0 ? String.valueOf(params[0]) : null);
			}
		}, new HistoryMapper(), bus);
		// Reads the current place while the event is handled, so the logged sub token is that of
		// the place just reached.
		places.eventbus().bindEvent(PlaceController.Event.PlaceChanged,
				(sender, event, params) -> log.add(params[0] + ":" + ((GoPlace<?>) places.getCurrentPlaceData()).getSubPlaceToken()));
	}

	/**
	 * Runs the check once after the delay, for assertions that must wait until history events have
	 * been handled.
	 */
	private void later(int delay, Runnable check) {
		new Timer() {
			@Override
			public void run() {
				check.run();
			}
		}.schedule(delay);
	}

	public void testPlacesWithHistoryTokensBackOrToAndUrls() {
		// With true, the first place fires PlaceChanged and is logged as HOME:null. In the other
		// test, false logs nothing for HOME.
		places.initPlaceController(true, Pl.HOME);
		assertTrue(places.isCurrentPlaceFirstPlace());
		places.goTo(Pl.LIST, "a");
		assertFalse(places.isCurrentPlaceFirstPlace());
		// This form still fires PlaceChanged, so ITEM:7 is logged, but the history token stays at
		// place:LIST:a.
		places.goTo(false, Pl.ITEM, 7);
		assertEquals("place:LIST:a", History.getToken());
		places.goTo(Pl.ITEM, 8);
		assertEquals("place:ITEM:8", History.getToken());
		assertTrue(places.getPlaceAsUrl(Pl.ITEM, 9).endsWith("#place:ITEM:9"));
		// The sub token is URL-encoded in the link: the space in "dark theme" becomes %20.
		assertTrue(places.getPlaceAsUrl(Pl.LIST, "dark theme").endsWith("#place:LIST:dark%20theme"));
		assertTrue(places.currentPlaceAsUrl().endsWith("#place:ITEM:8"));

		// A token set directly goes through the history mapper, making LIST with "b" the current
		// place and logging LIST:b.
		History.newItem("place:LIST:b");
		assertEquals(Pl.LIST, places.getCurrentPlaceData().getPlaceId());
		// Checked half a second later: HOME is current again, logged as HOME:null, and counts as
		// the first place.
		places.goBackOrTo(Pl.HOME);
		delayTestFinish(10000);
		later(500, () -> {
			assertEquals(Pl.HOME, places.getCurrentPlaceData().getPlaceId());
			assertEquals(Arrays.asList("HOME:null", "LIST:a", "ITEM:7", "ITEM:8", "LIST:b", "HOME:null"), log);
			assertTrue(places.isCurrentPlaceFirstPlace());
			finishTest();
		});
	}

	public void testPlaceToActivityThroughProviders() {
		final Label view = new Label("list view");
		// Shows the fixed label in the panel it is started with and records the sub token it is
		// handed.
		class ListActivity extends AbstractActivity implements AppActivity<IsWidget> {
			String subToken;

			public void start(AcceptsOneWidget panel, EventBus eventBus) {
				panel.setWidget(view);
			}

			public void setSubPlaceToken(String subPlaceToken) {
				subToken = subPlaceToken;
			}

			public IsWidget getView() {
				return () -> view;
			}

			public void setSubPlaceTokenHandler(SubPlaceTokenHandler<IsWidget> subPlaceTokenHandler) {
			}
		}
		final ListActivity activity = new ListActivity();
		GoPlaceActivityMapper<Pl> mapper = new GoPlaceActivityMapper<Pl>() {
			@Override
			protected void processActivityFound(GoPlace<Pl> place, AppActivity<?> found) {
				log.add("found " + place.getPlaceId());
			}
		};
		// The provider answers for LIST only and returns null for every other place. The mapper
		// logs each activity it finds.
		mapper.registerActivityProvider(place -> place == Pl.LIST ? activity : null);
		SimplePanel display = new SimplePanel();
		// The activity manager listens on the same bus as the place controller, so goTo starts the
		// mapped activity in the panel.
		new GWTActivityManager(mapper, bus).setDisplay(() -> display);

		places.initPlaceController(false, Pl.HOME);
		places.goTo(Pl.LIST, "sub");
		assertSame(view, display.getWidget());
		assertEquals("sub", activity.subToken);
		// The PlaceChanged handler logs before the mapper reports the activity it found.
		assertEquals(Arrays.asList("LIST:sub", "found LIST"), log);

		final List<Throwable> reported = new ArrayList<Throwable>();
		GWT.UncaughtExceptionHandler handler = GWT.getUncaughtExceptionHandler();
		// NOWHERE is no Pl name. The handler is swapped so the reported InvalidPlaceException is
		// collected instead of failing the test, and finally restores the previous handler.
		// getPlace itself still returns null.
		GWT.setUncaughtExceptionHandler(reported::add);
		try {
			assertNull(new HistoryMapper().getPlace("place:NOWHERE"));
		} finally {
			GWT.setUncaughtExceptionHandler(handler);
		}
		assertTrue(reported.get(0) instanceof InvalidPlaceException);
	}
}
