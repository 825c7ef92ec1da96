/*
 * Tests the JSON conversion and request dispatch of the JAPTSY servlet base through the shop
 * servlet. One test turns a value of each transferable type into a JSON-ready object, writes it
 * with Gson and reads it back. Another sends an entity reference carrying one property change and
 * expects the stored customer back, changed. Others check which class is reported for a subclass
 * of an entity, and which error code an unknown service or method gives.
 */
package org.torrevio.commons.impl.gwt.integration.server.service.japtsy.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.torrevio.commons.client.shop.domain.Address;
import org.torrevio.commons.client.shop.domain.Customer;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYDataTypeHelper;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectChange;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYRequest;
import org.torrevio.commons.japtsy.shared.model.domain.PersistedEntity;
import org.torrevio.commons.server.shop.ShopServer;
import org.torrevio.commons.server.shop.ShopServlet;

import com.google.gson.Gson;

public class JAPTSYServiceServletBaseTest {

	/** A value of each data type JAPTSY transfers. */
	public static class Values {
		public enum Size {
			SMALL, LARGE
		}

		public byte getByte() {
			return 7;
		}

		public char getChar() {
			return 'x';
		}

		public Boolean getBoolean() {
			return true;
		}

		public int getInt() {
			return 42;
		}

		public Long getLong() {
			// Equals 1099511627776, above any int value, so the long path is exercised.
			return 1L << 40;
		}

		public short getShort() {
			return 3;
		}

		public float getFloat() {
			return 1.5f;
		}

		public Double getDouble() {
			return 2.25;
		}

		public BigDecimal getBigDecimal() {
			return new BigDecimal("12.345");
		}

		public String getString() {
			// Contains quote characters, so escaping in the JSON is exercised.
			return "a \"quoted\" text";
		}

		public Size getSize() {
			return Size.LARGE;
		}

		public Date getDate() {
			return new Date(1234567890123L);
		}

		public List<String> getList() {
			return Arrays.asList("a", "b");
		}

		public Set<Integer> getSet() {
			// LinkedHashSet keeps the order 1, 2 on the way out.
			return new LinkedHashSet<Integer>(Arrays.asList(1, 2));
		}

		public Integer[] getArray() {
			return new Integer[] { 4, 5 };
		}

		public Address getAddress() {
			Address address = new Address();
			address.setStreet("Main 1");
			address.setCity("Lyon");
			return address;
		}
	}

	private final ShopServlet servlet = new ShopServlet();
	private final Gson gson = new Gson();

	/**
	 * Each call gets new empty maps, so no state carries over from one round trip to the next.
	 */
	private Object roundTrip(JAPTSYDataTypeInfo type, Object value) throws JAPTSYServiceException {
		Object jsonizable = servlet.generateJsonizableObject(type, value, new HashMap<>(), new HashMap<>(), gson, null, new HashMap<>());
		return servlet.fromJson(gson.toJson(jsonizable), type, gson, new HashMap<>(), new HashMap<>()).getValue();
	}

	@Test
	public void eachDataTypeGoesToJsonAndBack() throws Exception {
		Values values = new Values();
		// Stopping the introspection at Object leaves out getClass, so only the Values getters are
		// tried.
		for (PropertyDescriptor property : java.beans.Introspector.getBeanInfo(Values.class, Object.class).getPropertyDescriptors()) {
			Method getter = property.getReadMethod();
			Object value = getter.invoke(values);
			// assertValidType turns the generic return type, such as List<String>, into the type
			// info that drives both conversions.
			Object back = roundTrip(JAPTSYDataTypeHelper.get().assertValidType(getter.getGenericReturnType()), value);
			// Arrays are compared element by element, because array equals checks identity.
			// Address is compared field by field, because it does not override equals.
			if (value instanceof Integer[]) {
				assertArrayEquals((Integer[]) value, (Integer[]) back);
			} else if (value instanceof Address) {
				assertEquals("Lyon", ((Address) back).getCity());
				assertEquals("Main 1", ((Address) back).getStreet());
			} else {
				assertEquals(property.getName(), value, back);
			}
		}
	}

	@Test
	public void anEntitySentBackGetsItsChangesAppliedOnTheStoredOne() throws Exception {
		Customer stored = new ShopServer().register("ann", new Values().getAddress());
		JAPTSYObjectChange change = new JAPTSYObjectChange();
		change.setPropertyName("name");
		change.setJson("\"zoe\"");
		change.setType(JAPTSYDataTypeHelper.get().assertValidType(String.class));
		PersistedEntity entity = new PersistedEntity();
		entity.setClassName(Customer.class.getName());
		// The id string joins the class's simple name, a colon and the numeric id.
		entity.setIdAsString("Customer:" + stored.getId());
		entity.setChanges(Arrays.asList(change));

		Object found = servlet.fromJson(gson.toJson(entity), JAPTSYDataTypeHelper.get().assertValidType(Customer.class), gson,
				new HashMap<>(), new HashMap<>()).getValue();
		// The reference resolves to the same instance the server stored, and the change is applied
		// to it in place.
		assertSame(stored, found);
		assertEquals("zoe", stored.getName());
	}

	/** A server-side subclass of an entity. */
	static class CustomerRecord extends Customer {
	}

	@Test
	public void aSubclassOfAnEntityGoesOutAsTheClassThatTheServletNames() throws Exception {
		// A server-side subclass is reported as Customer, the class the servlet maps, and still
		// counts as an entity.
		JAPTSYServiceServletBase.ObjectInfo info = servlet.getObjectInfo(new CustomerRecord());
		assertSame(Customer.class, info.getClazz());
		assertTrue(info.isEntity());
	}

	/**
	 * fail() throws AssertionError, which the catch does not take, so a request that succeeds
	 * fails the test.
	 */
	private void assertFailsWith(ErrorCode code, String service, String method) {
		JAPTSYRequest request = new JAPTSYRequest();
		request.setServiceClassName(service);
		request.setMethodName(method);
		try {
			servlet.send(request);
			fail();
		} catch (JAPTSYServiceException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void anUnknownServiceOrMethodGivesItsErrorCode() {
		assertFailsWith(ErrorCode.SERVICE_CLASS_NOT_FOUND, "org.torrevio.NoSuchService", "find");
		// A known service class without the named method gives a different code than an unknown
		// class.
		assertFailsWith(ErrorCode.INVALID_SERVICE_METHOD, ShopServer.class.getName(), "noSuchMethod");
		// Only the service classes that the servlet names are served, and none of Object's methods.
		assertFailsWith(ErrorCode.SERVICE_CLASS_NOT_FOUND, java.util.ArrayList.class.getName(), "clear");
		assertFailsWith(ErrorCode.INVALID_SERVICE_METHOD, ShopServer.class.getName(), "notifyAll");
	}
}
