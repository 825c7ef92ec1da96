package org.torrevio.commons.client;

import static junit.framework.Assert.fail;

import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.flowcontrol.common.impl.ReceiverAdapter;

/** A receiver that fails the test on any answer but the one it overrides. */
public class Expect<T> extends ReceiverAdapter<T> {
	@Override
	public void success(T result) {
		fail("unexpected result " + result);
	}

	@Override
	public void failure(Throwable error) {
		fail("unexpected failure " + error);
	}

	@Override
	public void constraintViolation(Set<ConstraintViolation<?>> error) {
		fail("unexpected violations " + error);
	}
}
