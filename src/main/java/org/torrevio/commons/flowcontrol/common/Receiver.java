/*
 * Joins the success and failure callbacks with an end signal and a callback for javax.validation
 * constraint violations.
 */
package org.torrevio.commons.flowcontrol.common;

import java.util.Set;

import javax.validation.ConstraintViolation;

public interface Receiver<S> extends HasSuccess<S>, HasFailure {

	void onEnd(boolean hasData);

	@Override
	void success(S result);

	@Override
	void failure(Throwable error);
	
	void constraintViolation(Set<ConstraintViolation<?>> error);
}
