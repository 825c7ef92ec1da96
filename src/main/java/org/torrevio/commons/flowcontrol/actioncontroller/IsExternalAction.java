package org.torrevio.commons.flowcontrol.actioncontroller;

/**
 *
 * It's just a signature interface that external actions has to be extended.
 *
 */
public interface IsExternalAction {

}
