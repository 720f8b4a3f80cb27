package com.dorratra.introscope.agent.urlgroup;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility Class that matches runtime URL against pattern
 */
public class URLMatch
{
    /**
     * isMatch performs match of the tuple (<path-string>,<parameters>)
     * against (<pattern>,<parameter-pattern>)
     *
     * parameters require EXACTNESS in match.
     *
     * @param path URL search path without parameters
     * @param params URL search parameters as Map
     * @param pattern Pattern object
     * @return True if matched and false otherwise
     */
    static public boolean isMatch(String path, Map params, URLPattern pattern) {
    	return isMatch(path, params, pattern.getPath(), pattern.getParams());
    }
    
    /**
     * A plain prefix only matches on a "/" boundary: pattern "/app" matches "/app" and "/app/x"
     * but not "/apple". A pattern ending in "/" already sits on a boundary.
     */
    static public boolean isMatch(String path, Map params, String pattern, Map paramPattern) {
        // do regular match
        
        if (path.startsWith(pattern)) {
			if (path.length() == pattern.length())
				return checkParamMap( params, paramPattern);
			// else
			if (pattern.length() > 0 && path.charAt(pattern.length() - 1) == '/')
				return checkParamMap( params, paramPattern);
			// else
			if (path.charAt(pattern.length()) == '/')
				return checkParamMap( params, paramPattern);
		}
		// check for regexp
		// we must have at least one wildcard for regexp match to make sense
		if (pattern.indexOf('*') >= 0)
		{
			if (matchRegexpRule(pattern, path))
				return checkParamMap(params, paramPattern);
		}
		return false;
    }

    /**
     * match string against wildcard rule
     * @param exp pattern with '*' wildcards
     * @param source string to be matched
     * @return true if source matches exp
     */
    static public boolean matchRegexpRule(String exp, String source) {
		int j = 0;
		StringTokenizer strtok = new StringTokenizer(exp, "*", true);
		// An empty pattern has no tokens and never matches here.
		if (!strtok.hasMoreTokens())
			return false;
		while (strtok.hasMoreTokens()) {
			String curtok = strtok.nextToken();
			if (curtok.equals("*")) {
				if (!strtok.hasMoreTokens())
					return true;
				String nexttok = strtok.nextToken();
				int nextindex = source.indexOf(nexttok, j);
				if (nextindex >= 0) {
					j = nextindex + nexttok.length();
				}
				else
					return false;
			}
			else {
				if (!source.startsWith(curtok, j)) {
					return false;
				}
				else
					j += curtok.length();
			}

		}
		return true;
	}

    /**
     * check if <code> params </code> with query parameters from/used at runtime has all parameters defined
     * in <code> paramPattern </code>
     *
     * @param params runtime parameters Map
     * @param paramPattern user defined parameter map to be matched
     * @return true if all required parameters and values are present
     */
    private static boolean checkParamMap( Map params, Map paramPattern ) {
        if ( paramPattern == null )
            return true; // no parameters required
        if ( params == null )
            return false; // nothing in request matches
        String patternName;
        String paramValues[];
        String patternValues[];
        String curPatternValue; // save an indirection
        boolean foundValue = false;
        Iterator iter = paramPattern.keySet().iterator();
        while( iter.hasNext() ) {
            patternName = (String)iter.next();
            patternValues = (String[]) paramPattern.get( patternName );
            // A name whose pattern values are null adds no requirement, not even that the name be
            // present.
            if ( patternValues == null ) // no value requirements
                continue; // match

            paramValues = (String[])params.get( patternName );
            if ( paramValues == null ) // does not exist
                return false;

            for( int j=0; j<patternValues.length; j++ ) {
                // must match j-th value of pattern
                curPatternValue = patternValues[j];
                foundValue = false;
                for( int i=0; i<paramValues.length; i++ ) {
                    if ( paramValues[i].equals( curPatternValue ) ) {
                        foundValue = true;
                        break; // go match next one
                    }
                }
                if ( !foundValue )
                    return false;
            }
        }
        return true;
    }
}
