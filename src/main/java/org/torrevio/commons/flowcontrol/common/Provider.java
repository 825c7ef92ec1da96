/*
 * provide returns nothing, so the value reaches the caller only through the given Receiver.
 */
package org.torrevio.commons.flowcontrol.common;

public interface Provider<V> {

	void provide(Receiver<V> receiver);
}
