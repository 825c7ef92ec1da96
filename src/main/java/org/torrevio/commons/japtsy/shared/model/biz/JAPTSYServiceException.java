package org.torrevio.commons.japtsy.shared.model.biz;

import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYConstraintViolationSet;

/**
 * An error of the server while serving a JAPTSY call, sent back to the client with its code, and
 * with the constraint violations when the call broke some.
 */
public class JAPTSYServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		BAD_JSON_VALUE,
		CONSTRAINT_VIOLATION_EXCEPTION,
		EXPECTED_DATA_NOT_FOUND,
		INVALID_DOMAIN_CLASS,
		INVALID_OBJECT_PROPERTY,
		INVALID_SERVICE_METHOD,
		INVALID_TRANSFERABLE_CLASS,
		INVALID_TYPE_VARIABLE,
		SERVICE_CLASS_NOT_FOUND,
		SERVICE_ERROR,
		UNABLE_TO_GET_ENTITY_BY_ID,
		UNABLE_TO_GET_ENTITY_LOCATOR,
		UNABLE_TO_GET_SERVICE_INSTANCE,
		UNABLE_TO_SET_ENTITY_CHANGE,
		UNABLE_TO_SET_ENTITY_OPERATION
	}

	private ErrorCode errorCode;
	private JAPTSYConstraintViolationSet constraintViolations;

	/**
	 * For serialization.
	 */
	protected JAPTSYServiceException() {
	}

	public JAPTSYServiceException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public JAPTSYServiceException(ErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public JAPTSYConstraintViolationSet getConstraintViolations() {
		return constraintViolations;
	}

	public void setConstraintViolations(JAPTSYConstraintViolationSet constraintViolations) {
		this.constraintViolations = constraintViolations;
	}
}
