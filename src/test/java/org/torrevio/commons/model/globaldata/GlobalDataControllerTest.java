/*
 * Tests GlobalDataController with USER loaded by a provider and CURRENCY set as a constant. The
 * provider only stores the receiver it is given, so the test completes or fails each load by hand
 * through the pending field. The loading flag shows when a load is running. The test checks
 * consumer notices, readiness, refresh results, and that a failed refresh keeps the last value,
 * marked Cached.
 */
package org.torrevio.commons.model.globaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.model.globaldata.GlobalDataController.GlobalDataValueStatus;
import org.torrevio.commons.ui.HasLoader;

public class GlobalDataControllerTest {

	enum Data implements IsGlobalData {
		USER, CURRENCY
	}

	private final List<String> log = new ArrayList<String>();
	/**
	 * Receiver of the latest USER load, replaced at each provider call.
	 */
	private Receiver<String> pending;
	private boolean loading;

	@Test
	public void providersConstantsAndConsumerRequirements() {
		GlobalDataController<Data> data = new GlobalDataController<Data>(new HasLoader() {
			public void setLoading(boolean value) {
				loading = value;
			}

			public boolean isLoading() {
				return loading;
			}
		});
		data.<String> registerGlobalDataProvider(Data.USER, receiver -> pending = receiver);
		data.setGlobalDataConstantValue(Data.CURRENCY, "EUR");
		GlobalDataController.Consumer<Data> consumer = data.registerGlobalDataConsumer(new IsGlobalDataConsumer<Data>() {
			public void onRequiredGlobalDataUpdated(Data singleUpdateRequirement) {
				log.add("updated " + singleUpdateRequirement);
			}

			public void onRequiredGlobalDataNotReadyYet() {
				log.add("not ready");
			}

			public void onRequiredGlobalDataReady() {
				log.add("ready");
			}
		});
		consumer.requires(Data.USER);
		consumer.requires(Data.CURRENCY);
		consumer.ensureRequirements();
		// Only USER needs a load, and it stays running until pending is completed.
		assertTrue(loading);

		pending.success("ann");
		assertFalse(loading);
		assertEquals("ann", data.getGlobalDataValue(Data.USER));
		// Ready once USER arrives; CURRENCY was already available as a constant.
		assertEquals(GlobalDataController.RequirementStatus.Ready, consumer.getRequirementStatus());

		assertTrue(data.refreshGlobalData(Data.USER));
		pending.success("bob");
		// A constant has no provider to call, so refreshing it returns false.
		assertFalse(data.refreshGlobalData(Data.CURRENCY));

		assertTrue(data.refreshGlobalData(Data.USER));
		pending.failure(new IllegalStateException("offline"));
		// The failed refresh keeps "bob", now marked Cached, and turns the loader off.
		assertEquals(GlobalDataValueStatus.Cached, data.getGlobalDataStatus(Data.USER));
		assertEquals("bob", data.getGlobalDataValue(Data.USER));
		assertFalse(loading);
		// The first load gives "ready" rather than an update. Only the refresh to "bob" gives
		// "updated USER", and the failed refresh gives nothing.
		assertEquals(Arrays.asList("not ready", "ready", "updated USER"), log);
	}
}
