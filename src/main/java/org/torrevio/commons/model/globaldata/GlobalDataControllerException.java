/*
 * Unchecked error raised by the global data controller when a key has no registered provider or
 * already has one; the error code lets callers tell these cases apart without parsing the message.
 */
package org.torrevio.commons.model.globaldata;

public class GlobalDataControllerException extends RuntimeException {
	private static final long serialVersionUID = -7368584041764777839L;

	public static enum ErrorCode {
		NO_REGISTERED_PROVIDERS,
		PROVIDER_ALREADY_REGISTERED
	}
	
	/**
	 * Stays null when the no-argument constructor is used, so getErrorCode can return null.
	 */
	private ErrorCode errorCode;

	public GlobalDataControllerException() {
		super();
	}

	/**
	 * @param errorCode
	 * @param message
	 */
	public GlobalDataControllerException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * @param errorCode
	 * @param cause
	 */
	public GlobalDataControllerException(ErrorCode errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	/**
	 * @param errorCode
	 * @param message
	 * @param cause
	 */
	public GlobalDataControllerException(ErrorCode errorCode, String message,
			Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the errorCode
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
