/*
 * Builds a two-page browser app whose pages follow the history token and whose greeting comes back
 * from the server asynchronously. onModuleLoad connects a place controller to the shared
 * SimpleEventBus, listens for PlaceChanged to redraw the single panel through show, and binds the
 * GREET action to a service call. Clicking Greet invokes that action with the typed name and the
 * answer label as parameters, and the reply or the error text is written into that label. The
 * place controller starts last, after the panel is attached to the page.
 */
package org.torrevio.example.client;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.common.impl.ReceiverAdapter;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;
import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;
import org.torrevio.commons.flowcontrol.placecontroller.PlaceController;
import org.torrevio.commons.impl.gwt.client.flowcontrol.GwtFlowController;
import org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper.GoPlace;
import org.torrevio.commons.impl.gwt.client.flowcontrol.placecontroller.GwtPlaceController;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.web.bindery.event.shared.SimpleEventBus;

/**
 * The example: two places in the browser history, and a greeting computed by the server through a
 * JAPTSY service.
 */
public class ExampleEntryPoint implements EntryPoint {

	enum Operation implements IsOperation {
		GREETING
	}

	enum Action implements IsExternalAction {
		GREET
	}

	/** Tokens as "place:HOME". */
	static class HistoryMapper implements PlaceHistoryMapper {
		/**
		 * The tokenizer handles only the part after the "place:" prefix, which the mapper adds and
		 * strips around it.
		 */
		private final GoPlace.Tokenizer<ExamplePlace> tokenizer = new GoPlace.Tokenizer<ExamplePlace>(ExamplePlace.class);

		@SuppressWarnings("unchecked")
		public String getToken(Place place) {
			// The cast assumes a GoPlace over ExamplePlace, which is what the PlaceMapper in
			// onModuleLoad builds.
			return "place:" + tokenizer.getToken((GoPlace<ExamplePlace>) place);
		}

		public Place getPlace(String token) {
			// A token without the prefix maps to null. substring(6) drops the six characters of
			// "place:", so "place:HOME" hands "HOME" to the tokenizer.
			return token.startsWith("place:") ? tokenizer.getPlace(token.substring(6)) : null;
		}
	}

	private final SimpleEventBus bus = new SimpleEventBus();
	/**
	 * Shares the place controller's bus and uses this entry point as owner, so action handlers
	 * receive it as their sender.
	 */
	private final GwtFlowController<PlaceController.Event, Operation, Action> flow = new GwtFlowController<>(bus, this);
	private final FlowPanel page = new FlowPanel();

	@Override
	public void onModuleLoad() {
		final GwtPlaceController places = new GwtPlaceController(new GwtPlaceController.PlaceMapper() {
			@SuppressWarnings("unchecked")
			public <P extends Enum<? extends IsPlace>> Place getPlace(P placeId, Object... params) {
				// Any params are ignored, and placeId is cast to ExamplePlace, so goTo works with
				// ExamplePlace constants.
				return new GoPlace<ExamplePlace>((ExamplePlace) placeId, true, null);
			}
		}, new HistoryMapper(), bus);
		// params[0] of PlaceChanged is read as the new ExamplePlace, and each change rebuilds the
		// page.
		places.eventbus().bindEvent(PlaceController.Event.PlaceChanged, (sender, event, params) -> show((ExamplePlace) params[0], places));

		final ExampleServiceManager manager = GWT.create(ExampleServiceManager.class);
		// The parameters follow the invokeAction call in show: params[0] is the name text and
		// params[1] is the answer Label.
		flow.actionController().bindAction(Action.GREET, (sender, action, params) -> {
			final Label answer = (Label) params[1];
			// The reply arrives later and goes to the label captured at click time, even if the
			// page has since been rebuilt.
			manager.serviceFactory().greetService().greet((String) params[0]).to(new ReceiverAdapter<String>() {
				@Override
				public void success(String greeting) {
					answer.setText(greeting);
				}

				@Override
				public void failure(Throwable error) {
					// Only success and failure are overridden, so constraint violations fall back
					// to ReceiverAdapter's logging.
					answer.setText("Error: " + error.getMessage());
				}
			});
		});

		// The host page must contain an element with id "app".
		RootPanel.get("app").add(page);
		// With true, the current history token is handled at once, or HOME when there is none,
		// which triggers the first show.
		places.initPlaceController(true, ExamplePlace.HOME);
	}

	/**
	 * The page is cleared first, so each place change replaces every widget on the panel.
	 */
	private void show(ExamplePlace place, final GwtPlaceController places) {
		page.clear();
		if (place == ExamplePlace.HOME) {
			final TextBox name = new TextBox();
			name.getElement().setId("name");
			final Label answer = new Label();
			answer.getElement().setId("answer");
			// The name is read at click time and sent through the flow bus to the GREET handler,
			// not straight to the service.
			Button greet = new Button("Greet", (ClickHandler) e -> flow.actionController().invokeAction(Action.GREET, name.getText(), answer));
			greet.getElement().setId("greet");
			Button about = new Button("About", (ClickHandler) e -> places.goTo(ExamplePlace.ABOUT));
			about.getElement().setId("about");
			page.add(new Label("Home: type a name and greet."));
			page.add(name);
			page.add(greet);
			page.add(answer);
			page.add(about);
		} else {
			// Every place other than HOME lands here, so ABOUT gets this page.
			page.add(new Label("About: this page is the second place; the browser's back button returns home."));
			Button home = new Button("Home", (ClickHandler) e -> places.goTo(ExamplePlace.HOME));
			home.getElement().setId("home");
			page.add(home);
		}
	}
}
