/*
 * An abstract base for GWT places that also carry place data through HasPlaceData, adding no
 * members of its own.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.placecontroller;

import com.google.gwt.place.shared.Place;

import org.torrevio.commons.flowcontrol.placecontroller.HasPlaceData;

public abstract class PlaceHasData extends Place implements HasPlaceData {
}
