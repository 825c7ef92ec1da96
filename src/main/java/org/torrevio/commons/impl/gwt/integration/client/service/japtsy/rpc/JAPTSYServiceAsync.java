/*
 * Asynchronous GWT RPC counterpart of JAPTSYService. It has the same send method but returns void
 * and delivers the response, or the failure, through the callback.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYRequest;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYResponse;

public interface JAPTSYServiceAsync
{
	void send(JAPTSYRequest request, AsyncCallback<JAPTSYResponse> callback);
}
