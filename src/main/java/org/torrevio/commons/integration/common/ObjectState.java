package org.torrevio.commons.integration.common;

/**
 * Whether an object the client holds is stored on the server (PERSISTENT) or not (TRANSIENT).
 */
public enum ObjectState {
	TRANSIENT, PERSISTENT
}
