package org.torrevio.commons.ui.features;

/**
 * Gives ability to Controller (Presenter) to reset the state of the View to
 * unedited state and to check if the new value should be applied (like HasData).
 *
 * There are 3 states of an object:
 *
 * - state1: the state when data from model arrives and sets in the View.
 * - state2: the state of unsaved new user input
 * - state3: the saved state from where the user can try undo
 */
public interface HasDataEdition {
    /**
     * state1 -> state2
     *
     * @return true if the current value of this widget holder has unsaved changes
     */
    boolean isDirty();

    /**
     * state2 -> state3
     */
    void flush();

    /**
     * state3 -> state2
     *
     * If this widget will never be undone, left the implementation empty.
     */
    void undo();

    /**
     * Checks the validity of the fields of this view.
     *
     * @return true if valid; false if otherwise.
     */
    boolean checkFieldsValidity();
}
