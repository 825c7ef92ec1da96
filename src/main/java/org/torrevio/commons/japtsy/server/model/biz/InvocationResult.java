package org.torrevio.commons.japtsy.server.model.biz;

import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;

/**
 * What a service method gave: its result, or the failure to send back.
 */
public class InvocationResult {
	private final Object success;
	private final JAPTSYServiceException failure;

	public InvocationResult(Object success) {
		this.success = success;
		this.failure = null;
	}

	public InvocationResult(JAPTSYServiceException failure) {
		this.success = null;
		this.failure = failure;
	}

	public Object getSuccess() {
		return success;
	}

	public JAPTSYServiceException getFailure() {
		return failure;
	}
}
