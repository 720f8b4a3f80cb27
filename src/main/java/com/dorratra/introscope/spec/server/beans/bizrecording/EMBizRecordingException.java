/*
 * Carries a localizable error: each constructor builds a FormattedLocalizableMessage from a
 * message key and keeps that key for getKey. Only the key-and-params constructor stores params.
 */
package com.dorratra.introscope.spec.server.beans.bizrecording;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class EMBizRecordingException extends ALocalizableException
{
	private static final long serialVersionUID = 4501369200373978778L;
	private String[] params = null;
	private String key = null;
	/**
	 * Fixed text returned by getDefaultMessage; no constructor changes it.
	 */
	private String defaultMessage = "Error occurred during Recording";
	
	public EMBizRecordingException(String localizedMessageKey, String[] params)
	{
		super(new FormattedLocalizableMessage (localizedMessageKey, params));
		this.key = localizedMessageKey;
		this.params = params;
		
	}
	public EMBizRecordingException(String internalMessage, String localizedMessageKey)
	{
		// The key-only constructors give the message an empty array but leave params null, so
		// hasParams returns false for them.
		super(internalMessage, new FormattedLocalizableMessage(localizedMessageKey, new String[0]));
		this.key = localizedMessageKey;
	}
	
	public EMBizRecordingException(String localizedMessageKey)
	{
		super(new FormattedLocalizableMessage(localizedMessageKey, new String[0]));
		this.key = localizedMessageKey;
	}
	
	public boolean hasParams()
	{
		if(params != null)
			return true;
		
		return false;
		
	}
	
	public String[] getParams()
	{
		return params;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public String getDefaultMessage()
	{
		return defaultMessage;
	}
}
