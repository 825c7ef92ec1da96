package org.torrevio.commons.client.shop.domain;

import javax.validation.constraints.NotNull;

/** The test app's plain (non-entity) domain class. */
public class Address {
	@NotNull
	private String street;
	private String city;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
