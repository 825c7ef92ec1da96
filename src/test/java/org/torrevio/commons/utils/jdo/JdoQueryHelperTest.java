/*
 * Tests JdoQueryHelper against an in-memory H2 database through DataNucleus. Five items are stored
 * before each test and deleted after it. The test builds filters from plain and parameter
 * fragments, parentheses, a subquery and a nested filter, and checks the names returned and the
 * number deleted.
 */
package org.torrevio.commons.utils.jdo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdoQueryHelperTest {
	private PersistenceManagerFactory pmf;
	private PersistenceManager pm;

	@Before
	public void persistItems() {
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "org.datanucleus.api.jdo.JDOPersistenceManagerFactory");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM exits, not just while a
		// connection is open.
		props.setProperty("javax.jdo.option.ConnectionURL", "jdbc:h2:mem:jdoquery;DB_CLOSE_DELAY=-1");
		props.setProperty("javax.jdo.option.ConnectionDriverName", "org.h2.Driver");
		props.setProperty("javax.jdo.option.ConnectionUserName", "sa");
		props.setProperty("javax.jdo.option.ConnectionPassword", "");
		props.setProperty("datanucleus.schema.autoCreateAll", "true");
		pmf = JDOHelper.getPersistenceManagerFactory(props);
		pm = pmf.getPersistenceManager();
		pm.makePersistentAll(new Item("apple", "fruit", 1.0), new Item("melon", "fruit", 4.0), new Item("pear", "fruit", 2.0),
				new Item("leek", "vegetable", 3.0), new Item("kale", "vegetable", 6.0));
	}

	@After
	public void close() {
		JdoQueryHelper.newQuery(pm, Item.class).deletePersistentAll();
		pm.close();
		pmf.close();
	}

	private static List<String> names(Object result) {
		List<String> names = new ArrayList<String>();
		for (Object item : (Collection<?>) result) {
			names.add(((Item) item).getName());
		}
		return names;
	}

	@Test
	public void filtersParamsParenthesesSubqueryOrderingRangeAndDelete() {
		// Fruit and (price below 1.5 or name melon): apple at 1.0 and melon match, pear at 2.0
		// doesn't, and descending names give melon, apple.
		JdoQueryHelper cheapFruitOrMelon = JdoQueryHelper.newQuery(pm, Item.class)
				.params("category == %s", "fruit").and()
				.openParenthesis().params("price < %s", 1.5).orParams("name == %s", "melon").closeParenthesis();
		cheapFruitOrMelon.setOrdering("name descending");
		assertEquals(List.of("melon", "apple"), names(cheapFruitOrMelon.execute()));

		// and and or write their values straight into the filter text, so strings need quotes.
		// "Not fruit, or pear" gives pear 2, leek 3, kale 6 by price; range 1 to 3 keeps positions
		// 1 and 2.
		JdoQueryHelper notFruit = JdoQueryHelper.newQuery(pm, Item.class).and("category != '%s'", "fruit").or("name == '%s'", "pear");
		notFruit.setOrdering("price ascending");
		notFruit.setRange(1, 3);
		assertEquals(List.of("leek", "kale"), names(notFruit.execute()));

		JdoQueryHelper average = JdoQueryHelper.newQuery(pm, Item.class);
		average.setResult("avg(this.price)");
		// The subquery averages all five prices, (1+4+2+3+6)/5 = 3.2, so of the vegetables only
		// kale at 6 is above it.
		JdoQueryHelper aboveAverage = JdoQueryHelper.newQuery(pm, Item.class).andParams("category == %s", "vegetable")
				.andSubquery("price > %s", average, Double.class, "averagePrice", null);
		aboveAverage.setOrdering("name ascending");
		assertEquals(List.of("kale"), names(aboveAverage.execute()));

		// Price above 1.5 joined with the nested fruit filter leaves melon at 4 and pear at 2;
		// apple is too cheap.
		JdoQueryHelper dearFruit = JdoQueryHelper.newQuery(pm, Item.class).andParams("price > %s", 1.5);
		dearFruit.andFilter(JdoQueryHelper.newQuery(pm, Item.class).params("category == %s", "fruit").and("name != '%s'", "5%"));
		dearFruit.setOrdering("name ascending");
		assertEquals(List.of("melon", "pear"), names(dearFruit.execute()));

		// Only leek and kale are deleted, so 2 is returned and the three fruits remain.
		assertEquals(2, JdoQueryHelper.newQuery(pm, Item.class).andParams("category == %s", "vegetable").deletePersistentAll());
		assertEquals(3, names(JdoQueryHelper.newQuery(pm, Item.class).execute()).size());
	}
}
