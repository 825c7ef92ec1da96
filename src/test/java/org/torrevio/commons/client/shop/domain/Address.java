/*
 * Plain bean with a street and a city and Bean Validation constraints: street must not be null,
 * and city must be 2 to 40 characters long, though a null city passes.
 */
package org.torrevio.commons.client.shop.domain;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/** The test app's plain (non-entity) domain class. */
public class Address {
	@NotNull
	private String street;
	@Size(min = 2, max = 40)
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
