/*
 * JDO persistence-capable bean for one order: a boxed id, a product name and an int quantity. The
 * quantity starts at zero, and the setter takes any int, negatives included.
 */
package org.torrevio.commons.client.shop.domain;

import javax.jdo.annotations.PersistenceCapable;

/** The test app's second entity. */
@PersistenceCapable
public class Order {
	private Long id;
	private String product;
	private int quantity;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
