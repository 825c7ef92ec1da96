package org.torrevio.commons.flowcontrol.operationmanager;

/**
 *
 * It's just a signature interface that eoperations has to be extended.
 *
 */
public interface IsOperation {

}
