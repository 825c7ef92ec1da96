/*
 * JDO persistence-capable bean with an id, a name, a since date, an Address and a list of Order
 * entities. Setters store the references they are given and getters return them, so a caller that
 * changes the list returned by getOrders changes this customer's list.
 */
package org.torrevio.commons.client.shop.domain;

import java.util.Date;
import java.util.List;

import javax.jdo.annotations.PersistenceCapable;

/** The test app's entity, with a plain object and a list of entities. */
@PersistenceCapable
public class Customer {
	/**
	 * Boxed, so it stays null until set.
	 */
	private Long id;
	private String name;
	private Date since;
	private Address address;
	private List<Order> orders;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getSince() {
		return since;
	}

	public void setSince(Date since) {
		this.since = since;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}
}
