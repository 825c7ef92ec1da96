package org.torrevio.commons.flowcontrol.common.impl;

import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * A {@link Receiver} whose callbacks do nothing but log failures, so a subclass overrides only the
 * ones it needs.
 */
public class ReceiverAdapter<S> implements Receiver<S> {

	private static final FormatterLogger logger = FormatterLogger.getLogger(ReceiverAdapter.class);

	@Override
	public void onEnd(boolean hasData) {
	}

	@Override
	public void success(S result) {
	}

	@Override
	public void failure(Throwable error) {
		logger.warn(error, "Receiver failure");
	}

	@Override
	public void constraintViolation(Set<ConstraintViolation<?>> error) {
		logger.warn("Receiver constraint violations: {0}", error);
	}
}
