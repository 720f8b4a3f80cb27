/*
 * Decodes flat brace-delimited messages of quoted names and values, such as {"id":42,"msg":"hi"},
 * by handing each recognised field's raw text to a registered setter. Fields are registered with
 * addParserEntry into a letter trie rooted at kRoot. parseFields walks that trie one character at
 * a time and falls back to skipToNextField whenever a name leaves the trie. The parseStringValue,
 * parseObjectValue and parseIntValue scanners each return the index where their value ends, which
 * becomes the exclusive end of the substring passed to TypedSetter.set. parseMap does not use the
 * trie and stores every pair it meets in a Map.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.util.WilyStringBuilder;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Map;

public class ArfParser
{
	/**
	 * Field names may use only lowercase ASCII letters, so each trie node has one slot per letter
	 * and kTableSize is 26.
	 */
	static final int kFirstLetter = (int)'a'; // what if we have an S,P or A field?
	static final int kLastLetter = (int)'z';
	static final int kTableSize = kLastLetter - kFirstLetter + 1;

	/**
	 * Pairs a setter with a type code that picks the setter interface it is cast to: 0 string, 1
	 * int, 2 long, 3 raw object text. Any other code makes set do nothing, and a setter that does
	 * not implement the interface for its code fails with ClassCastException.
	 */
	public static class TypedSetter
	{
		int fType;
		ISetter fSetter;
		public TypedSetter(int type, ISetter setter)
		{
			this.fType = type;
			this.fSetter = setter;
		}
		void set(Object object, String val) throws ArfException
		{
			switch (fType)
			{
			case 0: // string
				{
					// The raw string has the "" and the non-printable characters escaped.
					// Use a stream tokenizer to unescape them
		            WilyStringBuilder sb = new WilyStringBuilder("\"");
		            sb.append(val);
		            sb.append('"');
	                // Rewrapping the value in quotes makes the whole text one quoted token, so
	                // StreamTokenizer applies its escape rules; e.g. the raw text a\"b becomes
	                // a"b.
	                StreamTokenizer parser = new StreamTokenizer(new StringReader(sb.toString()));
	                String unescapedString;
	                try {
	                    parser.nextToken();
	                    // If the first token is not a quoted string, the literal "ERROR!" is
	                    // passed to the setter instead of throwing.
	                    if (parser.ttype == '\"') {
	                        unescapedString = parser.sval;
	                    } else {
	                        unescapedString = "ERROR!";
	                    }
	                } catch (IOException e) {
	                    // can't get here - reading from string
	                    unescapedString = e.toString();
	                }
	                ((IStringSetter)fSetter).set(object, unescapedString);
				}
				break;
			// Integer.valueOf throws NumberFormatException on text such as 1.5 or 1e3 that
			// parseIntValue accepts; parseFields wraps it in an ArfException.
			case 1: ((IIntSetter)fSetter).set(object, Integer.valueOf(val)); break; // int
			case 2: ((ILongSetter)fSetter).set(object, Long.valueOf(val)); break; // long
			case 3: ((IObjectSetter)fSetter).set(object, val); break; // object
			}
		}
	}

	public interface ISetter
	{
	}

	public interface IIntSetter extends ISetter
	{
		void set(Object object, int value);
	}

	public interface ILongSetter extends ISetter
	{
		void set(Object object, long value);
	}

	public interface IStringSetter extends ISetter
	{
		void set(Object object, String value);
	}

	public interface IObjectSetter extends ISetter
	{
		void set(Object object, String value) throws ArfException;
	}



	
	/**
	 * Maps 'a'..'z' to slots 0..25, so registered names must be lowercase or addParserEntry fails
	 * with ArrayIndexOutOfBoundsException.
	 */
	private static int toIndex(int c)
	{
		return c - kFirstLetter;
	}


	
	
	/**
	 * Trie node. A node with a name and no lookupTable is a leaf standing for the whole remaining
	 * name; a node with a table may also hold a name that ends exactly there; a node with a table
	 * and a null name only routes by the next letter. As an inner class, each entry can compare
	 * itself with its parser's kRoot.
	 */
	public class ArfParserEntry
	{
		ArfParserEntry[] lookupTable; // todo - convert this into a minimal hash table
		String name;
		TypedSetter setter;

		public ArfParserEntry()
		{
		}

		
		public ArfParserEntry(String _name, TypedSetter _setter)
		{
			name = _name;
			setter = _setter;
		}
	
		public void addParserEntry(ArfParserEntry entry)
		{
			addParserEntry(0, entry);
		}
		
		
		
		/**
		 * Inserts entry below this node, with level the index of the next name character to branch
		 * on. The first insert into a leaf gives it a table and pushes its own name one level down
		 * so both names can branch. Example: with "id" stored as a leaf under 'i', adding "in"
		 * turns the 'i' node into a router with children 'd' holding "id" and 'n' holding "in".
		 */
		private void addParserEntry(int level, ArfParserEntry entry)
		{
			if (lookupTable == null)
			{
				lookupTable = new ArfParserEntry[kTableSize];

				// Excluding kRoot keeps its placeholder name from being pushed into slot 'r' as if
				// it were a field; a name that already ends at this level stays on the node.
				if (this != kRoot && level < name.length())
				{
					int i = toIndex(name.charAt(level));
					lookupTable[i] = new ArfParserEntry(name, setter);
					name = null;
					setter = null;
				}
			}
	
			// When the incoming name is used up at this level it takes over the node's name and
			// setter, so registering the same name again replaces its setter.
			if (level >= entry.name.length())
			{
				name = entry.name;
				setter = entry.setter;
			}
			else 
			{
				int index = toIndex(entry.name.charAt(level));
				ArfParserEntry existing = lookupTable[index];
				
				if (existing == null)
				{
					lookupTable[index] = entry;
				}
				else
				{
					existing.addParserEntry(level+1, entry);
				}
			}
		}
	}

	
	
	
	
	public void addParserEntry(String name, TypedSetter setter)
	{
		kRoot.addParserEntry(new ArfParserEntry(name, setter));
	}

	/**
	 * Dropping the root table forgets every registered field; the next addParserEntry builds a
	 * fresh table.
	 */
	void clearEntries()
	{
		kRoot.lookupTable = null;
	}
	

	/**
	 * Its "root" name is only a placeholder: parseFields always steps into a child before looking
	 * at names, so it never matches a field.
	 */
	private final ArfParserEntry kRoot = new ArfParserEntry("root", null);


	// todo: make sure there aren't more than one occurrence of the same field
	public void parseFields(Object object, String msg) throws ArfException
	{
		// For each field, letters are consumed through the trie until a node with a name is
		// reached, the rest of that name is compared with the message up to the colon, and then
		// the value is scanned and passed to that node's setter. Unknown or partly matching names
		// are skipped with skipToNextField. Every exception, including the ArfExceptions thrown
		// inside, is rewrapped as one parse exception with the original as its cause.
		try
		{
		int ptr = 0, end;
		if (msg.charAt(ptr++) != '{') throw new ArfException("Invalid message format. Message does not start with curly bracket.");
		end = msg.length() - 1;
		ArfParserEntry current = kRoot;
		// depth is the index, within the current node's name, of the last character already
		// matched; it returns to 0 whenever the walk restarts at kRoot.
		int depth = 0;
		
		char c;
		boolean nameInQuotes = false;
		
		for (;;)
		{
			if (ptr>end || msg.charAt(ptr) == '}')
				break;

			c = msg.charAt(ptr++);
			// A comma before a field is consumed here, so fields must follow as ,"name" with no
			// spaces; an opening quote marks the name as quoted so its closing quote is stepped
			// over during the compare below.
			if (c == ',' && ptr<=end) c = msg.charAt(ptr++);
			if (c == '"' && ptr<=end) 
			{
				nameInQuotes = true;
				c = msg.charAt(ptr++);
			}
			
			// Each letter walked through the trie must be lowercase; anything else aborts the
			// whole parse, and the position reported is just past the offending character.
			if (c < 'a' || c > 'z') 
			{
				nameInQuotes = false;
				throw new ArfException("Invalid field name in message at position " + ptr +".");
			}
			
			int i = toIndex(c);
			current = current.lookupTable[i];
			// No slot for this letter means no registered field starts this way, so the rest of
			// the field is skipped and lookup restarts at the root.
			if (current == null)
			{
				ptr = skipToNextField(msg, ptr, end);
				nameInQuotes = false;
				current = kRoot;
				depth = 0;
				continue;
			}
	
			// From here the node's stored name is compared directly with the message, starting
			// after the characters already consumed through the trie.
			if (current.name != null)
			{
				c = msg.charAt(ptr);
				while (ptr<=end && c != ':')
				{
					if (c == '"' && nameInQuotes)
					{
						ptr++;
						c = msg.charAt(ptr);
						continue;
					}
					depth++;
					
					// The message name is longer than the stored one: a node with children pushes
					// depth one past the end so the check below steps back and the outer loop
					// follows this letter further down the trie; a leaf resets depth to 0, which
					// counts as a mismatch.
					if (depth >= current.name.length())
					{
						if (current.lookupTable != null)
							depth++; // we don't want to match closed name only
						else
							depth = 0;
						break;
					}
			
					if (c != current.name.charAt(depth))
					{
						depth = 0;
						break;
					}
					
					if (++ptr>end)
						break; // prevent looking up past this buffer
					c = msg.charAt(ptr);
				}

				// Trace for fields "i" and "id" with message name "id": at the 'i' node depth
				// reaches 2, drops back to 1 here, and the outer loop then follows 'd' to the "id"
				// leaf, where the closing quote and colon end the compare with depth 1, the name
				// length minus one.
				if (depth > current.name.length() - 1)
				{
					depth--;
					continue;
				}
				
				// Only depth equal to the name length minus one means every character matched up
				// to the colon; anything shorter is a partial match and the field is skipped.
				if (depth < current.name.length() - 1)
				{
					ptr = skipToNextField(msg, ptr, end);
					nameInQuotes = false;
				}
				else
				{
					// found it
					// todo: move this into setter
					if (++ptr > end)
						break;
					
					// ptr now sits just after the colon; beginValue and endValue bound the
					// substring handed to the setter, with endValue exclusive.
					int beginValue = ptr;
					int endValue = ptr;

					// todo: what if we see letters before finding the end...
					if (msg.charAt(beginValue) == '"')
					{
						// String values exclude both quotes: parseStringValue returns the closing
						// quote's index, which becomes the exclusive end, and ptr then moves past
						// it.
						beginValue = ptr+1;
						ptr = parseStringValue(msg, ptr, end);
						endValue = ptr;
						++ptr;
					}
					else
					if (msg.charAt(beginValue) == '{')
					{
						// Object values keep their braces, since parseObjectValue returns the
						// index just after the matching '}'.
						ptr = parseObjectValue(msg, ptr, end);
						endValue = ptr;
					}
					else
					{
						ptr = parseIntValue(msg, ptr, end);
						endValue = ptr;
					}
					current.setter.set(object, msg.substring(beginValue, endValue));
				}

				current = kRoot;
				depth = 0;
				continue;
			}
			
			// A node with no name only routes, so depth advances for the letter just consumed and
			// the next letter is looked up in its table.
			if (current.lookupTable != null)
			{
				depth++;
			}
			else
			{
				ptr = skipToNextField(msg, ptr, end);
				nameInQuotes = false;
				current = kRoot;
				depth = 0;
				continue;
			}
			
		}
		// Stopping anywhere but on a '}', including running past the end, is reported as a missing
		// closing bracket.
		if (ptr>end || msg.charAt(ptr) != '}') throw new ArfException("Invalid message format. Message does not end with curly bracket.");
		}
		catch (Exception e)
		{
			throw new ArfException("Invalid message format. Parse exception.", e);
		}
	}





	// todo: make sure there aren't more than one occurrence of the same field
	public void parseMap(Map map, String msg) throws ArfException
	{
		// Reads every "key":value pair into map without any registered fields. Keys and string
		// values are stored as the text between their quotes with escapes left in place, nested
		// objects become whatever ArfMap.parseObject returns for the braced text, and any other
		// value must parse with Long.valueOf, so 1.5 fails. Keys must be quoted, since beginKey
		// assumes ptr sits on an opening quote.
		try
		{
			int ptr = 0, end;
			if (msg.charAt(ptr++) != '{') throw new ArfException("Invalid message format. Message does not start with curly bracket.");
			end = msg.length() - 1;
			
			char c;
			
			for (;;)
			{
				if (ptr>end || msg.charAt(ptr) == '}')
					break;
	
				c = msg.charAt(ptr);
				// Unlike parseFields, reading c does not advance ptr, so the key's opening quote
				// stays under ptr; only a leading comma is stepped over by the post-increment.
				if (c == ',' && ptr<=end) c = msg.charAt(ptr++);
	
				int beginKey = ptr + 1;
				ptr = parseStringValue(msg, ptr, end);
				int endKey = ptr;
				// This and the next increment step over the key's closing quote and the colon,
				// leaving ptr on the value's first character.
				++ptr; // skip quotes
				
				if (++ptr > end)
					break;
				
				int beginValue = ptr;
				int endValue = ptr;
	
				if (msg.charAt(beginValue) == '"')
				{
					beginValue = ptr+1;
					ptr = parseStringValue(msg, ptr, end);
					endValue = ptr;
					map.put(msg.substring(beginKey, endKey), msg.substring(beginValue, endValue));
					++ptr;
					continue;
				}
				
				if (msg.charAt(beginValue) == '{')
				{
					ptr = parseObjectValue(msg, ptr, end);
					endValue = ptr;
					map.put(msg.substring(beginKey, endKey), ArfMap.parseObject(msg.substring(beginValue, endValue)));
					continue;
				}

				ptr = parseIntValue(msg, ptr, end);
				endValue = ptr;
				map.put(msg.substring(beginKey, endKey), Long.valueOf(msg.substring(beginValue, endValue)));
			}
			
			if (ptr>end || msg.charAt(ptr) != '}') throw new ArfException("Invalid message format. Message does not end with curly bracket.");
		}
		catch (Exception e)
		{
			throw new ArfException("Invalid message format. Parse exception.", e);
		}
	}

	
	
	

	
	/**
	 * ptr must point at an opening quote; returns the index of the matching closing quote. A
	 * backslash skips the next character, so \" does not end the string, and reaching the end of
	 * msg first throws.
	 */
	private static int parseStringValue(String msg, int ptr, int end) throws ArfException
	{
		++ptr; // skip quotes
		for (;;ptr++)
		{
			if (ptr > end) 
				throw new ArfException("String with no end.");
			if (msg.charAt(ptr) == '"')
				break;
			if (msg.charAt(ptr) == '\\') // handle escape characters
				ptr++;
		}
		return ptr;
	}


	
	/**
	 * ptr must point at '{'; nested braces are counted so the scan stops at the matching '}'. For
	 * {"x":{}} the inner pair raises the count to 1 and back to 0, the outer '}' ends the scan,
	 * and the index after it is returned.
	 */
	private static int parseObjectValue(String msg, int ptr, int end) throws ArfException
	{
		int objects = 0;
		++ptr; // skip leading {
		for (;;ptr++)
		{
			if (ptr > end) 
				throw new ArfException("Object with no end.");
			if (objects == 0 && msg.charAt(ptr) == '}')
				break;
			if (msg.charAt(ptr) == '{')
				objects++;
			if (msg.charAt(ptr) == '}')
				objects--;
		}
		return ++ptr; // skip trailing }
	}

	
	/**
	 * Accepts the characters of signed decimal and exponent notation without checking their order,
	 * so 1-2 passes here and fails later in Long.valueOf or Integer.valueOf.
	 */
	private static boolean isNumberChar(char c)
	{
		if (c>='0' && c<='9')
			return true;
		if (c=='-' || c=='+')
			return true;
		if (c=='e' || c=='E')
			return true;
		if (c=='.')
			return true;
		return false;
	}
	
	/**
	 * Returns the index of the ',' or '}' that ends the number, or end+1, leaving that terminator
	 * for the caller's loop; any other character, whitespace included, throws.
	 */
	private static int parseIntValue(String msg, int ptr, int end) throws ArfException
	{
		// todo: validate hex & all values also

		for (;;ptr++)
		{
			if (ptr > end || 
				msg.charAt(ptr) == ',' || 
				msg.charAt(ptr) == '}')
				break; // looks like number has ended...
			if (! isNumberChar(msg.charAt(ptr)))
				throw new ArfException("Invalid integer at position "+ptr+".");
		}
		return ptr;
	}

	
	
	/**
	 * Scans from the character after ptr and returns the index just past the first comma or
	 * unmatched '}', or end+1 if neither appears. Before the colon a quote is the name's own
	 * closing quote; after it whole string values are skipped so commas and braces inside them are
	 * ignored.
	 */
	private static int skipToNextField(String msg, int ptr, int end) throws ArfException
	{
		// go past next comma
		int objects = 0;
		boolean pastName = false;
		
		while (++ptr<=end)
		{
			char c = msg.charAt(ptr);
			if (c == ':') pastName = true;
			else if (c == '"')
			{
				if (pastName)
				{
					ptr = parseStringValue(msg, ptr, end);
				}
			}
			else if (c==',')
			{
				ptr++;
				break; // found it
			}
			else if (c=='{')
			{
				objects++;
			}
			else if (c=='}')
			{
				if (objects == 0)
				{
					ptr++;
					break;
				}
				else
					--objects;
			}
		}
		return ptr;
	}

}
