package org.torrevio.commons.impl.gwt.client.flowcontrol.placecontroller;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.http.client.UrlBuilder;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceChangeEvent;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.eventbus.EventBusBinder;
import org.torrevio.commons.flowcontrol.placecontroller.HasPlaceData;
import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;
import org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus.GwtEventBusImpl;

/**
 * Implementation of PlaceController that wraps the GWT implementation. This
 * class abstracts the layers above from the GWT internals.
 * <p>
 * Some limitations:
 * <ul>
 * <li>No removeFromHistory: {@link #removeCurrentPlaceFromHistory()} always
 * returns false.</li>
 * <li>In strict mode, all the places in GWT are expected to inherit from
 * {@link HasPlaceData}</li>
 * </ul>
 */
public class GwtPlaceController
		extends
		PlaceController
		implements
		org.torrevio.commons.flowcontrol.placecontroller.PlaceController {

	/**
	 * Maps a place id and its parameters to a GWT {@link Place}.
	 * 
	 */
	public static interface PlaceMapper {
		<P extends Enum<? extends IsPlace>> Place getPlace(P placeId,
				Object... params);
	}

	/**
	 * Static, so it applies to every instance. It only affects the assertion in
	 * getCurrentPlaceData, which runs only with assertions enabled.
	 */
	private static boolean strictMode = true;

	private PlaceMapper mapper;
	private PlaceHistoryHandler historyHandler;
	private EventBus gwtEventBus;
	private PlaceHistoryMapper gwtHistoryMapper;
	private GwtEventBusImpl<Event> eventBus;
	private HasPlaceData firstPlace;
	/**
	 * Read by the historian during a goTo call. goTo(boolean, HasPlaceData) sets it and restores
	 * true afterwards.
	 */
	private boolean addToHistoryStack = true;

	public GwtPlaceController(PlaceMapper placeMapper,
			PlaceHistoryMapper gwtHistoryMapper, EventBus eventBus,
			Delegate delegate) {
		super(eventBus, delegate);
		init(placeMapper, gwtHistoryMapper, eventBus);
	}

	public GwtPlaceController(PlaceMapper placeMapper,
			PlaceHistoryMapper gwtHistoryMapper, EventBus eventBus) {
		super(eventBus);
		init(placeMapper, gwtHistoryMapper, eventBus);
	}

	public void init(PlaceMapper placeMapper,
			PlaceHistoryMapper gwtHistoryMapper, EventBus eventBus) {
		this.gwtHistoryMapper = gwtHistoryMapper;
		this.historyHandler = new PlaceHistoryHandler(gwtHistoryMapper,
				new PlaceHistoryHandler.DefaultHistorian() {
					@Override
					public void newItem(String token, boolean issueEvent) {
						// When the flag is off the place still changes, but no history token is
						// added.
						if (addToHistoryStack)
							super.newItem(token, issueEvent);
					}
				});
		this.gwtEventBus = eventBus;
		this.mapper = placeMapper;
		this.eventBus = new GwtEventBusImpl<Event>(gwtEventBus, this);

		// Here we translate from Gwts internal change to the new one
		gwtEventBus.addHandler(PlaceChangeEvent.TYPE,
				new PlaceChangeEvent.Handler() {
					public void onPlaceChange(PlaceChangeEvent event) {
						// Places that do not implement HasPlaceData cause no PlaceChanged event.
						if (event.getNewPlace() instanceof HasPlaceData) {
							HasPlaceData hpd = (HasPlaceData)event.getNewPlace();
							GwtPlaceController.this.eventBus.fireEvent(Event.PlaceChanged,hpd.getPlaceId());
						}
					}
				});
	}

	public <P extends Enum<? extends IsPlace>> void initPlaceController(
			P firstPlaceId, Object... params) {

		Place firstPlace = mapper.getPlace(firstPlaceId, params);
		assert firstPlace != null : "The default cannot be null";
		// We remember the place that is flagged as first place, since it can be
		// implied in a lot logic
		// It is convenient to know when sending the user to the first place
		if (firstPlace instanceof HasPlaceData) {
			this.firstPlace = (HasPlaceData) firstPlace;
		}
		// The history handler uses this place when the current token is empty or cannot be parsed.
		historyHandler.register(this, gwtEventBus, firstPlace);

	}

	/**
	 * Go to another place using URL hash
	 */
	public <P extends Enum<? extends IsPlace>> void goTo(P placeId,
			Object... params) {
		goTo(true, placeId, params);
	}

	/**
	 * Go to another place using URL hash, and specifying whether the place will
	 * be stored in the history stack
	 */
	public <P extends Enum<? extends IsPlace>> void goTo(
			boolean addToHistoryStack, P placeId, Object... params) {

		// The mapper may return a plain GWT Place too (out of strict mode): it is gone to as it is.
		goToPlace(addToHistoryStack, mapper.getPlace(placeId, params));
	}

	/**
	 * Goes to a place that is implied by a class inheriting from HasPlaceData
	 */
	public void goTo(HasPlaceData place) {
		goTo(true, place);
	}

	public void goTo(boolean addToHistoryStack, HasPlaceData place) {
		assert place == null || place instanceof Place : "This parameter should be an instance of "
				+ Place.class;
		goToPlace(addToHistoryStack, (Place) place);
	}

	private void goToPlace(boolean addToHistoryStack, Place gwtPlace) {
		// The historian reads the flag while goTo(gwtPlace) runs, so it must be set before that
		// call and reset after it.
		this.addToHistoryStack = addToHistoryStack;
		// The historian checks this flag before adding the token to the history
		goTo(gwtPlace);
		this.addToHistoryStack = true;
	}

	public HasPlaceData getCurrentPlaceData() {
		Place where = getWhere();
		assert !strictMode
				|| where == Place.NOWHERE
				|| where instanceof HasPlaceData : "There is no possible to introduce a Place which does not inherit from HasPlaceData in strit mode. Disable strict mode setting GwtPlaceController.setStrictMode(false). Where="
				+ where;
		// Returns null for Place.NOWHERE and for any place that is not a HasPlaceData.
		return where instanceof HasPlaceData ? (HasPlaceData) where : null;
	}

	public void handleCurrentPlace() {
		historyHandler.handleCurrentHistory();
	}

	public void appendPlaceInHistory(HasPlaceData place) {
		// Passing false adds the token without firing a history event, so the current place does
		// not change.
		History.newItem(gwtHistoryMapper.getToken((Place) place), false);
	}

	public void goBack() {
		History.back();
	}

	/**
	 * Go to the previous page, if any, otherwise it goes to the default
	 * 
	 */
	public <P extends Enum<? extends IsPlace>> void goBackOrTo(final P placeId,
			final Object... params) {
		goBack();

		// Deferred to give the history time to be updated before checking
		// where we are.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			public void execute() {
				// Stays null when the current place has no place data, which always leads to
				// goTo(placeId).
				P here = null;
				if (getCurrentPlaceData() != null)
					here = (P) getCurrentPlaceData().getPlaceId();

				// Redirects only when going back did not land on placeId. The params are not
				// compared.
				if (!placeId.equals(here)) {
					goTo(placeId, params);
				}
			}
		});
	}

	public void goForward() {
		History.forward();
	}

	public static boolean isStrictMode() {
		return strictMode;
	}

	public static void setStrictMode(boolean strictMode) {
		GwtPlaceController.strictMode = strictMode;
	}

	public <P extends Enum<? extends IsPlace>> HasPlaceData getPlaceData(
			P placeId, Object... params) {
		Place gwtPlace = mapper.getPlace(placeId, params);
		return gwtPlace instanceof HasPlaceData ? (HasPlaceData) gwtPlace
				: null;
	}

	public EventBusBinder<Event> eventbus() {
		return eventBus;
	}

	public <P extends Enum<? extends IsPlace>> void initPlaceController(
			boolean handleCurrentPlaceNow, P firstPlaceId, Object... params) {
		initPlaceController(firstPlaceId, params);
		if (handleCurrentPlaceNow)
			handleCurrentPlace();
	}

	public HasPlaceData getFirstPlace() {
		return firstPlace;
	}

	/**
	 * Tests if the place passed is the "first place", which is the place that
	 * in theory invokes us to match with the lack of initial token
	 */
	protected boolean isFirstPlace(HasPlaceData placeData) {
		return firstPlace != null && firstPlace.equals(placeData);
	}

	/**
	 * Checks if what it could be considered as the placeId for the
	 * "default place"
	 */
	protected <P extends Enum<? extends IsPlace>> boolean isFirstPlace(P placeId) {
		// False when no first place was recorded, that is, when the mapper did not return a
		// HasPlaceData.
		return firstPlace != null
				&& placeId.equals(firstPlace.getPlaceId());
	}

	public boolean isCurrentPlaceFirstPlace() {
		HasPlaceData current = getCurrentPlaceData();
		return current != null && isFirstPlace(current.getPlaceId());
	}

	public String currentPlaceAsUrl() {
		return Window.Location.createUrlBuilder().buildString();
	}

	public <P extends Enum<? extends IsPlace>> String getPlaceAsUrl(P placeId,
			Object... params) {
		Place gwtPlace = mapper.getPlace(placeId, params);
		return getGwtPlaceAsUrl(gwtPlace);
	}

	/**
	 * Keeps the current page URL and replaces only its hash with the token, which
	 * UrlBuilder encodes.
	 */
	private String getGwtPlaceAsUrl(Place gwtPlace) {
		String token = gwtHistoryMapper.getToken(gwtPlace);
		UrlBuilder urlBuilder = Window.Location.createUrlBuilder();
		urlBuilder.setHash(token);
		return urlBuilder.buildString();
	}

	public String getPlaceAsUrl(HasPlaceData placeData) {
		// A HasPlaceData that is not a Place is mapped from its id alone, without params.
		Place gwtPlace = placeData instanceof Place ? (Place) placeData : mapper
				.getPlace(placeData.getPlaceId());
		return getGwtPlaceAsUrl(gwtPlace);
	}

	/**
	 * Not supported; always returns false.
	 */
	public boolean removeCurrentPlaceFromHistory() {
		return false;
	}

	/**
	 * Fires a PlaceChanged event for the current place, so that a place that
	 * is already set can be reported as changed again.
	 */
	public void notifyPlaceChanged() {
		HasPlaceData cpd = getCurrentPlaceData();
		// No event is fired when the current place has no place data.
		if (cpd != null)
			eventBus.fireEvent(Event.PlaceChanged, cpd.getPlaceId());
	}
}
