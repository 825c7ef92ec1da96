/*
 * Serializes commands. The first command runs at once and marks the queue busy. Later ones wait in
 * arrival order until the caller reports completion with fireNext(), which clears the busy mark
 * and runs the oldest waiting command. If fireNext() is never called after a command ends, every
 * later command stays queued. The cancel-on-fail flag is only stored here; service code reads it
 * when deciding whether to advance the queue after a failure.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal;

import com.google.gwt.core.client.Scheduler.ScheduledCommand;

import java.util.ArrayList;
import java.util.List;

import org.torrevio.commons.utils.FormatterLogger;
import org.torrevio.commons.utils.logs.IFormatterLogger.Level;

/**
 * Cola de solicitudes que preserva el orden en el cual se encolan las
 * solicitudes del cliente. Solo se ejecuta una solicitud a la vez; la
 * siguiente se lanza con fireNext().
 */
public class CommandQueue {

	private static FormatterLogger logger = FormatterLogger.getLogger(CommandQueue.class);

	/**
	 * Static, so one setting controls the log level of every queue instance.
	 */
	private static Level logLevel = Level.DEBUG;

	private List<ScheduledCommand> queue = new ArrayList<ScheduledCommand>();
	private boolean requestInProgress = false;
	private boolean cancelNextRequestsOnFail;

	public boolean hasPendingRequests() {
		return !queue.isEmpty();
	}
	
	public CommandQueue() {
		super();
	}

	public CommandQueue(boolean cancelNextRequestsOnFail) {
		setCancelNextRequestsOnFail(cancelNextRequestsOnFail);
	}

	public <T> void fireOrQueue(ScheduledCommand request) {
		if (!requestInProgress) {
			// The flag is set before execute() runs. A command that enqueues another command while
			// it is running therefore sees the queue as busy, and the new request waits.
			requestInProgress = true;
			logger.log(logLevel,  "There are no request in progress. Calling fire()...");
			request.execute();
		} else {
			logger.log(logLevel,  "There are request in progress. Queueing request.");
			queue.add(request);
		}
	}

	public boolean isCancelNextRequestsOnFail() {
		return cancelNextRequestsOnFail;
	}

	public void setCancelNextRequestsOnFail(boolean cancelNextRequestsOnFail) {
		this.cancelNextRequestsOnFail = cancelNextRequestsOnFail;
	}

	/**
	 * With an empty queue this only clears the busy flag, so the next fireOrQueue runs at once.
	 * Example: A is running and B then C are queued; fireNext removes index 0 (B) and runs it,
	 * leaving C waiting.
	 */
	public void fireNext() {
		requestInProgress = false;
		ScheduledCommand nextRequest = (!queue.isEmpty()) ? queue.remove(0)
				: null;
		if (nextRequest != null) {
			fireOrQueue(nextRequest);
		}
	}

	public static Level getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(Level logLevel) {
		CommandQueue.logLevel = logLevel;
	}

}
