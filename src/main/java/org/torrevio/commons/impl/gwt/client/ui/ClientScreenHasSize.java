/*
 * Reports the client screen's width and height as a HasSize by delegating each getter to
 * NativeUtil.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import org.torrevio.commons.ui.HasSize;

public class ClientScreenHasSize implements HasSize {

    @Override
    public int getWidth() {
        return NativeUtil.getScreenWidth();
    }

    @Override
    public int getHeight() {
        return NativeUtil.getScreenHeight();
    }

}
