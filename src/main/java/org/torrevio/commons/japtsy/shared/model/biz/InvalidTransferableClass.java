package org.torrevio.commons.japtsy.shared.model.biz;

/**
 * A class that JAPTSY cannot transfer.
 */
public class InvalidTransferableClass extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidTransferableClass(String message) {
		super(message);
	}
}
