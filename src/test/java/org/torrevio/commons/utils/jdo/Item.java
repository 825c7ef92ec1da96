/*
 * A JDO persistent entity whose name, category and price are set only through the constructor;
 * only the name can be read back.
 */
package org.torrevio.commons.utils.jdo;

import javax.jdo.annotations.PersistenceCapable;

/** The test app's persistent class. */
@PersistenceCapable
public class Item {
	private String name;
	private String category;
	private double price;

	public Item(String name, String category, double price) {
		this.name = name;
		this.category = category;
		this.price = price;
	}

	public String getName() {
		return name;
	}
}
