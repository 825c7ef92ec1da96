/*
 * Combines IsWidget and HasOneWidget, declaring nothing of its own.
 */
package org.torrevio.commons.ui;

public interface OneChildContainer extends IsWidget, HasOneWidget {

}
