/*
 * Calls a RequestFactory library service through a generated service manager and checks that
 * results come back as wraps that can be changed and sent back to the server. The steps run as a
 * chain of callbacks: fetch a book with its author, retitle the changed wrap, run two queued
 * reads, make a failing call, then copy a book, which comes back as a domain Book. finishTest is
 * reached only in the last callback.
 */
package org.torrevio.commons.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torrevio.commons.client.library.Book;
import org.torrevio.commons.client.library.LibraryRequestFactory;
import org.torrevio.commons.client.library.LibraryService;
import org.torrevio.commons.client.library.LibraryServiceManager;
import org.torrevio.commons.client.library.proxy.BookProxy;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.IsProxyWrap;
import org.torrevio.commons.integration.dataaccess.dao.ServerFailureException;

import com.google.gwt.core.client.GWT;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class RequestFactoryServicesTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "org.torrevio.commons.CommonsTest";
	}

	/**
	 * Queued results in the order they arrive, compared once the failing call comes back.
	 */
	private final List<String> log = new ArrayList<String>();

	public void testServicesReturnWrapsThatCanBeChangedAndSentBack() {
		LibraryRequestFactory requestFactory = GWT.create(LibraryRequestFactory.class);
		requestFactory.initialize(new SimpleEventBus());
		LibraryServiceManager manager = GWT.create(LibraryServiceManager.class);
		manager.initialize(requestFactory);
		final LibraryService library = manager.serviceFactory().libraryService();
		delayTestFinish(30000);
		// with("author") asks the server to send the author along, so that getAuthor can be read
		// from the result.
		library.book("Emma").with("author").to(new Expect<BookProxy>() {
			@Override
			public void success(BookProxy emma) {
				assertTrue(emma instanceof IsProxyWrap);
				assertEquals("Ann 4", emma.getAuthor().getName());
				// The title is changed on the returned wrap, and retitle sends that wrap; the
				// server appends the suffix, so "Emma II" plus "!" gives "Emma II!".
				emma.setTitle("Emma II");
				library.retitle(emma, "!").with("author").to(new Expect<BookProxy>() {
					@Override
					public void success(BookProxy retitled) {
						assertEquals("Emma II!", retitled.getTitle());
						assertEquals("Ann 4", retitled.getAuthor().getName());
						queuedThenFailure(library);
					}
				});
			}
		});
	}

	private void queuedThenFailure(final LibraryService library) {
		// Both reads share queue "q"; the expected log has the list line before "Ulysses", so they
		// must answer in queue order.
		library.books().queue("q").to(new Expect<List<BookProxy>>() {
			@Override
			public void success(List<BookProxy> books) {
				// Uses the first two books of the list and the second book's author.
				log.add(books.get(0).getTitle() + "," + books.get(1).getTitle() + " by " + books.get(1).getAuthor().getName());
			}
		});
		library.book("Ulysses").queue("q").to(new Expect<BookProxy>() {
			@Override
			public void success(BookProxy book) {
				log.add(book.getTitle());
				library.fail("boom").to(new Expect<String>() {
					@Override
					public void failure(Throwable error) {
						assertTrue(error instanceof ServerFailureException);
						// The server's failure message ends with the argument of fail.
						assertTrue(((ServerFailureException) error).getServerFailure().getMessage().endsWith("boom"));
						assertEquals(Arrays.asList("Emma,Ulysses by Ann 7", "Ulysses"), log);
						// A domain object wrap, over a proxy that inherits its title accessors.
						library.copy("Emma").to(new Expect<Book>() {
							@Override
							public void success(Book copy) {
								assertEquals("Emma", copy.getTitle());
								copy.setTitle("Emma III");
								assertEquals("Emma III", copy.getTitle());
								finishTest();
							}
						});
					}
				});
			}
		});
	}
}
