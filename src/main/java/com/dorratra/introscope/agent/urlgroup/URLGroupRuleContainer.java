package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Ordered list of rules; the first rule that matches a URL decides its group name.
 */
public class URLGroupRuleContainer {

	private LinkedList m_list;
	// cache in case no params of any group's rules
	private boolean m_hasQueryParams;
	/**
	 * Volatile so readers on other threads see the flag once a non-trivial rule has been added.
	 */
	private volatile boolean m_isNotDefault = false;

	public URLGroupRuleContainer() {
		m_list = new LinkedList();
		m_hasQueryParams = false;
	}

	/**
	 * convert and put in a new url group rule
	 *
	 * @param prefix prefix string of the url pattern expression
	 * @param formatString to be used for generating the group string
	 */
	public void add( String prefix, String formatString ) throws UnsupportedEncodingException {
		URLGroupRule rule = new URLGroupRule( prefix, formatString );
		if( rule.hasQueryParams() )
			m_hasQueryParams = true;
		m_list.add(rule);
		// A single "*" rule with a plain format maps every URL to the same group; anything else
		// makes the container non-default.
		if( m_list.size() > 1 || (!rule.isMatchesAll()) || rule.hasComplexFormat() )
			m_isNotDefault = true;
	}

	/**
	 * Neither the query-parameter flag nor the non-default flag is reset here.
	 */
	public void clear() {
		m_list.clear();
	}

	public int size()
	{
		return m_list.size();
	}

	public boolean hasQueryParams()
	{
		return m_hasQueryParams;
	}

	/**
	 * test the list of rules trying to match one
	 *
	 * @param urlComponents components of the URL
	 * @return the result String; null if no match
	 */
	public String matchFirstRule( URLComponents urlComponents ) {
		URLGroupRule traverse;
		ListIterator iter = m_list.listIterator();
		while( iter.hasNext() ) {
			traverse = (URLGroupRule) iter.next();
			if ( traverse.isMatch( urlComponents ) )
				return traverse.format( urlComponents );
		}
		return null;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("URLGroupRuleContainer(");
		int i=0;
		ListIterator iter = m_list.listIterator();
		while( iter.hasNext() ) {
			result.append('[');
			result.append( Integer.toString(i) );
			result.append(']');
			result.append( iter.next() );
			result.append( ' ' );
			i++;
		}		
		return result.toString();
	}

	/**
	 * see if the rule container has any default setting. I.e. If all possible url Strings are parsed to the same url group string
	 * @return true, if there are at least more than one rule specified in the url grouping definition, or a single rule
	 * that does not match everything or has dynamic group names
	 */
	public boolean isNotDefault()
	{
		return m_isNotDefault;
	}
}
