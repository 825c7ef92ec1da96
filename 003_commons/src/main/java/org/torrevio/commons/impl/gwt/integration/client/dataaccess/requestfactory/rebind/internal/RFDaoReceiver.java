package org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;

import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.integration.dataaccess.dao.DaoReceiver;

/**
 * Adapts requestfactory and RPC callbacks to a {@link DaoReceiver}, calling
 * onEnd before each result and delegating to the wrapped receiver, if any.
 */
public class RFDaoReceiver<V> extends Receiver<V> implements AsyncCallback<V>, DaoReceiver<V> {

    private DaoReceiver<V> wrapped;

    /**
     * Without a wrapped receiver every callback does nothing unless a subclass overrides it.
     */
    public RFDaoReceiver() {
    }

    public RFDaoReceiver( DaoReceiver<V> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * onEnd always runs before the result callback, so completion is seen before the data.
     */
    public final void onSuccess( V response) {
        onEnd(true);
        success(response);
    }

    public final void onFailure( ServerFailure error) {
        onEnd(false);
        failure(error);
    }

    public final void onFailure( Throwable caught) {
        onEnd(false);
        failure(caught);
    }

    public final void onConstraintViolation( Set<ConstraintViolation<?>> violations) {
        onEnd(false);
        constraintViolation(violations);
    }

    /**
     * Subclasses that override this should call super so the wrapped receiver is still told.
     */
    public void onEnd( boolean success) {
        if (wrapped != null) wrapped.onEnd(success);

    }

    public void success( V response) {
        if (wrapped != null) wrapped.success(response);
    }

    public void failure(ServerFailure error) {
        // Converts the requestfactory failure into the library's own ServerFailure, keeping the
        // message, stack trace, exception type and fatal flag, then passes it to the overload
        // below.
        org.torrevio.commons.integration.dataaccess.dao.ServerFailure customServerFailure = new org.torrevio.commons.integration.dataaccess.dao.ServerFailure(
                error.getMessage(), error.getStackTraceString(), error.getExceptionType(), error.isFatal());
        failure(customServerFailure);
    }

    public void failure( Throwable caught) {
        if (wrapped != null) wrapped.failure(caught);
    }

    public void constraintViolation( Set<ConstraintViolation<?>> violations) {
        if (wrapped != null) wrapped.constraintViolation(violations);
    }

    @Override
    public void failure(org.torrevio.commons.integration.dataaccess.dao.ServerFailure serverFailure) {
        if (wrapped != null) wrapped.failure(serverFailure);
    }
}
