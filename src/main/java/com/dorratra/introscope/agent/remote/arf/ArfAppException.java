/*
 * Exception that carries application error details (class, message, function, file and line) and
 * can be read from and written to the Arf text format. Each field has a value and a set flag. A
 * static parser and writer, filled in the static block, map each field name to a setter or writer
 * callback. parseObject() starts from an empty instance and lets the parser call the static
 * setters for the fields it finds, and writeObject() emits only the fields whose flag is set.
 * toString() returns this serialized text rather than the usual exception description.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.util.exception.AChainingException;

public class ArfAppException extends AChainingException {
	private static final long serialVersionUID = 2177971717756813484L;
	
	public ArfAppException() {
	}
	/**
	 * Records the message both as the exception message and as the msg field, so it is included
	 * when the exception is written.
	 */
	public ArfAppException(String message) {
		super(message);
        this.setMsg(message);
	}
	/**
	 * The exception message joins both parts with a colon, e.g. ("Io", "closed") gives
	 * "Io:closed", while class and msg are kept and written as separate fields.
	 */
	public ArfAppException(String cls, String message) {
		super(cls + ":" + message);
        this.setClass(cls);
        this.setMsg(message);
	}

    /**
     * Shared by all instances. Both are declared above the static block, so they are initialized
     * before the block registers entries in them, as static initializers run in textual order.
     */
    static ArfParser sParser = new ArfParser();
	static ArfWriter sWriter = new ArfWriter();

    private static final String fClassName = "class";
    private String fClass;
    /**
     * Set flags tell an absent field apart from one holding null or 0, so the writer can omit
     * fields that were never assigned.
     */
    private boolean bIsClassSet = false;

    private static final String fMsgName = "msg";
    private String fMsg;
    private boolean bIsMsgSet = false;

    private static final String fFnName = "fn";
    private String fFn;
    private boolean bIsFnSet = false;

    private static final String fFileName = "file";
    private String fFile;
    private boolean bIsFileSet = false;

    private static final String fLineName = "line";
    private int fLine;
    private boolean bIsLineSet = false;

	/**
	 * Parsing fills only the fields present in msg; the others stay unset and are skipped when the
	 * object is written again.
	 */
	static public ArfAppException parseObject( String msg ) throws ArfException {
		ArfAppException e = new ArfAppException();
		sParser.parseFields( e, msg );
		return e;
	}

    /**
     * Serializes through the shared static writer, which runs the entry registered for each field.
     */
    public String writeObject(){
        return sWriter.write( this );
    }

	public String toString(){
		return writeObject();
	}

    /**
     * The static setters take Object so the parser callbacks can call them. Each casts to
     * ArfAppException and sets the value and its flag together; the instance setters reuse them
     * for the same reason.
     */
    public static void setClass( Object o, String s ){
        ((ArfAppException) o).fClass = s;
        ((ArfAppException) o).bIsClassSet = true;
    }
    public void setClass( String s ){
        ArfAppException.setClass( this, s );
    }
    public String getClassName(){
        return fClass;
    }
    public boolean isClassSet(){
        return bIsClassSet;
    }

    public static void setMsg( Object o, String s ){
        ((ArfAppException) o).fMsg = s;
        ((ArfAppException) o).bIsMsgSet = true;
    }
    public void setMsg( String s ){
        ArfAppException.setMsg( this, s );
    }
    public String getMsg(){
        return fMsg;
    }
    public boolean isMsgSet(){
        return bIsMsgSet;
    }

    public static void setFn( Object o, String s ){
        ((ArfAppException) o).fFn = s;
        ((ArfAppException) o).bIsFnSet = true;
    }
    public void setFn( String s ){
        ArfAppException.setFn( this, s );
    }
    public String getFn(){
        return fFn;
    }
    public boolean isFnSet(){
        return bIsFnSet;
    }

    public static void setFile( Object o, String s ){
        ((ArfAppException) o).fFile = s;
        ((ArfAppException) o).bIsFileSet = true;
    }
    public void setFile( String s ){
        ArfAppException.setFile( this, s );
    }
    public String getFile(){
        return fFile;
    }
    public boolean isFileSet(){
        return bIsFileSet;
    }

    static {

        // node type 0: string
        sParser.addParserEntry( fClassName,
            new ArfParser.TypedSetter(
        		0,
                new ArfParser.IStringSetter() {
                    public void set( Object obj, String value ){
                        setClass( obj, value );
                    }
                }
		    )
		);

        // Every writer entry tests its set flag, so a field never assigned is left out of
        // writeObject() output. Adding a field needs a parser entry, a writer entry and the
        // matching static and instance setters.
        sWriter.addWriterEntry( fClassName, new ArfWriter.IWriter() {
            public void write( Object obj, StringBuffer buf ){
                if( ((ArfAppException) obj).bIsClassSet ){
                    ArfWriter.writeStringParam( buf, fClassName, ((ArfAppException) obj).fClass );
                }
            }
		});


        sParser.addParserEntry( fMsgName,
            new ArfParser.TypedSetter(
        		0,
                new ArfParser.IStringSetter() {
                    public void set( Object obj, String value ){
                        setMsg( obj, value );
                    }
                }
		    )
		);

        sWriter.addWriterEntry( fMsgName, new ArfWriter.IWriter() {
            public void write( Object obj, StringBuffer buf ){
                if( ((ArfAppException) obj).bIsMsgSet ){
                    ArfWriter.writeStringParam( buf, fMsgName, ((ArfAppException) obj).fMsg );
                }
            }
		});


        sParser.addParserEntry( fFnName,
            new ArfParser.TypedSetter(
        		0,
                new ArfParser.IStringSetter() {
                    public void set( Object obj, String value ){
                        setFn( obj, value );
                    }
                }
		    )
		);

        sWriter.addWriterEntry( fFnName, new ArfWriter.IWriter() {
            public void write( Object obj, StringBuffer buf ){
                if( ((ArfAppException) obj).bIsFnSet ){
                    ArfWriter.writeStringParam( buf, fFnName, ((ArfAppException) obj).fFn );
                }
            }
		});


        sParser.addParserEntry( fFileName,
            new ArfParser.TypedSetter(
        		0,
                new ArfParser.IStringSetter() {
                    public void set( Object obj, String value ){
                        setFile( obj, value );
                    }
                }
		    )
		);

        sWriter.addWriterEntry( fFileName, new ArfWriter.IWriter() {
            public void write( Object obj, StringBuffer buf ){
                if( ((ArfAppException) obj).bIsFileSet ){
                    ArfWriter.writeStringParam( buf, fFileName, ((ArfAppException) obj).fFile );
                }
            }
		});


        // node type 1: integer
        sParser.addParserEntry( fLineName,
            new ArfParser.TypedSetter(
        		1,
                new ArfParser.IIntSetter() {
                    // Integer node type: the value arrives as an int, unlike the four string
                    // fields above.
                    public void set( Object obj, int value ){
                        setLine( obj, value );
                    }
                }
		    )
		);

        sWriter.addWriterEntry( fLineName, new ArfWriter.IWriter() {
            public void write( Object obj, StringBuffer buf ){
                if( ((ArfAppException) obj).bIsLineSet ){
                    ArfWriter.writeIntParam( buf, fLineName, ((ArfAppException) obj).fLine );
                }
            }
		});


    }

    public void setLine( int i ){
        ArfAppException.setLine( this, i );
    }

    public int getLine(){
        return fLine;
    }

    public boolean isLineSet(){
        return bIsLineSet;
    }

    public static void setLine( Object o, int i ){
        ((ArfAppException) o).fLine = i;
        ((ArfAppException) o).bIsLineSet = true;
    }


}
