/*
 * Client service for the shop test app. Each method returns a RequestManager typed to its result:
 * register, find and save customers, a call that takes a reason string, and one named today that
 * yields a Date.
 */
package org.torrevio.commons.client.shop;

import java.util.Date;

import org.torrevio.commons.client.shop.domain.Address;
import org.torrevio.commons.client.shop.domain.Customer;
import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.service.Service;

/** The test app's JAPTSY service. */
public interface ShopService extends Service {
	RequestManager<Customer> register(String name, Address address);

	RequestManager<Customer> find(Long id);

	RequestManager<Customer> save(Customer customer);

	RequestManager<String> fail(String why);

	RequestManager<Date> today();
}
