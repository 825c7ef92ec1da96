/*
 * Static service methods that make new Book values on each call and keep no state; retitle keeps
 * the given author, and fail always throws IllegalStateException with the given text.
 */
package org.torrevio.commons.server.library;

import java.util.Arrays;
import java.util.List;

import org.torrevio.commons.client.library.Author;
import org.torrevio.commons.client.library.Book;

/** The test app's RequestFactory service. */
public class LibraryServer {
	public static Book book(String title) {
		// The author name comes from the title's length, so "Emma" gives "Ann 4".
		return new Book(title, new Author("Ann " + title.length()));
	}

	public static List<Book> books() {
		return Arrays.asList(book("Emma"), book("Ulysses"));
	}

	public static Book retitle(Book book, String suffix) {
		return new Book(book.getTitle() + suffix, book.getAuthor());
	}

	public static Book copy(String title) {
		return book(title);
	}

	public static String fail(String why) {
		throw new IllegalStateException(why);
	}
}
