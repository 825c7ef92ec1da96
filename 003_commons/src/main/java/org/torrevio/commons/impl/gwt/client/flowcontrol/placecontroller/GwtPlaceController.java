package org.torrevio.commons.impl.gwt.client.flowcontrol.placecontroller;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceChangeEvent;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.user.client.History;
import com.google.web.bindery.event.shared.EventBus;

import org.torrevio.commons.flowcontrol.eventbus.EventBusBinder;
import org.torrevio.commons.flowcontrol.placecontroller.HasPlaceData;
import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;
import org.torrevio.commons.impl.gwt.client.flowcontrol.eventbus.GwtEventBusImpl;

public class GwtPlaceController extends PlaceController implements org.torrevio.commons.flowcontrol.placecontroller.PlaceController {
	/**
	 * Static, so one setting covers every instance; it only affects the assertion in
	 * getCurrentPlaceData.
	 */
	private static boolean strictMode = true;

	public static interface PlaceMapper {

		public <P extends Enum<? extends IsPlace>> Place getPlace(P placeId, Object... params);
	}

	private PlaceMapper mapper;
	private PlaceHistoryHandler historyHandler;
	private PlaceHistoryMapper gwtHistoryMapper;
	private EventBus gwtEventBus;
	private GwtEventBusImpl<Event> eventBus;

	public GwtPlaceController(PlaceMapper placeMapper, PlaceHistoryMapper gwtHistoryMapper, EventBus eventBus, Delegate delegate) {
		super(eventBus, delegate);
		init(placeMapper, gwtHistoryMapper, eventBus);
	}

	public GwtPlaceController(PlaceMapper placeMapper, PlaceHistoryMapper gwtHistoryMapper, EventBus eventBus) {
		super(eventBus);
		init(placeMapper, gwtHistoryMapper, eventBus);
	}

	/**
	 * Each call adds another PlaceChange handler to the bus, so calling it again would fire
	 * PlaceChanged more than once per change.
	 */
	public void init(PlaceMapper placeMapper, PlaceHistoryMapper gwtHistoryMapper, EventBus eventBus) {
		this.gwtHistoryMapper = gwtHistoryMapper;
		this.historyHandler = new PlaceHistoryHandler(gwtHistoryMapper);
		this.gwtEventBus = eventBus;
		this.mapper = placeMapper;
		this.eventBus = new GwtEventBusImpl<Event>(gwtEventBus);
		gwtEventBus.addHandler(PlaceChangeEvent.TYPE, new PlaceChangeEvent.Handler() {
			@Override
			public void onPlaceChange(PlaceChangeEvent event) {
				// Places that do not implement HasPlaceData change the place silently, with no
				// PlaceChanged event.
				if (event.getNewPlace() instanceof HasPlaceData) {
					HasPlaceData hpd = (HasPlaceData) event.getNewPlace();
					GwtPlaceController.this.eventBus.fireEvent(Event.PlaceChanged, hpd.getPlaceId());
				}
			}
		});
	}

	@Override
	public <P extends Enum<? extends IsPlace>> void initPlaceController(P firstPlaceId, Object... params) {
		Place defaultPlace = mapper.getPlace(firstPlaceId, params);
		// Checked only when assertions are enabled; otherwise a null default reaches register
		// unchecked.
		assert defaultPlace != null : "The default cannot be null";
		// Registers the default place but does not read the current token; handleCurrentPlace does
		// that.
		historyHandler.register(this, gwtEventBus, defaultPlace);
	}

	@Override
	public <P extends Enum<? extends IsPlace>> void goTo(P place, Object... params) {
		Place gwtPlace = mapper.getPlace(place, params);
		goTo(gwtPlace);
	}

	@Override
	public void goTo(HasPlaceData place) {
		// With assertions off, a non-Place argument fails at the cast below instead.
		assert (place instanceof Place) : "El par\ufffdmetro debe ser una instancia de " + Place.class;
		Place gwtPlace = (Place) place;
		goTo(gwtPlace);
	}

	@Override
	public HasPlaceData getCurrentPlaceData() {
		Place where = getWhere();
		// NOWHERE is accepted because it is the place before any navigation has happened.
		assert(!strictMode || where == Place.NOWHERE || where instanceof HasPlaceData) :
				"No est\ufffd permitido introducir un Place que no herede de HasPlaceData en modo estricto. " +
				"Desactive el modo estricto con GwtPlaceController.setStrictMode(false) para permitirlo. " +
				"Where=" + where;
		// Returns null for NOWHERE, and for non-HasPlaceData places when strict mode is off.
		return where instanceof HasPlaceData ? ((HasPlaceData) where) : null;
	}

	@Override
	public void handleCurrentPlace() {
		historyHandler.handleCurrentHistory();
	}

	@Override
	public void appendPlaceInHistory(HasPlaceData place) {
		// Passing false adds the token without firing a history change, so no navigation happens;
		// the place must be a Place the history mapper can tokenize.
		History.newItem(gwtHistoryMapper.getToken((Place) place), false);
	}

	public static boolean isStrictMode() {
		return strictMode;
	}

	public static void setStrictMode(boolean strictMode) {
		GwtPlaceController.strictMode = strictMode;
	}

	@Override
	public <P extends Enum<? extends IsPlace>> HasPlaceData getPlaceData(P placeId, Object... params) {
		Place gwtPlace = mapper.getPlace(placeId, params);
		// Returns null when the mapper yields null or a Place without HasPlaceData.
		return gwtPlace instanceof HasPlaceData ? (HasPlaceData) gwtPlace : null;
	}

	@Override
	public EventBusBinder<Event> eventbus() {
		return eventBus;
	}

	@Override
	public <P extends Enum<? extends IsPlace>> void initPlaceController(boolean handleCurrentPlaceNow, P firstPlaceId, Object... params) {
		initPlaceController(firstPlaceId, params);
		// Registration must come first, because handling the current history relies on the
		// registered default place.
		if (handleCurrentPlaceNow) handleCurrentPlace();
	}
}
