package org.torrevio.commons.utils;

/**
 * String helpers shared by client code, generators and servers; it compiles under GWT.
 */
public final class Format {

	/**
	 * Turns an object into text.
	 */
	public interface StringFormatter<T> {
		String asString(T obj);
	}

	private Format() {
	}

	/**
	 * Replaces each <code>{i}</code> in the text with <code>String.valueOf(params[i])</code>, as
	 * {@link FormatterLogger#substitute(String, Object...)} does.
	 */
	public static String substitute(String text, Object... params) {
		return FormatterLogger.substitute(text, params);
	}

	/**
	 * @return the text with its first character in upper case: name gives Name.
	 */
	public static String capitalize(String text) {
		return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * @return the text with its first character in lower case: UserService gives userService.
	 */
	public static String decapitalize(String text) {
		return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
	}
}
