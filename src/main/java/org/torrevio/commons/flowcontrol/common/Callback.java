package org.torrevio.commons.flowcontrol.common;

/**
 * S and F are independent type parameters, so a failure need not be an exception type, and either
 * argument may be null.
 */
public interface Callback<S, F> {

    /**
     *
     * Invoked on success
     *
     * @param result the result obtained on the success call, could be null if the call itself has no
     * return params
     *
     */
    void onSuccess(S result);

    /**
     *
     * Invoked on failure, may be null if there are no parameters to retrieve in the failure
     *
     * @param failure the failure obtained, it could vary from exceptions to state enums, other possibles failure
     * parameter types depends on the Callback implementor.
     *
     */
    void onFailure(F failure);
}
