package org.torrevio.commons.ui;

import org.torrevio.commons.flowcontrol.actioncontroller.IsExternalAction;
import org.torrevio.commons.flowcontrol.eventbus.IsEvent;
import org.torrevio.commons.flowcontrol.operationmanager.IsOperation;

/**
 * A display that is active between its activation and its deactivation.
 */
public interface IsView<E extends Enum<? extends IsEvent>, O extends Enum<? extends IsOperation>, A extends Enum<? extends IsExternalAction>>
		extends IsDisplay<E, O, A>, IsActivable {

}
