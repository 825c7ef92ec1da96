package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;

/**
 * What the server does to help debugging, sent with each request.
 */
public class DebugOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean prettyPrintResponseJson;
	private boolean disableServerLogHolding;

	public boolean isPrettyPrintResponseJson() {
		return prettyPrintResponseJson;
	}

	public void setPrettyPrintResponseJson(boolean prettyPrintResponseJson) {
		this.prettyPrintResponseJson = prettyPrintResponseJson;
	}

	/**
	 * When set, the server writes its log lines as they come instead of holding them back per request.
	 */
	public boolean isDisableServerLogHolding() {
		return disableServerLogHolding;
	}

	public void setDisableServerLogHolding(boolean disableServerLogHolding) {
		this.disableServerLogHolding = disableServerLogHolding;
	}
}
