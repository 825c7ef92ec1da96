/*
 * Abstract GWT-side service factory built on a JSON utility for GWT's JSON types. It holds the RPC
 * proxy, queue map and object-manager mapper it receives at construction. It also offers a warning
 * helper that logs each distinct message text at most once per factory instance.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc.JAPTSYServiceAsync;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYServiceFactory;
import org.torrevio.commons.utils.logs.IFormatterLogger;

@SuppressWarnings({ "deprecation", "serial" })
public abstract class JAPTSYGWTServiceFactory extends JAPTSYServiceFactory<JSONValue, JSONObject>{
	
	protected final Map<String, CommandQueue> queueRequests;
	protected final ServiceObjectManagerMapper objectMapper;
	protected final JAPTSYServiceAsync rpc;
	
	// Created on the first warning. Duplicate messages are detected by string equality.
	private Set<String> justOneWarnMessages;

	protected JAPTSYGWTServiceFactory(JAPTSYServiceAsync rpc, Map<String, CommandQueue> queueRequests, ServiceObjectManagerMapper objectMapper) {
		super(JAPTSYJsonUtilsGWTImpl.get());
		this.rpc=rpc;
		this.queueRequests=queueRequests;
		this.objectMapper=objectMapper;
	}

	protected void warnJustOnce(IFormatterLogger logger, String message) {
		if (justOneWarnMessages==null){
			justOneWarnMessages=new HashSet<String>();
		}
		// Only the message is checked, not the logger. Example: warnJustOnce(a, "x") then
		// warnJustOnce(b, "x") logs once, through a. A different factory instance logs "x" again.
		if (!justOneWarnMessages.contains(message)){
			logger.warn(message);
			justOneWarnMessages.add(message);			
		}
	}
	
}
