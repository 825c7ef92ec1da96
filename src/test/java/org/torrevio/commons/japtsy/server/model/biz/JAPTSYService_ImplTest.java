/*
 * Tests JAPTSYService_Impl: which classes count as entities, which properties introspect returns
 * for an entity and for a plain object, and how parseDateTime reads a time ending in Z.
 */
package org.torrevio.commons.japtsy.server.model.biz;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;
import org.torrevio.commons.client.shop.domain.Address;
import org.torrevio.commons.client.shop.domain.Customer;
import org.torrevio.commons.server.shop.ShopServer;

public class JAPTSYService_ImplTest {
	private final JAPTSYService_Impl impl = new JAPTSYService_Impl();

	@Test
	public void anEntitySendsItsObjectsOnlyWhenRequiredAndAPlainObjectSendsAll() throws Exception {
		Address address = new Address();
		address.setStreet("Main 1");
		Customer customer = new ShopServer().register("ann", address);
		assertEquals(true, impl.isEntity(Customer.class));
		assertEquals(false, impl.isEntity(Address.class));
		// With no required properties, the entity's Address and orders list are left out. Keys
		// come back in name order.
		assertEquals("[id, name, since]", impl.introspect(customer, Customer.class, true, new RequiredPropertiesMap()).keySet().toString());

		RequiredPropertiesMap required = new RequiredPropertiesMap();
		required.put(Customer.class, Collections.singleton("orders"));
		// Requiring "orders" for Customer adds just that property.
		assertEquals("[id, name, orders, since]", impl.introspect(customer, Customer.class, true, required).keySet().toString());
		// A plain object gives every property, even with a null map, so city is listed though it
		// was never set.
		assertEquals("[city, street]", impl.introspect(address, Address.class, false, null).keySet().toString());
	}

	@Test
	public void aDateMarkedAsUtcIsReadAsUtcInAnyZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Moving the default zone off UTC shows the Z suffix decides the zone: 86400678 is one day
		// (86400000 ms) plus 678 ms.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			assertEquals(86400678L, impl.parseDateTime("1970-01-02T00:00:00.678Z").getTime());
		} finally {
			// Restored so the changed zone cannot leak into other tests.
			TimeZone.setDefault(zone);
		}
	}
}
