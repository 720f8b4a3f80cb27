/*
 * Holds parameters fixed at construction and copies them into whatever map the caller supplies
 * when asked.
 */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PreformedCallback implements IComponentParameterCallback
{
	protected String fName1;
	protected String fValue1;
	
	protected HashMap fParams;
	
	public PreformedCallback( final String paramName, final String paramValue)
	{
		fName1	= paramName;
		fValue1	= paramValue;
	}

	public PreformedCallback( final HashMap params)
	{
		fParams	= params;
	}
	
	/**
	 * The single pair is written first, then the map entries, so a map entry with the same key
	 * wins. Entries with null keys are skipped, and a key that is not a String fails the cast.
	 */
	public void IComponentParameterCallback_addParameters( final Map parameters)
	{
		if (fName1 != null)
		{
			parameters.put( fName1, fValue1);
		}
		if (fParams != null && fParams.size() > 0)
		{
			Map.Entry entry;
			String key;
			
			Iterator iter = fParams.entrySet().iterator();
			
			while( iter.hasNext()) 
			{
				entry = (Map.Entry) iter.next();
				key = (String) entry.getKey();
				if (key != null)
				{
					parameters.put( entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
