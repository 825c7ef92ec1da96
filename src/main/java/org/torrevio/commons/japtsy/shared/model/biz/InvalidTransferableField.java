package org.torrevio.commons.japtsy.shared.model.biz;

/**
 * A type, as a field or a type argument, that JAPTSY cannot transfer.
 */
public class InvalidTransferableField extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidTransferableField(String message) {
		super(message);
	}
}
