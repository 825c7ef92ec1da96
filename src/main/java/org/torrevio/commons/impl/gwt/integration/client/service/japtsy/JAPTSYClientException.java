/*
 * Defines the unchecked exception for client-side failures, tagged with an ErrorCode and an
 * optional detail text. Each public constructor builds the message from ErrorCode.asString(),
 * adding a space and the detail text when one is given, so the code and detail can be read from
 * the message or from the getters.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy;

import org.torrevio.commons.utils.Format;

public class JAPTSYClientException extends RuntimeException
{

	public enum ErrorCode
	{
		INVALID_TRANSFERABLE_CLASS,
		INVALID_DOMAIN_CLASS,
		BAD_JSON_VALUE,
		INVALID_OBJECT_PROPERTY,
		ERROR_GENERATING_WRAPPER_CLASS;

		public String asString()
		{
			// The pattern gets the ordinal and then the name, so BAD_JSON_VALUE passes 2 and
			// "BAD_JSON_VALUE". Reordering the constants changes the numbers in every message.
			return Format.substitute("[JAPTSYClientException:{0}:{1}]", ordinal(), name());
		}
	}

	private static final long	serialVersionUID	= 6309817795350174250L;
	private ErrorCode			errorCode;
	private String				detailedInfo;

	/**
	 * Leaves errorCode and detailedInfo null, so getErrorCode returns null for instances built
	 * this way.
	 */
	protected JAPTSYClientException()
	{
	}

	public JAPTSYClientException(ErrorCode errorCode)
	{
		// We mark the message with some tag indicating that this class
		// has generated it
		super(errorCode.asString());
		this.errorCode = errorCode;
	}

	public JAPTSYClientException(ErrorCode errorCode, String detailedInfo)
	{
		// A null detailedInfo still gets appended, as the text "null".
		super(errorCode.asString() + " " + detailedInfo);
		this.errorCode = errorCode;
		this.detailedInfo = detailedInfo;
	}

	public JAPTSYClientException(ErrorCode errorCode, Throwable cause)
	{
		super(errorCode.asString(), cause);
		this.errorCode = errorCode;
	}

	public JAPTSYClientException(ErrorCode errorCode, String detailedInfo, Throwable cause)
	{
		super(errorCode.asString() + " " + detailedInfo, cause);
		this.errorCode = errorCode;
		this.detailedInfo = detailedInfo;
	}

	public ErrorCode getErrorCode()
	{
		return errorCode;
	}

	public String getDetailedInfo()
	{
		return detailedInfo;
	}
}
