package org.torrevio.commons.impl.gwt.client.flowcontrol.activitymapper;

/**
 * A history token that names no place; GoPlace.Tokenizer reports it to the uncaught-exception handler.
 */
public class InvalidPlaceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidPlaceException(String message, Throwable cause) {
		super(message, cause);
	}
}
