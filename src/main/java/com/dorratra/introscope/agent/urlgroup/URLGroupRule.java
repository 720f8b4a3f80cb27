/*
 * Turns a pattern string and a format expression into a rule that decides whether a URL belongs to
 * a group and builds that group's name. The constructor wraps the pattern in a URLPattern and
 * splits the format expression into an ordered list of FormatUnit objects, which are either
 * literal text or brace forms such as {host} or {path_substring:1:-1}. isMatch delegates to
 * URLMatch unless the pattern is exactly "*". format concatenates each unit's output in parse
 * order. While units are added, the rule records whether any of them reads query parameters or is
 * parametrized, and URLGroupRuleContainer reads these flags.
 */
package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class URLGroupRule
{
	private URLPattern fPattern;
	private ArrayList fFormatUnits;
	private boolean fMatchesAll;  // if the pattern is "*", matches everything.
	private boolean fHasQueryParams;
	private boolean fHasComplexFormat; // any format unit is a known special form

	private static final String kWildcard = "*";
	private static final String kEmpty = "<empty>";

	public URLGroupRule( String patternString, String formatExpression )
		throws UnsupportedEncodingException
	{
		fPattern = new URLPattern( patternString );
		// Both flags are reset before parsing because addFormatUnit sets them during
		// parseFormatExpression; resetting them afterwards would lose what parsing found.
		fHasQueryParams = false;
		fHasComplexFormat = false;
		fFormatUnits = parseFormatExpression( formatExpression );
		// Only the exact string "*" short-circuits matching; other patterns containing '*' go
		// through URLMatch's wildcard matching.
		if( patternString.equals( kWildcard ) )
			fMatchesAll = true;
		else
			fMatchesAll = false;
	}

	/**
	 * Splits at braces into literal and brace units, e.g. "/app/{host}x" gives "/app/", "{host}",
	 * "x"; each piece goes through addFormatUnit so the rule flags get updated.
	 */
	private ArrayList parseFormatExpression( String formatExpression )
	{
		ArrayList result = new ArrayList();
		int len = formatExpression.length();
		int i = 0;
		int last = 0;
		while( i < len)
		{
			i = formatExpression.indexOf( '{', last );
			if( i < 0 )
			{
				// Text after the last closed brace, or the whole expression if it has no '{',
				// becomes a trailing unit.
				if( last < len )
					addFormatUnit( result, formatExpression.substring( last, len ) );
				break;
			}
			if( i > last ) //add string literal
				addFormatUnit( result, formatExpression.substring( last, i ) );
			last = i;
			i = formatExpression.indexOf( '}', last );
			if( i >= 0 ) // found valid format unit
			{
				if( i > last ) // >1 character
					addFormatUnit( result, formatExpression.substring( last, i+1 ) );
				last = i+1;
			}
			else // no terminating }
			{
				// An unclosed '{' that has text after it is kept, e.g. "a{host" gives "a" and
				// "{host"; FormatUnit treats "{host" as literal text because it has no '}'. A lone
				// trailing '{' is dropped.
				if ( (last + 1) < len )
					addFormatUnit( result, formatExpression.substring( last, len ) );
				break;
			}
		}
		return result;
	}

	private void addFormatUnit( List ruleList, String formatExpression )
	{
		FormatUnit nugget = new FormatUnit( formatExpression );
		if ( nugget.hasQueryParams() )
			fHasQueryParams = true;
		if ( nugget.isParametrized() )
			fHasComplexFormat = true;
		ruleList.add( nugget );
	}

	public boolean hasComplexFormat()
	{
		return fHasComplexFormat;
	}

	public boolean hasQueryParams()
	{
		return fHasQueryParams;
	}

	public boolean isMatch( URLComponents urlComponents )
	{
		if ( fMatchesAll )
			return true;
		// A null path can only match a rule whose pattern is "*".
		if ( urlComponents.m_partPath == null || fPattern == null )
			return false;
		return URLMatch.isMatch( urlComponents.m_partPath, urlComponents.m_params, fPattern );
	}

	public String format( URLComponents urlComponents )
	{
		StringBuffer result = new StringBuffer();
		// get item out
		ListIterator iter = fFormatUnits.listIterator();
		while( iter.hasNext()) {
			FormatUnit nu = (FormatUnit) iter.next();
			result.append( nu.format( urlComponents ) );
		}
		return result.toString();
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer("URLGroupRule(m_pattern: ");
		result.append( fPattern );
		result.append( " m_formatUnits: " );
		ListIterator iter = fFormatUnits.listIterator();
		while( iter.hasNext()) {
			FormatUnit nu = (FormatUnit) iter.next();
			result.append( nu.toString() );
		}
		result.append( ")" );
		return result.toString();
	}

	public boolean isMatchesAll() {
		return fMatchesAll;
	}

	private static class FormatUnit
	{
		// integer enum for switch statement
		static final int UNKNOWN = 0;
		static final int STRING_LITERAL = 1;
		static final int PROTOCOL = 2;
		static final int HOST = 3;
		static final int PATH_SUBSTRING = 4;
		static final int QUERY_PARAM = 5;
		static final int PORT = 6;		
		static final int PATH_DELIMITED = 7;
		/**
		 * Indexed by the type constants; the two empty entries stand for literal and unknown,
		 * which the name lookup skips by starting at index 2.
		 */
		static final String[] typeNames = {"", "", "protocol", "host", "path_substring", "query_param", "port", "path_delimited"};

		private int m_type = UNKNOWN;
		/**
		 * For PATH_DELIMITED this ends up holding the delimiter, for QUERY_PARAM the parameter
		 * name, and for a literal the text itself.
		 */
		private String m_arg = null; // meaning different for different special form
		private int m_start;
		private int m_end;
		private boolean m_hasQueryParams = false;
		/**
		 * Cleared for literals and unknown names, so only recognised brace forms mark a rule as
		 * having a complex format.
		 */
		private boolean m_isParametrized = true;

		FormatUnit( String singleExpression ) {
			if ( singleExpression == null ) return;
			// check for whole string literal
			// end of known special form item will be the earliest of special
			// delimiter, special arg delimiter, or end of string
			int openCurly = singleExpression.indexOf( '{' );
			int colon = singleExpression.indexOf( ':', (openCurly < 0)?0:openCurly );
			int closeCurly = singleExpression.indexOf( '}', (openCurly < 0)?0:openCurly );
			// Text with no '{', or whose '}' does not come after the '{', is kept verbatim as a
			// literal.
			if ( openCurly < 0 || closeCurly < openCurly ) {
				m_type = STRING_LITERAL;
				m_arg = singleExpression;
				m_isParametrized = false;
				return;
			}
			// The form name runs from just after '{' to the first ':' or, when there is no colon,
			// to '}'.
			String expr = singleExpression.substring( openCurly+1, (colon < 0)?closeCurly:colon );
			// figure out special form and end arg position
			for(int i=2; i < typeNames.length; i++) {
				if ( typeNames[i].equals( expr ) ) {
					// found a special form. colon may be -1 for an invalid string easily
					m_type = i;
					if ( colon > openCurly && colon < closeCurly ) {
						m_arg = singleExpression.substring( colon+1, closeCurly );
					}
					break;
				}
			}
			//else m_type = UNKNOWN
			// quick special form processing
			switch ( m_type ) {
			// An unknown name keeps the name in m_arg, so format writes it back as "{name}".
			case UNKNOWN:
				m_arg = expr;
				m_isParametrized = false;
				break;
			case QUERY_PARAM:
				m_hasQueryParams = true;
				break;
			// Arguments are start:end; an end of zero or below is counted back from the end of the
			// path. No argument gives start 0 and end 0, which selects the whole path.
			case PATH_SUBSTRING:
				m_start = 0;
				m_end = 0;
				if ( m_arg != null && m_arg.length() > 0 ) {
					StringTokenizer strtok = new StringTokenizer( m_arg, ":" );
					if ( strtok.countTokens() < 0 || strtok.countTokens() > 2 )
						throw new IllegalArgumentException("This formatter takes 0 to 2 args");
					if ( strtok.hasMoreTokens() )
						m_start = Integer.parseInt( strtok.nextToken() );
					if ( strtok.hasMoreTokens() )
						m_end = Integer.parseInt( strtok.nextToken() );
				}
				break;			
			// Arguments are delim:start:end, with defaults "/", 1 and 1.
			case PATH_DELIMITED:
				// parse user-defined path delimiter, from start- to end-th tokens
				if ( m_arg == null || m_arg.length() == 0 ) m_arg = "/";
				StringTokenizer strtok = new StringTokenizer( m_arg, ":" );
				if ( strtok.countTokens() < 0 || strtok.countTokens() > 3)
					throw new IllegalArgumentException("This formatter takes 0 to 3 args");
				String delim = "/";
				m_start = 1;
				m_end = 1;
				if ( strtok.hasMoreTokens() )
					delim = strtok.nextToken();
				if ( strtok.hasMoreTokens() )
					m_start = Integer.parseInt( strtok.nextToken() );
				if ( strtok.hasMoreTokens() )
					m_end = Integer.parseInt( strtok.nextToken() );
				m_arg = delim;
				break;
			default:
			}
		}

		public boolean hasQueryParams()
		{
			return m_hasQueryParams;
		}

		public boolean isParametrized() {
			return m_isParametrized;
		}

		public String format( URLComponents urlComponents )
		{
			switch( m_type ) {
			case STRING_LITERAL: // has m_arg
				return m_arg;
			case PORT:
				return String.valueOf( urlComponents.m_port );
			case PROTOCOL:
				return urlComponents.m_protocol;
			case HOST:
				return urlComponents.m_host;		
			case PATH_SUBSTRING: // has m_start, m_end
				{
					String path = urlComponents.m_partPath;
					int pathLen = path.length();
					// start is capped at the path length and end is capped below, so substring
					// gets no index beyond the path. E.g. "{path_substring:1:-1}" on "/abc/" gives
					// start 1 and end 5-1=4, which yields "abc".
					int start = (m_start > pathLen)?pathLen:m_start;
					int end = (m_end <= 0)?(pathLen + m_end):m_end;
					if ( end > pathLen ) end = pathLen;
					if ( start > end ) return "";
					return path.substring( start, end );
				}
	    	case PATH_DELIMITED:
	    		// user defined path delimiter
	    		StringTokenizer strtok = new StringTokenizer( urlComponents.m_partPath, m_arg, true );
	    		StringBuffer result = new StringBuffer();
	    		if ( m_start < 0 )
	    			throw new IllegalArgumentException("start has to be non-negative");
	    		if ( m_end < 0 )
	    			throw new IllegalArgumentException("end has to be non-negative");
	    		if ( m_start >= m_end )
	    			return "";
	    		try{
	    			for(int i=0;i<m_end;i++)
	    			{
	    				if(i>=m_start)
	    				{
	    					result.append(strtok.nextToken());
	    				}
	    				else
	    					strtok.nextToken();
	    			}
	    		}
	    		catch(NoSuchElementException nsee)
	    		{
	    			return result.toString();
	    		}
	    		return result.toString();
			case QUERY_PARAM: // has m_arg
				// Several values are joined with single spaces. A missing parameter gives
				// "<empty>", and so does each blank value, e.g. {"x"," "} gives "x <empty>".
				String values[] = (String[])urlComponents.m_params.get( m_arg );
				if ( values == null )
					return kEmpty;
				// clean up to make format better
				StringBuffer formattedValues = new StringBuffer();
				String clean = null;
				for( int i=0; i<values.length; i++ ) {
					if ( i > 0 )
						formattedValues.append( ' ' );
					clean = values[i];
					if ( clean == null || clean.trim().equals( "" ) )
						clean = kEmpty;
					formattedValues.append( clean );
				}
				return formattedValues.toString();
			default:
				// Unknown forms are written back in braces, with "<empty>" standing in for a null
				// name.
				return new StringBuilder("{").append((m_arg == null)?kEmpty:m_arg)
					.append("}").toString();
			}
		}

		public String toString()
		{
			switch( m_type ) {
			case STRING_LITERAL: // has m_arg
				return new StringBuilder("(string literal: ").append( m_arg ).append(")").toString();
			case PORT:
				return "(port)";
			case PROTOCOL:
				return "(protocol)";
			case HOST:
				return "(host)";
			case PATH_SUBSTRING: // has m_start, m_end
				return new StringBuilder("(path substring: ").append( m_start ).append(" ").append( m_end ).append(")").toString();
			case QUERY_PARAM: // has m_arg
				return new StringBuilder("(query param: ").append( m_arg ).append(")").toString();
			case PATH_DELIMITED:
				return new StringBuilder("(path delimited: ").append( m_arg ).append(" ").append ( m_start ).append(" ").append ( m_end ).append(")").toString();
			default:
				return new StringBuilder("{unknown: ").append((m_arg == null)?kEmpty:m_arg)
				.append("}").toString();
			}
		}
	}
}
