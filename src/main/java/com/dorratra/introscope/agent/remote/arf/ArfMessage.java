/*
 * Holds one wire-format message as a set of optional named fields and converts it to and from text
 * through one ArfParser and one ArfWriter shared by the whole class. Each field has a static
 * setter taking Object, an instance setter that calls it, a getter, usually an is-set flag, and a
 * static block that registers the field's wire key with both the parser and the writer.
 * parseMessage builds an empty message and lets the parser call the registered setters for the
 * keys it meets. writeMessage and toString hand the message to the writer, whose registered
 * writers mostly skip fields that were never set. The static blocks depend on sParser and sWriter
 * already existing, which their place at the top of the class secures.
 */
package com.dorratra.introscope.agent.remote.arf;

/**
 * This class represents a wire format message. Users can use
 * constructors and setters and have a message ready to be sent.
 */
public class ArfMessage  {
	//Parser and Writer
	static ArfParser sParser = new ArfParser();
	/**
	 * Both objects are static and shared by every message, so the entries registered below form
	 * one table for the class; they sit above the static blocks because static initializers run in
	 * textual order, and a block placed before them would find null.
	 */
	static ArfWriter sWriter = new ArfWriter();
	
	public static ArfMessage parseMessage( String msg) throws ArfException{		
		// Always builds a plain ArfMessage through the private constructor, never a subclass, so
		// op and every flag start unset whatever op the text carries.
		ArfMessage m = new ArfMessage();
		// Fills the message only through the registered setters; a bad nested value surfaces as
		// ArfException, for example from the object parsers behind exc and prms.
		sParser.parseFields(m, msg);
		return m;
	}
	public String writeMessage() {
		// Formatting is left entirely to the shared writer, which runs the writer entries
		// registered in the static blocks against this message.
		return sWriter.write(this);
	}
	public String toString() {
		// Returns the wire text, so printing or logging a message serialises it again on each
		// call.
		return writeMessage();
	}

	//Base properties
	private ArfMessage() {
		// Used only by parseMessage, leaving op null until the parser reaches an op key.
		super();
	}
	//Allow creation of ArfMessage from decendants.
	public ArfMessage(String op) {
		// The only constructor that fixes op; there is no instance setter for op, though the
		// public static setOp can still change it later.
		fOp = op;
	}
	//Op
	private String fOp;
	private static final String fOpName = "op";
	/**
	 * Takes Object so the anonymous parser setter can pass its target straight through; any
	 * argument that is not an ArfMessage fails with ClassCastException. Unlike the other fields,
	 * op keeps no is-set flag.
	 */
	public static void setOp(Object o, String t) {
		((ArfMessage)o).fOp = t;
	}
	public String getOp() {
		return fOp;
	}
	static {
		// Throughout this class the first TypedSetter argument is paired with the setter kind: 0
		// with IStringSetter, 1 with IIntSetter, 2 with ILongSetter and 3 with IObjectSetter;
		// changing one without the other breaks that pairing.
		sParser.addParserEntry(fOpName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setOp(o, t);}}));
		// This writer has no is-set check, so op is handed to writeStringParam for every message,
		// including one whose op was never given.
		sWriter.addWriterEntry(fOpName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				ArfWriter.writeStringParam(b, fOpName, ((ArfMessage)o).fOp);}});
	}
	//op values
	public static final String kCommandConn = "commandConn";
	public static final String kDataConn = "dataConn";
	public static final String kFunctionCall = "fnC";
	public static final String kFunctionReturn = "fnR";
	public static final String kLogData = "log";
	public static final String kPauseCommand = "pause";
	public static final String kContinueCommand = "continue";
	public static final String kConfigCommand = "config";
	public static final String kSpeakCommand = "speak";
	public static final String kArfReply = "arf";
	public static final String kPassThruMetric = "m";
	public static final String kRequireModule = "require";

	//Cmd
	private String fCmd;
	private static final String fCmdName = "cmd";
	/**
	 * Kept apart from fCmd being null, so a call to setCmd(null) still marks the field as set and
	 * makes the writer emit the cmd key.
	 */
	private boolean bIsCmdSet;
	public static void setCmd(Object o, String t) {
		((ArfMessage)o).fCmd = t;
		((ArfMessage)o).bIsCmdSet = true;
	}
	public void setCmd(String t) {
		// Goes through the static setter so the value and its flag are updated together, on the
		// same path the parser uses.
		setCmd(this,t);
	}
	public String getCmd() {
		return fCmd;
	}
	public boolean isCmdSet() {
		return bIsCmdSet;
	}
	static {
		sParser.addParserEntry(fCmdName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setCmd(o, t);}}));
		sWriter.addWriterEntry(fCmdName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				// Skips the key entirely while bIsCmdSet is false, so a message that never had cmd
				// assigned carries no cmd parameter.
				if (((ArfMessage)o).bIsCmdSet) ArfWriter.writeStringParam(b, fCmdName, ((ArfMessage)o).fCmd);}});
	}
	//Typical Cmds
	public static final String kCmdMap = "map";
	public static final String kCmdFilter = "flt";
	public static final String kCmdReset = "rst";

	//Fn
	private String fFn;
	private static final String fFnName = "fn";
	private boolean bIsFnSet;
	public static void setFn(Object o, String t) {
		((ArfMessage)o).fFn = t;
		((ArfMessage)o).bIsFnSet = true;
	}
	public void setFn(String t) {
		setFn(this,t);
	}
	public String getFn() {
		return fFn;
	}
	public boolean isFnSet() {
		return bIsFnSet;
	}
	static {
		sParser.addParserEntry(fFnName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setFn(o, t);}}));
		sWriter.addWriterEntry(fFnName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsFnSet) ArfWriter.writeStringParam(b, fFnName, ((ArfMessage)o).fFn);}});
	}

	//Fnid
	private int fFnid;
	private static final String fFnidName = "fnid";
	/**
	 * The flag is what tells setFnid(0) apart from never calling setFnid, since both leave fFnid
	 * at its default of 0.
	 */
	private boolean bIsFnidSet = false;
	public static void setFnid(Object o, int t) {
		((ArfMessage)o).fFnid = t;
		((ArfMessage)o).bIsFnidSet = true;

	}
	public void setFnid(int t) {
		setFnid(this,t);
	}
	public int getFnid() {
		return fFnid;
	}
	public boolean isFnidSet() {
		return bIsFnidSet;
	}
	static {
		// fnid is the only field registered with code 1 and an IIntSetter; changing its Java type
		// means changing both the code and the setter interface together.
		sParser.addParserEntry(fFnidName, new ArfParser.TypedSetter(1,
				new ArfParser.IIntSetter() {
			public void set(Object o, int t) {ArfMessage.setFnid(o, t);}}));
		sWriter.addWriterEntry(fFnidName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsFnidSet) ArfWriter.writeIntParam(b, fFnidName, ((ArfMessage)o).fFnid);}});
	}

	//Probe TimeStamp
	private long fTs;
	private static final String fTsName = "ts";
	/**
	 * Needed for the same reason as the fnid flag: an unset long field reads as 0, so only the
	 * flag shows whether a timestamp was supplied.
	 */
	private boolean bIsTsSet = false;
	public static void setTs(Object o, long t) {
		((ArfMessage)o).fTs = t;
		((ArfMessage)o).bIsTsSet = true;
	}
	public void setTs(long t) {
		setTs(this,t);
	}
	public long getTs() {
		return fTs;
	}
	public boolean isTsSet() {
		return bIsTsSet;
	}
	static {
		// Code 2 with ILongSetter is the registration shared by ts, te, seq, cseq and the four
		// numeric metric fields.
		sParser.addParserEntry(fTsName, new ArfParser.TypedSetter(2,
				new ArfParser.ILongSetter() {
			public void set(Object o, long t) {ArfMessage.setTs(o, t);}}));
		sWriter.addWriterEntry(fTsName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsTsSet) ArfWriter.writeLongParam(b, fTsName, ((ArfMessage)o).fTs);}});
	}

	//Probe TimeElapsed
	private long fTe;
	private static final String fTeName = "te";
	private boolean bIsTeSet = false;
	public static void setTe(Object o, long t) {
		((ArfMessage)o).fTe = t;
		((ArfMessage)o).bIsTeSet = true;
	}
	public void setTe(long t) {
		setTe(this,t);
	}
	public long getTe() {
		return fTe;
	}
	public boolean isTeSet() {
		return bIsTeSet;
	}
	static {
		// te follows the same long pattern as ts and is written only after setTe.
		sParser.addParserEntry(fTeName, new ArfParser.TypedSetter(2,
				new ArfParser.ILongSetter() {
			public void set(Object o, long t) {ArfMessage.setTe(o, t);}}));
		sWriter.addWriterEntry(fTeName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsTeSet) ArfWriter.writeLongParam(b, fTeName, ((ArfMessage)o).fTe);}});
	}

	//Probe Pid
	private String fPid;
	private static final String fPidName = "pid";
	private boolean bIsPidSet = false;
	public static void setPid(Object o, String t) {
		((ArfMessage)o).fPid = t;
		((ArfMessage)o).bIsPidSet = true;
	}
	public void setPid(String t) {
		setPid(this,t);
	}
	public String getPid() {
		return fPid;
	}
	public boolean isPidSet() {
		return bIsPidSet;
	}
	static {
		// pid, tid and instid are plain strings, each written only once its own flag is on.
		sParser.addParserEntry(fPidName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setPid(o, t);}}));
		sWriter.addWriterEntry(fPidName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsPidSet) ArfWriter.writeStringParam(b, fPidName, ((ArfMessage)o).fPid);}});
	}

	//Probe Tid
	private String fTid;
	private static final String fTidName = "tid";
	private boolean bIsTidSet = false;
	public static void setTid(Object o, String t) {
		((ArfMessage)o).fTid = t;
		((ArfMessage)o).bIsTidSet = true;
	}
	public void setTid(String t) {
		setTid(this,t);
	}
	public String getTid() {
		return fTid;
	}
	public boolean isTidSet() {
		return bIsTidSet;
	}
	static {
		sParser.addParserEntry(fTidName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setTid(o, t);}}));
		sWriter.addWriterEntry(fTidName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsTidSet) ArfWriter.writeStringParam(b, fTidName, ((ArfMessage)o).fTid);}});
	}

	//Probe InstId
	private String fInstId;
	private static final String fInstIdName = "instid";
	private boolean bIsInstIdSet = false;
	public static void setInstId(Object o, String t) {
		((ArfMessage)o).fInstId = t;
		((ArfMessage)o).bIsInstIdSet = true;
	}
	public void setInstId(String t) {
		setInstId(this,t);
	}
	public String getInstId() {
		return fInstId;
	}
	public boolean isInstIdSet() {
		return bIsInstIdSet;
	}
	static {
		sParser.addParserEntry(fInstIdName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setInstId(o, t);}}));
		sWriter.addWriterEntry(fInstIdName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsInstIdSet) ArfWriter.writeStringParam(b, fInstIdName, ((ArfMessage)o).fInstId);}});
	}

	//Probe Seq
	private long fSeq;
	private static final String fSeqName = "seq";
	private boolean bIsSeqSet = false;
	public static void setSeq(Object o, long t) {
		((ArfMessage)o).fSeq = t;
		((ArfMessage)o).bIsSeqSet = true;
	}
	public void setSeq(long t) {
		setSeq(this,t);
	}
	public long getSeq() {
		return fSeq;
	}
	public boolean isSeqSet() {
		return bIsSeqSet;
	}
	static {
		// seq and cseq are both longs with their own flags, so either may appear without the
		// other.
		sParser.addParserEntry(fSeqName, new ArfParser.TypedSetter(2,
				new ArfParser.ILongSetter() {
			public void set(Object o, long t) {ArfMessage.setSeq(o, t);}}));
		sWriter.addWriterEntry(fSeqName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsSeqSet) ArfWriter.writeLongParam(b, fSeqName, ((ArfMessage)o).fSeq);}});
	}

	//Probe CSeq
	private long fCseq;
	private static final String fCseqName = "cseq";
	private boolean bIsCseqSet = false;
	public static void setCseq(Object o, long t) {
		((ArfMessage)o).fCseq = t;
		((ArfMessage)o).bIsCseqSet = true;
	}
	public void setCseq(long t) {
		setCseq(this,t);
	}
	public long getCseq() {
		return fCseq;
	}
	public boolean isCseqSet() {
		return bIsCseqSet;
	}
	static {
		sParser.addParserEntry(fCseqName, new ArfParser.TypedSetter(2,
				new ArfParser.ILongSetter() {
			public void set(Object o, long t) {ArfMessage.setCseq(o, t);}}));
		sWriter.addWriterEntry(fCseqName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsCseqSet) ArfWriter.writeLongParam(b, fCseqName, ((ArfMessage)o).fCseq);}});
	}

	//Exception  - type: ArfAppExcepton
	private ArfAppException fException;
	private static final String fExceptionName = "exc";
	private boolean bIsExceptionSet;
	/**
	 * The cast runs before either assignment, so passing an object that is not an ArfAppException
	 * throws ClassCastException and leaves both the value and the flag unchanged.
	 */
	public static void setException(Object o, Object t) {
		((ArfMessage)o).fException = (ArfAppException) t;
		((ArfMessage)o).bIsExceptionSet = true;
	}
	public void setException(Object t) {
		setException(this,t);
	}
	public ArfAppException getException() {
		return fException;
	}
	public boolean isExceptionSet() {
		return bIsExceptionSet;
	}
	static {
		sParser.addParserEntry(fExceptionName, new ArfParser.TypedSetter(3,
				new ArfParser.IObjectSetter() {
			// The raw text for exc is parsed into an ArfAppException first, so a parse failure
			// throws ArfException before setException runs and the flag stays off.
			public void set(Object o, String t) throws ArfException {ArfAppException v = ArfAppException.parseObject(t); ArfMessage.setException(o, v);}}));
		sWriter.addWriterEntry(fExceptionName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				// The nested object is serialised by its own writeObject and the resulting text is
				// embedded as an object parameter under exc.
				if (((ArfMessage)o).bIsExceptionSet) ArfWriter.writeObjectParam(b, fExceptionName, ((ArfMessage)o).fException.writeObject());}});
	}

	//Params	Type Object: ArfMap
	private ArfMap fParams;
	private static final String fParamsName = "prms";
	private boolean bIsParamsSet;
	/**
	 * Same contract as setException: the cast to ArfMap happens before the flag is raised.
	 */
	public static void setParams(Object o, Object t) {
		((ArfMessage)o).fParams = (ArfMap) t;
		((ArfMessage)o).bIsParamsSet = true;
	}

	public void setParams(Object t) {
		setParams(this,t);
	}
	public ArfMap getParams() {
		return fParams;
	}
	public boolean isParamsSet() {
		return bIsParamsSet;
	}
	static {
		sParser.addParserEntry(fParamsName, new ArfParser.TypedSetter(3,
				new ArfParser.IObjectSetter() {
			// Mirrors the exc entry: prms text becomes an ArfMap through ArfMap.parseObject before
			// the message is touched.
			public void set(Object o, String t) throws ArfException {ArfMap v = ArfMap.parseObject(t); ArfMessage.setParams(o, v);}}));
		sWriter.addWriterEntry(fParamsName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				// Like exc, the map writes itself through writeObject and only that text is placed
				// in the message.
				if (((ArfMessage)o).bIsParamsSet) ArfWriter.writeObjectParam(b, fParamsName, ((ArfMessage)o).fParams.writeObject());}});
	}


	//Message
	private String fMsg;
	private static final String fMsgName = "msg";
	private boolean bIsMsgSet;
	public static void setMsg(Object o, String t) {
		((ArfMessage)o).fMsg = t;
		((ArfMessage)o).bIsMsgSet = true;
	}
	public void setMsg(String t) {
		setMsg(this,t);
	}
	public String getMsg() {
		return fMsg;
	}
	public boolean isMsgSet() {
		return bIsMsgSet;
	}
	static {
		sParser.addParserEntry(fMsgName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setMsg(o, t);}}));
		sWriter.addWriterEntry(fMsgName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsMsgSet) ArfWriter.writeStringParam(b, fMsgName, ((ArfMessage)o).fMsg);}});
	}


	//Probe Type
	private String fProbe;
	private static final String fProbeName = "probe";
	private boolean bIsProbeSet;
	public static void setProbe(Object o, String t) {
		((ArfMessage)o).fProbe = t;
		((ArfMessage)o).bIsProbeSet = true;
	}
	public void setProbe(String t) {
		setProbe(this,t);
	}
	public String getProbe() {
		return fProbe;
	}
	public boolean isProbeSet() {
		return bIsProbeSet;
	}
	static {
		// probe is a free string on the wire; the kJavaProbe to kNodejsProbe constants below are
		// values callers may use, not checked by the setter.
		sParser.addParserEntry(fProbeName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setProbe(o, t);}}));
		sWriter.addWriterEntry(fProbeName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsProbeSet) ArfWriter.writeStringParam(b, fProbeName, ((ArfMessage)o).fProbe);}});
	}
	//Probe types.
	public static final String kJavaProbe = "java";
	public static final String kPhpProbe = "php";
	public static final String kRubyProbe = "ruby";
	public static final String kDotNetProbe = "dotnet";
	public static final String kNodejsProbe = "nodejs";
	
	//Version
	private String fVersion;
	private static final String fVersionName = "ver";
	private boolean bIsVersionSet;
	public static void setVersion(Object o, String t) {
		((ArfMessage)o).fVersion = t;
		((ArfMessage)o).bIsVersionSet = true;
	}
	public void setVersion(String t) {
		setVersion(this,t);
	}
	public String getVersion() {
		return fVersion;
	}
	public boolean isVersionSet() {
		return bIsVersionSet;
	}
	static {
		// ver and pgm are plain optional strings registered the same way as msg and probe.
		sParser.addParserEntry(fVersionName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setVersion(o, t);}}));
		sWriter.addWriterEntry(fVersionName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsVersionSet) ArfWriter.writeStringParam(b, fVersionName, ((ArfMessage)o).fVersion);}});
	}

	//Program
	private String fProgram;
	private static final String fProgramName = "pgm";
	private boolean bIsProgramSet;
	public static void setProgram(Object o, String t) {
		((ArfMessage)o).fProgram = t;
		((ArfMessage)o).bIsProgramSet = true;
	}
	public void setProgram(String t) {
		setProgram(this,t);
	}
	public String getProgram() {
		return fProgram;
	}
	public boolean isProgramSet() {
		return bIsProgramSet;
	}
	static {
		sParser.addParserEntry(fProgramName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setProgram(o, t);}}));
		sWriter.addWriterEntry(fProgramName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage)o).bIsProgramSet) ArfWriter.writeStringParam(b, fProgramName, ((ArfMessage)o).fProgram);}});
	}

	// Min
	private long min;
	private static final String minName = "mn";
	/**
	 * Reported by isMinSet but not read by the writer, which checks isMetricIdSet instead.
	 */
	private boolean isMinSet;

	/**
	 * Also raises isMetricIdSet, the flag every numeric metric writer checks. Worked through:
	 * setMin(5) on a fresh message leads the writer to emit mn as 5, mx, av and ct as their
	 * default 0, and mid with metricId still null.
	 */
	public static void setMin(Object o, long t) {
		((ArfMessage) o).min = t;
		((ArfMessage) o).isMinSet = true;
		((ArfMessage) o).isMetricIdSet = true;
	}

	public void setMin(long l) {
		setMin(this, l);
	}

	public long getMin() {
		return min;
	}

	public boolean isMinSet() {
		return isMinSet;
	}

	static {
		sParser.addParserEntry(minName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter() {
			public void set(Object o, long t) {
				ArfMessage.setMin(o, t);
			}
		}));
		sWriter.addWriterEntry(minName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				// Gated on the metric id flag rather than isMinSet, so mn is written whenever any
				// of min, max, average, count or the metric id has been set.
				if (((ArfMessage) o).isMetricIdSet()) {
					ArfWriter.writeLongParam(b, minName, ((ArfMessage) o).min);
				}
			}
		});
	}

	// Max
	private long max;
	private static final String maxName = "mx";
	private boolean isMaxSet;

	/**
	 * Like setMin, it sets its own flag and the shared metric id flag together.
	 */
	public static void setMax(Object o, long t) {
		((ArfMessage) o).max = t;
		((ArfMessage) o).isMaxSet = true;
		((ArfMessage) o).isMetricIdSet = true;
	}

	public void setMax(long l) {
		setMax(this, l);
	}

	public long getMax() {
		return max;
	}

	public boolean isMaxSet() {
		return isMaxSet;
	}

	static {
		sParser.addParserEntry(maxName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter() {
			public void set(Object o, long t) {
				ArfMessage.setMax(o, t);
			}
		}));
		sWriter.addWriterEntry(maxName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				// Same gate as mn: isMaxSet plays no part in deciding whether mx is written.
				if (((ArfMessage) o).isMetricIdSet()) {
					ArfWriter.writeLongParam(b, maxName, ((ArfMessage) o).max);
				}
			}
		});
	}

	// Average
	private long average;
	private static final String averageName = "av";
	private boolean isAverageSet;

	/**
	 * Raises the shared metric id flag as well, so av is never written alone.
	 */
	public static void setAverage(Object o, long t) {
		((ArfMessage) o).average = t;
		((ArfMessage) o).isAverageSet = true;
		((ArfMessage) o).isMetricIdSet = true;
	}

	public void setAverage(long l) {
		setAverage(this, l);
	}

	public long getAverage() {
		return average;
	}

	public boolean isAverageSet() {
		return isAverageSet;
	}

	static {
		sParser.addParserEntry(averageName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter() {
			public void set(Object o, long t) {
				ArfMessage.setAverage(o, t);
			}
		}));
		sWriter.addWriterEntry(averageName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				// av is written under the shared metric gate, with 0 when average itself was never
				// assigned.
				if (((ArfMessage) o).isMetricIdSet()) {
					ArfWriter.writeLongParam(b, averageName, ((ArfMessage) o).average);
				}
			}
		});
	}

	// Count
	private long count;
	private static final String countName = "ct";
	private boolean isCountSet;

	/**
	 * Like the other numeric metric setters, it also raises isMetricIdSet.
	 */
	public static void setCount(Object o, long t) {
		((ArfMessage) o).count = t;
		((ArfMessage) o).isCountSet = true;
		((ArfMessage) o).isMetricIdSet = true;
	}

	public void setCount(long l) {
		setCount(this, l);
	}

	public long getCount() {
		return count;
	}

	public boolean isCountSet() {
		return isCountSet;
	}

	static {
		sParser.addParserEntry(countName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter() {
			public void set(Object o, long t) {
				ArfMessage.setCount(o, t);
			}
		}));
		sWriter.addWriterEntry(countName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				// ct follows the same shared gate as mn, mx and av.
				if (((ArfMessage) o).isMetricIdSet()) {
					ArfWriter.writeLongParam(b, countName, ((ArfMessage) o).count);
				}
			}
		});
	}

	// MetricId
	private String metricId;
	private static final String metricIdName = "mid";
	/**
	 * The shared gate for the five metric keys: set by setMetricId and by each of the four numeric
	 * setters, and never cleared anywhere in this class.
	 */
	private boolean isMetricIdSet;

	/**
	 * Setting only the id still leads the writer to emit mn, mx, av and ct, each as 0 when it was
	 * never assigned.
	 */
	public static void setMetricId(Object o, String t) {
		((ArfMessage) o).metricId = t;
		((ArfMessage) o).isMetricIdSet = true;
	}

	public void setMetricId(String t) {
		setMetricId(this, t);
	}

	public String getMetricId() {
		return metricId;
	}

	public boolean isMetricIdSet() {
		return isMetricIdSet;
	}

	static {
		sParser.addParserEntry(metricIdName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter() {
			public void set(Object o, String t) {
				ArfMessage.setMetricId(o, t);
			}
		}));
		sWriter.addWriterEntry(metricIdName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				if (((ArfMessage) o).isMetricIdSet()) {
					// mid is written whenever the gate is on, even when only a numeric setter
					// raised it and metricId is still null.
					ArfWriter.writeStringParam(b, metricIdName, ((ArfMessage) o).metricId);
				}
			}
		});
	}

	//Module
	private String fMod;
	private static final String fModuleName = "mod";
	/**
	 * Separate from fMod being null, as with the other string fields, so setMod(null) still causes
	 * the mod key to be written.
	 */
	private boolean bIsModSet;
	public static void setMod(Object o, String t) {
		((ArfMessage)o).fMod = t;
		((ArfMessage)o).bIsModSet = true;
	}
	public void setMod(String t) {
		setMod(this,t);
	}
	public String getMod() {
		return fMod;
	}
	public boolean isModSet() {
		return bIsModSet;
	}
	static {
		sParser.addParserEntry(fModuleName, new ArfParser.TypedSetter(0,
				new ArfParser.IStringSetter() {
			public void set(Object o, String t) {ArfMessage.setMod(o, t);}}));
		sWriter.addWriterEntry(fModuleName, new ArfWriter.IWriter() {
			public void write(Object o, StringBuffer b) {
				// The last registered field; like the other optional strings, mod appears in the
				// output only after setMod or a parsed mod key has raised bIsModSet.
				if (((ArfMessage)o).bIsModSet) ArfWriter.writeStringParam(b, fModuleName, ((ArfMessage)o).fMod);}});
	}

}
