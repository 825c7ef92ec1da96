/*
 * Tests how RpcBaseService runs calls that share a named command queue. The call helper binds an
 * operation wrapper to queue "q" with a receiver that logs each result or failure. It then gives
 * the service a command that logs its firing. The test checks that only the first command fires at
 * once, and that each success or failure fires the next one. It also checks that a failure drops
 * the waiting commands once the queue is set to cancel on failure.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.torrevio.commons.flowcontrol.common.impl.ReceiverAdapter;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.SimpleServiceOperationManagerWrapper;
import org.torrevio.commons.integration.service.ServiceObjectManager;

public class RpcBaseServiceTest {

	private final List<String> log = new ArrayList<String>();
	private final Map<String, CommandQueue> queues = new HashMap<String, CommandQueue>();
	/**
	 * The queues map is a field so the test can reach queue "q" after the service has put it
	 * there.
	 */
	private final RpcBaseService<Object> service = new RpcBaseService<Object>(null, queues, new ServiceObjectManagerMapper()) {
		public ServiceObjectManager newObjectManager() {
			return null;
		}
	};

	private SimpleServiceOperationManagerWrapper<String> call(final String name) {
		SimpleServiceOperationManagerWrapper<String> om = new SimpleServiceOperationManagerWrapper<String>();
		om.queue("q").to(new ReceiverAdapter<String>() {
			@Override
			public void success(String result) {
				log.add(name + " " + result);
			}

			@Override
			public void failure(Throwable error) {
				log.add(name + " failed");
			}
		});
		// Fires now only if nothing is ahead of it on "q"; otherwise it waits its turn.
		service.fireOrQueue("q", () -> log.add("fired " + name));
		return om;
	}

	@Test
	public void callsOnAQueueRunOneAfterTheOtherAndAFailureGoesOnUnlessItCancels() {
		SimpleServiceOperationManagerWrapper<String> first = call("first");
		SimpleServiceOperationManagerWrapper<String> second = call("second");
		SimpleServiceOperationManagerWrapper<String> third = call("third");
		assertEquals(Arrays.asList("fired first"), log);
		service.handleSuccess(first, "ok");
		service.handleFail(second, new IllegalStateException());
		queues.get("q").setCancelNextRequestsOnFail(true);
		// Queued behind third, which is still running.
		call("fourth");
		service.handleFail(third, new IllegalStateException());
		// Third's failure, with cancelling on, drops fourth, so "fired fourth" never appears.
		assertEquals(Arrays.asList("fired first", "first ok", "fired second", "second failed", "fired third", "third failed"), log);
	}
}
