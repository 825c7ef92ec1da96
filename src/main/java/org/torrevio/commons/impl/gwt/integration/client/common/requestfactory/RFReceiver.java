package org.torrevio.commons.impl.gwt.integration.client.common.requestfactory;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.ServerFailure;

import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.integration.dataaccess.dao.DaoReceiver;
import org.torrevio.commons.integration.dataaccess.dao.ServerFailureException;

/**
 * Es un wrapper sobre el {@link Receiver} para adaptarlo a nuestras lógicas de
 * notificación y manejo de errores.
 * 
 */
public class RFReceiver<V> extends Receiver<V> implements AsyncCallback<V>,
		org.torrevio.commons.flowcontrol.common.Receiver<V>, DaoReceiver<V> {
	/**
	 * Null when built with the no-argument constructor; every hook then does nothing unless a
	 * subclass overrides it.
	 */
	private org.torrevio.commons.flowcontrol.common.Receiver<V> wrapped;

	/**
	 * Crea un {@link RFReceiver}
	 */
	public RFReceiver() {
	}

	/**
	 * Crea un {@link RFReceiver}
	 * 
	 * @param wrapped
	 *            Una clase que implementa
	 *            {@link org.torrevio.commons.flowcontrol.common.Receiver}
	 */
	public RFReceiver(org.torrevio.commons.flowcontrol.common.Receiver<V> wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * onEnd always runs before the result hook, so the wrapped receiver learns the call ended
	 * before it gets the response. These entry points are final; subclasses override success,
	 * failure, constraintViolation or onEnd instead.
	 */
	@Override
	public final void onSuccess(V response) {
		onEnd(true);
		success(response);
	}

	@Override
	public final void onFailure(ServerFailure error) {
		onEnd(false);
		failure(error);
	}

	/**
	 * The AsyncCallback path keeps the same order: onEnd(false) first, then failure.
	 */
	@Override
	public final void onFailure(Throwable caught) {
		onEnd(false);
		failure(caught);
	}

	@Override
	public final void onConstraintViolation(
			Set<ConstraintViolation<?>> violations) {
		onEnd(false);
		constraintViolation(violations);
	}

	/**
	 * Método invocado por la implementación de la clase cuando el manejo de la
	 * respuesta finaliza.
	 * 
	 * @param success
	 *            Esta en true si no hubo error en la comunicación con el
	 *            servidor.
	 */
	@Override
	public void onEnd(boolean success) {
		if (wrapped != null) {
			wrapped.onEnd(success);
		}
	}

	/**
	 * Este método se llama cuando la comunicación no tuvo errores.
	 * 
	 * Implementar este método para manejar la respuesta.
	 * 
	 * @param response
	 *            Es el entity proxy devuelto por el servidor
	 */
	@Override
	public void success(V response) {
		if (wrapped != null) {
			wrapped.success(response);
		}
	}

	/**
	 * Este método se llama cuando la comunicación devolvió error.
	 * 
	 * Implementar este método para manejar el error.
	 * 
	 * @param error
	 *            Es el error de comunicación con el servidor
	 */
	public void failure(ServerFailure error) {
		// Copies the RequestFactory failure into the project's own ServerFailure, which then goes
		// through the overload below.
		org.torrevio.commons.integration.dataaccess.dao.ServerFailure customServerFailure = new org.torrevio.commons.integration.dataaccess.dao.ServerFailure(
				error.getMessage(), error.getStackTraceString(),
				error.getExceptionType(), error.isFatal());
		failure(customServerFailure);
	}

	/**
	 * Este método se llama cuando la comunicación devolvió error. Este error
	 * puede ser devuelto por el servidor o por un error en RequestFactory.
	 * 
	 * Implementar este método para manejar el error.
	 * 
	 * @param caught
	 *            Error de cualquier tipo
	 */
	@Override
	public void failure(Throwable caught) {
		if (wrapped != null) {
			wrapped.failure(caught);
		}
	}

	/**
	 * Este método se llama cuando falla la validación de los datos del entity.
	 * 
	 * Implementar este método para manejar el error.
	 * 
	 * @param violations
	 *            Es un conjunto de mensajes de error
	 */
	@Override
	public void constraintViolation(Set<ConstraintViolation<?>> violations) {
		if (wrapped != null) {
			wrapped.constraintViolation(violations);
		}
	}

	/**
	 * Este método se llama cuando la comunicación devolvió error. Este error es
	 * distinto al failure común.
	 * 
	 * Implementar este método para manejar el error.
	 * 
	 * @param serverFailure
	 *            Error de tipo
	 *            {@link org.torrevio.commons.integration.dataaccess.dao.ServerFailure}
	 */
	public void failure(
			org.torrevio.commons.integration.dataaccess.dao.ServerFailure serverFailure) {
		// The wrapped receiver only takes a Throwable, so the custom failure travels inside a
		// ServerFailureException.
		if (wrapped != null) {
			wrapped.failure(new ServerFailureException(serverFailure));
		}
	}
}
