/*
 * In-memory shop service: register builds a customer with two orders and stores each one in a
 * static map under a "SimpleName:id" key, which the servlet also reads. find looks a customer up
 * by that key, save returns what it is given, and fail and today give fixed test behaviour.
 */
package org.torrevio.commons.server.shop;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.torrevio.commons.client.shop.domain.Address;
import org.torrevio.commons.client.shop.domain.Customer;
import org.torrevio.commons.client.shop.domain.Order;

/** The test app's server-side service, over entities kept in memory. */
public class ShopServer {
	static final Map<String, Object> STORE = new ConcurrentHashMap<String, Object>();
	private static long nextId = 1;

	/**
	 * Synchronized so ids stay unique across threads; customers and orders share this one counter,
	 * so the first register gives the customer id 1 and its orders ids 2 and 3.
	 */
	static synchronized long nextId() {
		return nextId++;
	}

	static String key(Class<?> clazz, Object id) {
		// For example, a Customer with id 1 gives "Customer:1".
		return clazz.getSimpleName() + ":" + id;
	}

	public Customer register(String name, Address address) {
		Customer customer = new Customer();
		customer.setId(nextId());
		customer.setName(name);
		// A fixed instant: 365 days of 86400000 ms after the epoch.
		customer.setSince(new Date(86400000L * 365));
		customer.setAddress(address);
		customer.setOrders(new ArrayList<Order>());
		for (String product : new String[] { "tea", "cake" }) {
			Order order = new Order();
			order.setId(nextId());
			order.setProduct(product);
			// The quantity is the length of the product's name: tea gives 3, cake gives 4.
			order.setQuantity(product.length());
			customer.getOrders().add(order);
			STORE.put(key(Order.class, order.getId()), order);
		}
		STORE.put(key(Customer.class, customer.getId()), customer);
		return customer;
	}

	public Customer find(Long id) {
		return (Customer) STORE.get(key(Customer.class, id));
	}

	/** The customer comes with the client's changes applied to the stored one. */
	public Customer save(Customer customer) {
		return customer;
	}

	public String fail(String why) {
		throw new IllegalStateException(why);
	}

	public Date today() {
		return new Date(86400000L);
	}
}
