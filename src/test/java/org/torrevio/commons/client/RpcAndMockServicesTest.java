/*
 * Sends the same four greeting calls through two generated service managers, one over RPC and one
 * over mock services, and compares what comes back with an expected log. Every answer passes
 * through add, which finishes the test once the log has as many lines as expected. For that
 * reason, expected is set before any call is made.
 */
package org.torrevio.commons.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torrevio.commons.client.TestFlow.Op;
import org.torrevio.commons.flowcontrol.common.impl.ReceiverAdapter;
import org.torrevio.commons.flowcontrol.operationmanager.OperationHandler;
import org.torrevio.commons.flowcontrol.operationmanager.OperationManager;
import org.torrevio.commons.impl.gwt.client.flowcontrol.operationmanager.GwtOperationManagerImpl;
import org.torrevio.commons.integration.service.ServiceManager;

import com.google.gwt.core.client.GWT;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class RpcAndMockServicesTest extends GWTTestCase {

	private final List<String> log = new ArrayList<String>();
	/**
	 * Set by callAll before the calls are made, and read by add on every answer.
	 */
	private List<String> expected;

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	/** Logs what reaches it and finishes the test once the log is complete. */
	class LoggingReceiver<T> extends ReceiverAdapter<T> {
		@Override
		public void success(T result) {
			add("ok " + result);
		}

		@Override
		public void failure(Throwable error) {
			// Logs only whether an error object was given, so the line does not depend on the
			// failure's message.
			add("failed " + (error != null));
		}
	}

	private void add(String line) {
		log.add(line);
		// Compares once the counts match, so a wrong line fails the assert, and a missing answer
		// ends in the test timeout.
		if (log.size() == expected.size()) {
			assertEquals(expected, log);
			finishTest();
		}
	}

	/**
	 * Four calls on one queue, the first performing an operation, the last failing on the server.
	 */
	private void callAll(ServiceManager<AppServices> manager, String greeting) {
		// Expects LOAD's "begin" and "end true" before the first greeting, the answers in queue
		// order, and "ok 3" as the letter count of "cid".
		expected = Arrays.asList("begin", "end true", "ok " + greeting + " ann", "ok " + greeting + " bob", "ok 3", "failed true");
		OperationManager<Op> ops = new GwtOperationManagerImpl<Op>(new SimpleEventBus(), "app");
		ops.bindOperation(Op.LOAD, new OperationHandler<Op>() {
			public void onOperationBeginning(Object sender, Op operation) {
				log.add("begin");
			}

			public void onOperationFinished(Object sender, Op operation, boolean success) {
				log.add("end " + success);
			}
		});
		GreetingService service = manager.serviceFactory().greetingService();
		// Only this call performs LOAD, so the handler logs begin and end once, around it.
		service.greet("ann").performing(Op.LOAD, ops).queue("q").to(new LoggingReceiver<String>());
		service.greet("bob").queue("q").to(new LoggingReceiver<String>());
		service.countLetters("cid").queue("q").to(new LoggingReceiver<Integer>());
		service.fail("boom").queue("q").to(new LoggingReceiver<String>());
		// Queued calls do not answer synchronously, so nothing is logged by the time callAll
		// returns.
		assertTrue(log.isEmpty());
		delayTestFinish(20000);
	}

	public void testRpcServicesThroughTheGeneratedManager() {
		callAll(GWT.<AppRpcServiceManager> create(AppRpcServiceManager.class), "Hello");
	}

	public void testMockServicesThroughTheGeneratedManager() {
		callAll(GWT.<AppMockServiceManager> create(AppMockServiceManager.class), "Hi");
	}
}
