package org.torrevio.commons.client;

/** The test app's mock of {@link GreetingService}. */
public class GreetingMock {
	public String greet(String name) {
		return "Hi " + name;
	}

	public Integer countLetters(String text) {
		return text.length();
	}

	public String fail(String why) {
		throw new IllegalStateException(why);
	}
}
