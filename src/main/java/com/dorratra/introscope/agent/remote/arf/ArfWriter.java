/*
 * Serialises objects and maps into the brace-delimited "name":value text that ArfParser reads.
 * write runs each registered IWriter, in registration order, against one shared StringBuffer
 * between the braces. writeMap emits each entry whose value is a String, Integer, Long or ArfMap
 * and skips any other type. The static write*Param helpers produce the fields and insert the
 * separating commas themselves.
 */
package com.dorratra.introscope.agent.remote.arf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ArfWriter
{
	public static class ArfWriterEntry
	{
		String fName;
		IWriter fWriter;
		
		public ArfWriterEntry(String name, IWriter writer)
		{
			this.fName = name;
			this.fWriter = writer;
		}
	}

	final ArrayList fWriters = new ArrayList(12);

	
	public void addWriterEntry(String name, IWriter writer)
	{
		fWriters.add(new ArfWriterEntry(name, writer));
	}

	
	
	void clearEntries()
	{
		fWriters.clear();
	}
	
	
	
	public String write(Object o)
	{
		StringBuffer b = new StringBuffer();
		b.append('{');

		// Add all fields
		Iterator i = fWriters.iterator();
		while (i.hasNext())
		{
			ArfWriter.ArfWriterEntry e = (ArfWriter.ArfWriterEntry)i.next();
			// No separators are added here; commas come from handleFirstField inside the helpers,
			// so a writer that appends text directly must add its own.
			e.fWriter.write(o, b);
		}

		b.append('}');
		return b.toString();
	}
	

	public String writeMap(Map m)
	{
		StringBuffer b = new StringBuffer();
		b.append('{');

		// Add all fields
		Iterator i = m.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry e = (Map.Entry)i.next();
			
			if (e.getValue() instanceof String)
	            writeStringParam(b, e.getKey().toString(), (String)e.getValue());
			else
			if (e.getValue() instanceof Integer)
	            writeIntParam(b, e.getKey().toString(), ((Integer)e.getValue()).intValue());
			else
			if (e.getValue() instanceof Long)
			{
				writeLongParam(b, e.getKey().toString(), ((Long)e.getValue()).longValue());
			}
			else
			if (e.getValue() instanceof ArfMap)
			{
				writeObjectParam(b, e.getKey().toString(), ((ArfMap)e.getValue()).toString());
			}
		}

		b.append('}');
		return b.toString();
	}

	/**
	 * Adds a comma unless the buffer ends with '{', meaning this is the object's first field; the
	 * buffer must not be empty, or charAt(-1) throws.
	 */
	private static StringBuffer handleFirstField(StringBuffer b)
	{
        if (b.charAt(b.length() - 1) != '{') {
            b.append(',');
        }
        return b;
	}

	
	public static StringBuffer writeStringParam(StringBuffer b, String name, String value)
	{
        handleFirstField(b);
        b.append('\"');
        b.append(name);
        // Backslashes are doubled before quotes and line breaks are escaped, so the backslashes
        // added by those later replacements are not doubled again; e.g. a"b\c becomes a\"b\\c,
        // which ArfParser's string setter turns back into a"b\c.
        b.append("\":\"");
        // Backslashes, quotes, newlines and carriage returns inside the value are escaped; other
        // control characters are left as they are.
        b.append(value.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"")
                .replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r"));
        b.append('\"');
        return b;
	}

	
	
	
    /**
     * value is appended unchanged, so it must already be complete object text such as an ArfMap's
     * toString output.
     */
    public static StringBuffer writeObjectParam(StringBuffer b, String name, String value)
    {
        handleFirstField(b);
        b.append('\"');
        b.append(name);
        b.append("\":");
        b.append(value);
        return b;
    }

    
    
    
	public static StringBuffer writeIntParam(StringBuffer b, String name, int value)
	{
        handleFirstField(b);
        b.append('\"');
        b.append(name);
        b.append("\":");
        b.append(value);
        return b;
	}

	
	
	
    public static StringBuffer writeLongParam(StringBuffer b, String name, long value)
    {
        handleFirstField(b);
        b.append('\"');
        b.append(name);
        b.append("\":");
        b.append(value);
        return b;
    }

	
	
	/**
	 * Called once per write with the object being serialised and the shared buffer, which already
	 * holds '{' and any earlier fields.
	 */
	public interface IWriter
	{
		void write(Object o, StringBuffer b);
	}
}
