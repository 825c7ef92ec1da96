/*
 * Synchronous GWT RPC interface with a single call, send. It takes a request, returns a response,
 * and may fail with JAPTSYServiceException.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYRequest;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYResponse;

/**
 * The path is resolved relative to the GWT module base URL to find the servlet that serves this
 * interface.
 */
@RemoteServiceRelativePath("japtsy")
public interface JAPTSYService extends RemoteService
{
	JAPTSYResponse send(JAPTSYRequest request) throws JAPTSYServiceException;
}
