package org.torrevio.commons.ui.features;

import org.torrevio.commons.ui.HasText;
import org.torrevio.commons.ui.HasVisibility;

/**
 * Widgets that implement this interface display information from controller.
 */
public interface Info extends HasInfoType, HasText, HasVisibility {
}
