/*
 * Lets a widget set and report one of four info kinds.
 */
package org.torrevio.commons.ui.features;

public interface HasInfoType {
    enum InfoType {
        WARNING, OPERATION_OK, INFO, ERROR
    }
    void setType(InfoType type);
    InfoType getType();
}
