/*
 * Callback that receives the result of type S when an operation succeeds.
 */
package org.torrevio.commons.flowcontrol.common;

public interface HasSuccess<S> {

	void success(S result);
}
