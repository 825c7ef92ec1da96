package org.torrevio.commons.japtsy.server.model.biz;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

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
		assertEquals("[id, name, since]", impl.introspect(customer, Customer.class, true, new RequiredPropertiesMap()).keySet().toString());

		RequiredPropertiesMap required = new RequiredPropertiesMap();
		required.put(Customer.class, Collections.singleton("orders"));
		assertEquals("[id, name, orders, since]", impl.introspect(customer, Customer.class, true, required).keySet().toString());
		assertEquals("[city, street]", impl.introspect(address, Address.class, false, null).keySet().toString());
	}
}
