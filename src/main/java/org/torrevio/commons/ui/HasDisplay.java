package org.torrevio.commons.ui;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;

/**
 * Owner of a display D, as a presenter is, typed by the display's events E, operations O and
 * external actions A.
 */
public interface HasDisplay<D extends IsDisplay<E, O, A>, E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>> {

	D getDisplay();

}
