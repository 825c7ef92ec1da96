/*
 * Runs a JAPTSY shop service end to end on the client. One chain of calls registers a customer
 * with its address and orders, renames and saves the customer, and finds it again. It then expects
 * violations for an invalid address, a service error for fail, and an answer through a manager
 * declared inside this test class. Each step starts in the callback of the previous one, and only
 * the last callback calls finishTest.
 */
package org.torrevio.commons.client;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.client.shop.domain.Address;
import org.torrevio.commons.client.shop.domain.Customer;
import org.torrevio.commons.client.shop.ShopService;
import org.torrevio.commons.client.shop.ShopServiceManager;
import org.torrevio.commons.client.shop.ShopServices;
import org.torrevio.commons.client.shop.domain.Parcel;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYServiceManager;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYJsonUtilsGWTImpl;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.server.shop.ShopServer;
import org.torrevio.commons.server.shop.ShopServlet;

import com.google.gwt.core.client.GWT;
import com.google.gwt.junit.client.GWTTestCase;

public class JaptsyServicesTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	private static Address address(String street) {
		Address address = new Address();
		address.setStreet(street);
		address.setCity("Lyon");
		return address;
	}

	/** A manager nested in a class, whose domain classes come from its services' methods. */
	@JAPTSYMapping(servlet = ShopServlet.class, services = @JAPTSYMapping.Service(service = ShopService.class, serverSide = ShopServer.class))
	public abstract static class NestedShopManager extends JAPTSYServiceManager<ShopServices> {
	}

	public void testCallsGraphsChangesRequiredPropertiesViolationsAndErrors() {
		ShopServiceManager manager = GWT.create(ShopServiceManager.class);
		final ShopService shop = manager.serviceFactory().shopService();
		// One day plus 678 ms after the epoch: 86400000 + 678 = 86400678.
		assertEquals(new Date(86400678L), JAPTSYJsonUtilsGWTImpl.get().parseDateTime("1970-01-02T00:00:00.678Z"));
		// The object manager creates client-side objects. A nested class such as Parcel.BigBox
		// must come back with working getters and setters.
		Parcel.BigBox box = shop.newObjectManager().create(Parcel.BigBox.class);
		box.setCode("b1");
		assertEquals("b1", box.getCode());
		delayTestFinish(30000);
		// with("address", "orders") asks for those properties in the answer, so the city and both
		// orders can be read.
		shop.register("ann", address("Main 1")).with("address", "orders").to(new Expect<Customer>() {
			@Override
			public void success(final Customer ann) {
				assertEquals("ann", ann.getName());
				// 86400000L * 365 is 365 days after the epoch, the date the server is expected to
				// give as the customer's start.
				assertEquals(new Date(86400000L * 365), ann.getSince());
				assertEquals("Lyon", ann.getAddress().getCity());
				assertEquals(2, ann.getOrders().size());
				assertEquals("cake", ann.getOrders().get(1).getProduct());
				ann.setName("anna");
				shop.save(ann).to(new Expect<Customer>() {
					@Override
					public void success(Customer saved) {
						assertEquals("anna", saved.getName());
						shop.find(ann.getId()).to(new Expect<Customer>() {
							@Override
							public void success(Customer found) {
								assertEquals("anna", found.getName());
								// find names no properties, so the address, which register
								// returned only because it was asked for, is absent here.
								assertNull(found.getAddress());
								// detach is expected to return an array of copies that keep the
								// customer's values.
								Customer[] copies = shop.newObjectManager().detach(new Customer[] { found });
								assertEquals("anna", copies[0].getName());
								violationsThenError(shop);
							}
						});
					}
				});
			}
		});
	}

	private void violationsThenError(final ShopService shop) {
		// A null street and a one-letter city must each yield a violation. The paths are compared
		// as sets, so their order does not matter.
		Address invalid = address(null);
		invalid.setCity("L");
		shop.register("bob", invalid).to(new Expect<Customer>() {
			@Override
			public void constraintViolation(Set<ConstraintViolation<?>> violations) {
				Set<String> paths = new HashSet<String>();
				for (ConstraintViolation<?> violation : violations) {
					paths.add(String.valueOf(violation.getPropertyPath()));
				}
				assertEquals(new HashSet<String>(Arrays.asList("street", "city")), paths);
				shop.fail("boom").to(new Expect<String>() {
					@Override
					public void failure(Throwable error) {
						// The error is cast, so any failure that is not a JAPTSYServiceException
						// ends the test with a ClassCastException instead.
						assertEquals(JAPTSYServiceException.ErrorCode.SERVICE_ERROR, ((JAPTSYServiceException) error).getErrorCode());
						assertEquals("boom", error.getMessage());
						// The nested manager works from its own annotation. today() must answer
						// 86400000 ms, one day after the epoch.
						NestedShopManager nested = GWT.create(NestedShopManager.class);
						nested.serviceFactory().shopService().today().to(new Expect<Date>() {
							@Override
							public void success(Date today) {
								assertEquals(new Date(86400000L), today);
								finishTest();
							}
						});
					}
				});
			}
		});
	}
}
