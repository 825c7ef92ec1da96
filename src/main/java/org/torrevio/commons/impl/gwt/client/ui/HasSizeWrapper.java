/*
 * Exposes a GWT widget's rendered offset width and height through HasSize. The static from method
 * creates a new wrapper on each call.
 */
package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.user.client.ui.Widget;

import org.torrevio.commons.ui.HasSize;

public class HasSizeWrapper implements HasSize {

    private Widget wrapped;

    private HasSizeWrapper(final Widget wrapped) {
        this.wrapped = wrapped;
    }

    public static HasSize from(final Widget gwtWidget) {
        return new HasSizeWrapper(gwtWidget);
    }

    @Override
    public int getWidth() {
        // Reads 0 while the widget is detached or hidden.
        return wrapped.getOffsetWidth();
    }

    @Override
    public int getHeight() {
        return wrapped.getOffsetHeight();
    }

}
