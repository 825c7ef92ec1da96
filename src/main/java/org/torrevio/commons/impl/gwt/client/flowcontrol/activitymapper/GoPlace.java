/*
 * A place names an enum constant and carries an optional sub place token and a reset-view flag.
 * Its Tokenizer, registered under the "place" prefix, turns history tokens such as "HOME:a:b" into
 * places and back again.
 */
package org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper;

import com.google.gwt.core.client.GWT;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

import org.torrevio.commons.flowcontrol.placecontroller.IsPlace;
import org.torrevio.commons.impl.gwt.client.flowcontrol.placecontroller.PlaceHasData;
import org.torrevio.commons.utils.Format;

public class GoPlace<P extends Enum<? extends IsPlace>> extends PlaceHasData {

	@Prefix("place")
	public static class Tokenizer<P extends Enum<P> & IsPlace> implements
			PlaceTokenizer<GoPlace<P>> {

		private Class<P> enumClass;

		public Tokenizer(Class<P> enumClass) {
			this.enumClass = enumClass;
		}

		@Override
		public GoPlace<P> getPlace(String token) {
			// Any failure, such as an unknown name or a name that is empty after stripping, is
			// reported to GWT's uncaught exception handler and gives null instead of a throw.
			try {
				// Splits on the first ':' only, so "HOME:a:b" gives sub token "a:b". Trailing
				// slashes are then stripped, so "HOME//" becomes "HOME".
				String[] tokenParts = token.split(":", 2);
				// the last character can be an '/' , it will fail if that is
				// the case
				while (tokenParts[0].endsWith("/") && !tokenParts[0].isEmpty()) {
					tokenParts[0] = tokenParts[0].substring(0,
							tokenParts[0].length() - 1);
				}
				// Enum.valueOf is case sensitive and throws for unknown names; the catch below
				// handles that.
				final P place = Enum.valueOf(enumClass, tokenParts[0]);

				// es posible que no haya sub place token
				String subPlaceToken = tokenParts.length > 1 ? tokenParts[1]
						: null;
				// A place parsed from a token never resets the view, so the mapper may reuse a
				// cached activity.
				return new GoPlace<P>(place, false, subPlaceToken);
			} catch (final Exception e) {
				GWT.getUncaughtExceptionHandler().onUncaughtException(
						new InvalidPlaceException(Format.substitute(
								"The place '{0}' is not valid.", token), e));

				return null;
			}
		}

		@Override
		public String getToken(final GoPlace<P> place) {

			// This is the inverse of getPlace: HOME with sub token "a:b" gives "HOME:a:b". A null
			// or empty sub token adds no colon, so both parse back as null.
			StringBuffer token = new StringBuffer(place.placeId.toString());

			if (place.getSubPlaceToken() != null
					&& !place.getSubPlaceToken().isEmpty()) {
				token.append(':').append(place.getSubPlaceToken());
			}

			return token.toString();
		}
	}

	private P placeId;
	private boolean resetView = true;
	private String subPlaceToken;

	public GoPlace(final P place, final boolean resetView,
			final String subPlaceToken) {
		this.placeId = place;
		this.resetView = resetView;
		this.subPlaceToken = subPlaceToken;
	}

	@Override
	public P getPlaceId() {
		return placeId;
	}

	public boolean isResetView() {
		return resetView;
	}

	public String getSubPlaceToken() {
		return subPlaceToken;
	}

	@Override
	public String toString() {
		return "GoPlace [placeId=" + placeId + ", resetView=" + resetView
				+ ", subPlaceToken=" + subPlaceToken + "]";
	}
}
