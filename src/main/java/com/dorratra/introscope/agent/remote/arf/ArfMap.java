/*
 * Holds string-keyed values (strings, integers, longs and nested ArfMap objects) in insertion
 * order. It converts them to and from Arf text through a shared static parser and writer.
 */
package com.dorratra.introscope.agent.remote.arf;

import java.util.LinkedHashMap;
import java.util.Map;

public class ArfMap {
	private static final long serialVersionUID = 2177971717756813484L;
	
	private Map fMap;
	public ArfMap(){
		fMap = new LinkedHashMap();
	}

	static ArfParser sParser = new ArfParser();
	static ArfWriter sWriter = new ArfWriter();


	static public ArfMap parseObject( String msg ) throws ArfException {
		ArfMap m = new ArfMap();
		sParser.parseMap( m.fMap, msg );
		return m;
	}
    
	public String writeObject(){
        return sWriter.writeMap( fMap );
    }

	public String toString(){
		return writeObject();
	}


    public String getString( String key ){
    	return (String) fMap.get( key );
    }
    /**
     * Accepts any Number and narrows it with intValue(), so a parsed Long such as 5000000000
     * becomes 705032704. A missing key throws NullPointerException.
     */
    public Integer getInteger( String key ){
    	return new Integer( ((Number) fMap.get( key )).intValue() );
    }
    /**
     * Casts directly, so a value stored with putInteger() fails here with ClassCastException.
     */
    public Long getLong( String key ){
    	return (Long) fMap.get( key );
    }
    public ArfMap getObject( String key ){
    	return (ArfMap) fMap.get( key );
    }

    public void putString( String key, String value ){
    	fMap.put( key, value );
    }
    public void putInteger( String key, int value ){
    	fMap.put( key, new Integer( value ) );
    }
    public void putLong( String key, long value ){
        fMap.put( key, new Long( value ) );
    }
    public void putObject( String key, ArfMap value ){
    	fMap.put( key, value );
    }
}
