/*
 * Stand-in for openbeans, which no registry here serves: it hands on to java.beans.
 */
package com.googlecode.openbeans;

public class IntrospectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IntrospectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
