/*
 * Models one node of a transaction trace tree: a resource name, a start time, a duration, string
 * parameters and an array of called child nodes, with times held in millisecond, microsecond or
 * nanosecond units as chosen by a granularity field. The factory methods construct a node and then
 * set the granularity, which is also mirrored into the parameters under the creation-type key so
 * that it survives serialization. Accessors convert stored times into the requested unit, and
 * fixTimingData clamps a child's interval into its parent's. Serialization, hashing, equality and
 * correlation-key gathering walk the whole subtree with an explicit LinkedList stack rather than
 * recursion, and the read path rebuilds children in the same depth-first preorder that the write
 * path emits.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stored times are raw numbers in the unit named by fDataCreationGranularity; every getter and
 * timing fix converts through that field, so it must match the unit the caller used when passing
 * times in.
 */
public class TransactionComponentData implements Externalizable, IEventDataNode {

	private static final long serialVersionUID = 6882718901468459490L;
	
	
	/**
	 * Shared zero-length children array used by leaves and by realizeSelf when the count is zero;
	 * it has no slots, so it can never be written into.
	 */
	public static final TransactionComponentData[] kNoCalledComponents = new TransactionComponentData[0];
	/**
	 * Default parameter map passed by several constructors; those constructors copy it into a new
	 * HashMap before adding keys, so the shared instance itself is not filled there.
	 */
	public static final HashMap kNoParameters = new HashMap(1);

	private String fResource;
	private long fStartTime;
	private String fTimeZone;
	private long fDuration;	
	private Map fParameters;
	/**
	 * Cached tree hash, with zero meaning not yet computed; transient, so a deserialized node
	 * starts uncached.
	 */
	private transient int fHashCode;
	
	private TransactionComponentData[] fCalledComponents; 
	
	/**
	 * Transient, so deserialized nodes keep the value 1 set by the no-arg constructor; a
	 * constructor given magnitude <= 0 derives it from the first child.
	 */
	private transient int fMagnitude;
	
	/**
	 * These codes are stored in the parameter map as the decimal strings "0", "1" and "2" under
	 * kDataCreationKey, and realizeSelf parses them back.
	 */
	public static final int kMillisecData = 0;
	public static final int kMicrosecData = 1;
	public static final int kNanosecData = 2;
	
	public static final String kDataCreationKey = "DataCreationType";
	public static final String kTimingAnomalyKey = "TimingAnomaly";
	public static final String kTimingAnomalyDnf = "Did not finish";
	
	/**
	 * Field initializers run before any constructor body, so while a constructor runs this is
	 * always kMillisecData and the constructors write "0" into the parameters.
	 */
	private int fDataCreationGranularity = kMillisecData;
	
	public transient List tempChildren;
	
	/**
	 * Used by read and readInternal as a blank shell; resource, parameters and children stay null
	 * until realizeSelf fills them.
	 */
	public TransactionComponentData() {
		fMagnitude = 1;
	}
	
	// static helpers for constructor dispatch
	
	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration)
	{
		// The constructor first records the millisecond default, then setDataCreationType
		// overwrites both the field and the parameter; the passed times are not rescaled, so the
		// caller must already supply them in microseconds.
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);
		res.setDataCreationType(kMicrosecData);
		return res;
	}

	public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);
		res.setDataCreationType(kMillisecData);
		return res;
	}
	
	public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);
		res.setDataCreationType(kNanosecData);
		return res;
	}
	
	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration, Map parameters)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
		res.setDataCreationType(kMicrosecData);
		return res;
	}

	public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration, Map parameters) 
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
		res.setDataCreationType(kMillisecData);
		return res;
	}
	
	public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration, Map parameters)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
		res.setDataCreationType(kNanosecData);
		return res;
	}
	
	/**
	 * HashMap overloads route to the Map constructors; the map is copied, so later changes to the
	 * caller's map do not reach this node.
	 */
	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration, HashMap parameters)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
		res.setDataCreationType(kMicrosecData);
		return res;
	}

	public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration, HashMap parameters) 
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
		res.setDataCreationType(kMillisecData);
		return res;
	}
	
	public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration, HashMap parameters)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);
		res.setDataCreationType(kNanosecData);
		return res;
	}

	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration, 
			TransactionComponentData[] calledComponents)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents);
		res.setDataCreationType(kMicrosecData);
		return res;
	}

	public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration, 
			TransactionComponentData[] calledComponents) 
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents);
		res.setDataCreationType(kMillisecData);
		return res;
	}
	
	public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration, 
			TransactionComponentData[] calledComponents)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents);
		res.setDataCreationType(kNanosecData);
		return res;
	}

	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration, 
			Map parameters, TransactionComponentData[] calledComponents)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters, calledComponents);
		res.setDataCreationType(kMicrosecData);
		return res;
	}

	public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration, 
			Map parameters, TransactionComponentData[] calledComponents) 
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters, calledComponents);
		res.setDataCreationType(kMillisecData);
		return res;
	}
	
	/**
	 * Only this overload family carries a time zone; the others leave fTimeZone null.
	 */
	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, String timeZone, long duration,
			Map parameters, TransactionComponentData[] calledComponents)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, timeZone, duration, parameters, calledComponents);
		res.setDataCreationType(kMicrosecData);
		return res;
	}

	public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, String timeZone, long duration,
			Map parameters, TransactionComponentData[] calledComponents)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, timeZone, duration, parameters, calledComponents);
		res.setDataCreationType(kMillisecData);
		return res;
	}
	
	public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration, 
			Map parameters, TransactionComponentData[] calledComponents)
	{
		TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters, calledComponents);
		res.setDataCreationType(kNanosecData);
		return res;
	}
	
	/**
	 * A positive magnitude is kept as given; zero or negative makes the full constructor derive it
	 * from the first called component.
	 */
	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, int magnitude, long startTime, long duration, 
			Map parameters, TransactionComponentData[] calledComponents) 
	{
		TransactionComponentData res = new TransactionComponentData(resource, magnitude, startTime, duration, parameters, calledComponents);
		res.setDataCreationType(kMicrosecData);
		return res;
	}

	public static TransactionComponentData createMilliSecTransactionComponentData(String resource, int magnitude, long startTime, long duration, 
			Map parameters, TransactionComponentData[] calledComponents) 
	{
		TransactionComponentData res = new TransactionComponentData(resource, magnitude, startTime, duration, parameters, calledComponents);
		res.setDataCreationType(kMillisecData);
		return res;
	}
	
	public static TransactionComponentData createNanoSecTransactionComponentData(String resource, int magnitude, long startTime, long duration, 
			Map parameters, TransactionComponentData[] calledComponents)
	{
		TransactionComponentData res = new TransactionComponentData(resource, magnitude, startTime, duration, parameters, calledComponents);
		res.setDataCreationType(kNanosecData);
		return res;
	}
	
	//----------------
	// constructor for bundled transaction data
	//----------------
	
	public TransactionComponentData(String resource, HashMap params, BoundaryOnlyTransactionData[] bundledTransactions)
	{
		// Null resources become the empty string so hashCode, equals, getDescription and writeUTF
		// can dereference fResource.
		if (resource == null) {
			fResource = "";
		}
		else {
			fResource = resource;
		}
		// new HashMap(params) throws NullPointerException for a null map, so params must be
		// non-null here.
		fParameters = new HashMap(params);
		
		// add data creation type parameter
		String dataCreationType = new Integer(getDataCreationType()).toString();
		// Writes "0" because granularity is still the millisecond default at this point.
		fParameters.put(kDataCreationKey, dataCreationType);
		
		// The bundled array is stored as the child array without copying; start time, duration and
		// magnitude keep their default zero in this constructor.
		fCalledComponents = bundledTransactions;
		fParameters = (fParameters == null) ? kNoParameters : fParameters;
	}
	
	//----------------
	// creation environment for real transaction trace data
	//----------------
	
	public TransactionComponentData(String resource, long startTime, long duration) {
		// Falls back to the shared empty parameters and children.
		this(resource, startTime, duration, kNoParameters, kNoCalledComponents);
	}
	
	public TransactionComponentData(String resource, long startTime, long duration, Map parameters) {
		this(resource, startTime, duration, parameters, kNoCalledComponents);
	}

	public TransactionComponentData(String resource, long startTime, long duration, HashMap parameters) {
		this(resource, startTime, duration, parameters, kNoCalledComponents);
	}

	public TransactionComponentData(String resource, long startTime, long duration,
			TransactionComponentData[] calledComponents) 
	{
		this(resource, startTime, duration, kNoParameters, calledComponents);
	}
	
	public TransactionComponentData(String resource, long startTime, long duration,
			Map parameters, TransactionComponentData[] calledComponents) 
	{
		// Passes a fixed positive magnitude of 5000, so the derivation from children is skipped
		// and getMagnitude returns 5000.
		this(resource, 5000, startTime, duration, parameters, calledComponents);
	}
	
	public TransactionComponentData(String resource, long startTime, String timeZone, long duration,
			Map parameters, TransactionComponentData[] calledComponents) 
	{
		// Same fixed magnitude of 5000 as the overload above, plus the time zone.
		this(resource, 5000, startTime, timeZone, duration, parameters, calledComponents);
	}
	
	/**
	 * Full constructor: normalizes the resource, copies the parameters, maps negative durations,
	 * then sets children and magnitude in that order.
	 */
	public TransactionComponentData(String resource, int magnitude, long startTime, String timeZone, long duration,
			Map parameters, TransactionComponentData[] calledComponents) 
	{
		if (resource == null) {
			fResource = "";
		}
		else {
			fResource = resource;
		}
		
		fStartTime = startTime;
		fTimeZone = timeZone;
		
		// Copies the caller's map so adding the creation-type and anomaly keys never alters it; a
		// null map throws NullPointerException.
		fParameters = new HashMap(parameters);
		
		// add data creation type parameter
		String dataCreationType = new Integer(getDataCreationType()).toString();
		fParameters.put(kDataCreationKey, dataCreationType);
		
		// add time anomaly flag parameter
		if (duration < 0)
		{
			// Small negative durations from -1 to -999 are stored as 0; from -1000 down the node
			// gets Integer.MAX_VALUE and a TimingAnomaly entry of "Did not finish". For example
			// -500 gives 0, while -2000 gives 2147483647 plus the flag; the threshold applies to
			// the raw value in whatever unit the caller used.
			if (duration > -1000) {
				fDuration = 0;
			}
			else {
				fDuration = Integer.MAX_VALUE;
				fParameters.put(kTimingAnomalyKey, kTimingAnomalyDnf);
			}
		}
		else 
			fDuration = duration;
		
		// The caller's array is kept by reference, so changes to it show up in this node.
		fCalledComponents = calledComponents;

		// Must run before the magnitude step reads fCalledComponents.length, which would fail on a
		// null array.
		ensureNonNullValues();
		
		// Example: with magnitude 0 and a first child of magnitude 3, this node gets 4; with no
		// children or a null first child it gets 1.
		if (magnitude <= 0)
		{
			if (fCalledComponents.length > 0 && fCalledComponents[0] != null) {
				fMagnitude = fCalledComponents[0].getMagnitude() + 1;
			}
			else {
				fMagnitude = 1;
			}
		}
		else {
			fMagnitude = magnitude;
		}
	}
	
	/**
	 * Same steps as the time-zone constructor, but fTimeZone stays null.
	 */
	public TransactionComponentData(String resource, int magnitude, long startTime, long duration, Map parameters,
			TransactionComponentData[] calledComponents) 
	{
		if (resource == null) {
			fResource = "";
		}
		else {
			fResource = resource;
		}
		fStartTime = startTime;
		
		fParameters = new HashMap(parameters);
		
		// add data creation type parameter
		String dataCreationType = new Integer(getDataCreationType()).toString();
		fParameters.put(kDataCreationKey, dataCreationType);

		// add time anomaly flag parameter
		if (duration < 0)
		{
			if (duration > -1000) {
				fDuration = 0;
			}
			else {
				fDuration = Integer.MAX_VALUE;
				fParameters.put(kTimingAnomalyKey, kTimingAnomalyDnf);
			}
		}
		else 
			fDuration = duration;
		
		fCalledComponents = calledComponents;

		ensureNonNullValues();
		
		if (magnitude <= 0)
		{
			if (fCalledComponents.length > 0 && fCalledComponents[0] != null) {
				fMagnitude = fCalledComponents[0].getMagnitude() + 1;
			}
			else {
				fMagnitude = 1;
			}
		}
		else {
			fMagnitude = magnitude;
		}
	}
	
	/**
	 * Keeps the field and the parameter entry in sync so the granularity survives
	 * writeSelf/realizeSelf; stored times are not rescaled, and fParameters must already be
	 * non-null.
	 */
	private void setDataCreationType(int type)
	{
		fDataCreationGranularity = type;
		
		// add data creation type parameter
		String dataCreationType = new Integer(type).toString();
		fParameters.put(kDataCreationKey, dataCreationType);
	}
	
	public int getDataCreationType()
	{
		return fDataCreationGranularity;
	}
	
	/**
	 * Not serialized; nodes read from a stream report 1.
	 */
	public int getMagnitude()
	{
		return fMagnitude;
	}
	
	// replaces null parameters and called components by shared empty instances
	
	private void ensureNonNullValues()
	{
		fParameters = (fParameters == null) ? kNoParameters : fParameters;
		fCalledComponents = (fCalledComponents == null) ? kNoCalledComponents : fCalledComponents;
	}
	
	/**
	 * Returns the live map, so changes through it alter this node's equals and hash inputs.
	 */
	public Map getParameters(){	return fParameters;	}
	
	public String getResource()	{return fResource;}
	
	/**
	 * Unlike the constructors, this setter does not replace null with the empty string.
	 */
	public void setResource(String resource){fResource = resource;}
	
	/**
	 * Always milliseconds, whatever the stored granularity.
	 */
	public long getStartTime() {return getStartTimeInMillisecs();}
	
	public String getTimeZone() {return fTimeZone;}
	
	public long getDuration() {return getDurationInMillisecs();}
	
	/**
	 * Integer division truncates: nanosecond 1,500,000,000 gives 1500 ms and microsecond 2,999
	 * gives 2 ms; the cast of Math.pow(10, 6) is exactly 1,000,000.
	 */
	public long getStartTimeInMillisecs() {
		if(fDataCreationGranularity == kMillisecData){
			return fStartTime;
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return (fStartTime / 1000);
		}
		else if(fDataCreationGranularity == kNanosecData){
			return fStartTime / (long) Math.pow(10, 6);

			
		}
		else {
			// unknown granularity
			return fStartTime;
		}
	}

	/**
	 * Millisecond data is scaled up by 1000 and nanosecond data truncated down, so 1,999 ns gives
	 * 1 µs.
	 */
	public long getStartTimeInMicrosecs() {
		if(fDataCreationGranularity == kMillisecData){
			return fStartTime * 1000;
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return fStartTime;
		}
		else if(fDataCreationGranularity == kNanosecData){
			return (long) (fStartTime / 1000);
			
		}
		else {
			// unknown granularity
			return fStartTime;
		}	
	}

	/**
	 * Coarser units are scaled up, so no precision is lost, but no finer detail appears either.
	 */
	public long getStartTimeInNanosecs() {
		if(fDataCreationGranularity == kMillisecData){
			return fStartTime * (long) Math.pow(10, 6);
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return fStartTime * 1000;
		}
		else if(fDataCreationGranularity == kNanosecData){
			return fStartTime;
		}
		else {
			// unknown granularity
			return fStartTime;
		}
	}
	
	/**
	 * Same conversion as the start time; a "Did not finish" duration of 2147483647 in nanosecond
	 * data reads as 2147 ms here.
	 */
	public long getDurationInMillisecs() {
		if(fDataCreationGranularity == kMillisecData){
			return fDuration;
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return fDuration / 1000;
		}
		else if(fDataCreationGranularity == kNanosecData){
			return fDuration / (long) Math.pow(10, 6);
		}
		else {
			// unknown granularity
			return fDuration;
		}
	}

	public long getDurationInMicrosecs() {
		if(fDataCreationGranularity == kMillisecData){
			return fDuration * 1000;
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return fDuration;
		}
		else if(fDataCreationGranularity == kNanosecData){
			return (long) (fDuration / 1000);
		}
		else {
			// unknown granularity
			return fDuration;
		}	
	}

	public long getDurationInNanosecs() {
		if(fDataCreationGranularity == kMillisecData){
			return fDuration * (long) Math.pow(10, 6);
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return fDuration * 1000;
		}
		else if(fDataCreationGranularity == kNanosecData){
			return fDuration;
		}
		else {
			// unknown granularity
			return fDuration;
		}
	}
	
	/**
	 * Converts the net duration, computed in the stored unit, into milliseconds by truncating
	 * division.
	 */
	public long getNetDurationInMillisecs() {
		long netDuration = getNetDurationInternal();
		if(fDataCreationGranularity == kMillisecData){
			return netDuration;
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return netDuration / 1000;
		}
		else if(fDataCreationGranularity == kNanosecData){
			return netDuration / (long) Math.pow(10, 6);
		}
		else {
			// unknown granularity
			return netDuration;
		}
	}
	
	/**
	 * Same scheme as getDurationInMicrosecs applied to the net duration.
	 */
	public long getNetDurationInMicrosecs() {
		long netDuration = getNetDurationInternal();
		if(fDataCreationGranularity == kMillisecData){
			return netDuration * 1000;
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return netDuration;
		}
		else if(fDataCreationGranularity == kNanosecData){
			return netDuration / 1000;
		}
		else {
			// unknown granularity
			return netDuration;
		}
	}

	/**
	 * Same scheme as getDurationInNanosecs applied to the net duration.
	 */
	public long getNetDurationInNanosecs() {
		long netDuration = getNetDurationInternal();
		if(fDataCreationGranularity == kMillisecData){
			return netDuration * (long) Math.pow(10, 6);
		}
		else if(fDataCreationGranularity == kMicrosecData){
			return netDuration * 1000;
		}
		else if(fDataCreationGranularity == kNanosecData){
			return netDuration;
		}
		else {
			// unknown granularity
			return netDuration;
		}
	}
	
	/**
	 * adapt timing data from component to the timing data from its parent
	 * @param parent component this component belongs to
	 */
	public void fixTimingData(TransactionComponentData parent) {
		// Each helper writes fStartTime and fDuration directly, so the unit used must be this
		// node's own; an unknown granularity leaves the timing untouched.
		if(fDataCreationGranularity == kMillisecData){
			fixTimingDataInMillisecs(parent);
		}
		else if(fDataCreationGranularity == kMicrosecData){
			fixTimingDataInMicrosecs(parent);
		}
		else if(fDataCreationGranularity == kNanosecData){
			fixTimingDataInNanosecs(parent);				
		}
	}

	/**
	 * The start is clamped into [parent start, parent end], then the end is cut back to the parent
	 * end. Example: parent start 100 and duration 50 ends at 150; a child at 90 lasting 80 moves
	 * to 100, its end of 180 exceeds 150, and its duration becomes 50. The parent's values are
	 * converted into milliseconds, whatever its granularity.
	 */
	private void fixTimingDataInMillisecs(TransactionComponentData parent) {
		
		// fix start time if necessary
		if(getStartTimeInMillisecs() < parent.getStartTimeInMillisecs()) {
			fStartTime = parent.getStartTimeInMillisecs();
		}
		else if(getStartTimeInMillisecs() > parent.getStartTimeInMillisecs() + parent.getDurationInMillisecs()) {
			fStartTime = parent.getStartTimeInMillisecs() + parent.getDurationInMillisecs();
		}

		// fix duration if necessary
		if(getStartTimeInMillisecs() + getDurationInMillisecs() > 
			parent.getStartTimeInMillisecs() + parent.getDurationInMillisecs()) 
		{
			fDuration = parent.getStartTimeInMillisecs() + parent.getDurationInMillisecs() - getStartTimeInMillisecs();
		}
		
		// ensure to have duration of >= 0
		if(fDuration < 0) {
			fDuration = 0;
		}
	}

	/**
	 * Same clamping as the millisecond version, computed in microseconds, which is this node's
	 * stored unit on this path.
	 */
	private void fixTimingDataInMicrosecs(TransactionComponentData parent) {
		
		// fix start time if necessary
		if(getStartTimeInMicrosecs() < parent.getStartTimeInMicrosecs()) {
			fStartTime = parent.getStartTimeInMicrosecs();
		}
		else if(getStartTimeInMicrosecs() > parent.getStartTimeInMicrosecs() + parent.getDurationInMicrosecs()) {
			fStartTime = parent.getStartTimeInMicrosecs() + parent.getDurationInMicrosecs();
		}

		// fix duration if necessary
		if(getStartTimeInMicrosecs() + getDurationInMicrosecs() > 
			parent.getStartTimeInMicrosecs() + parent.getDurationInMicrosecs()) 
		{
			fDuration = parent.getStartTimeInMicrosecs() + parent.getDurationInMicrosecs() - getStartTimeInMicrosecs();
		}
		
		// ensure to have duration of >= 0
		if(fDuration < 0) {
			fDuration = 0;
		}
	}
	
	/**
	 * Same clamping computed in nanoseconds, which is this node's stored unit on this path.
	 */
	private void fixTimingDataInNanosecs(TransactionComponentData parent) {

		// fix start time if necessary
		if(getStartTimeInNanosecs() < parent.getStartTimeInNanosecs()) {
			fStartTime = parent.getStartTimeInNanosecs();
		}
		else if(getStartTimeInNanosecs() > parent.getStartTimeInNanosecs() + parent.getDurationInNanosecs()) {
			fStartTime = parent.getStartTimeInNanosecs() + parent.getDurationInNanosecs();
		}
		
		// fix duration if necessary
		if(getStartTimeInNanosecs() + getDurationInNanosecs() > 
			parent.getStartTimeInNanosecs() + parent.getDurationInNanosecs()) 
		{
			fDuration = parent.getStartTimeInNanosecs() + parent.getDurationInNanosecs() - getStartTimeInNanosecs();
		}
		
		// ensure to have duration of >= 0
		if(fDuration < 0) {
			fDuration = 0;
		}
	}

	
	// Parameter access
	
	public Set getParameterNames(){ return Collections.unmodifiableSet(fParameters.keySet());}
	
	/**
	 * The cast throws ClassCastException if a non-String value was stored through setParameters or
	 * getParameters.
	 */
	public String getParameterValue(String name) {return (String)fParameters.get(name);}

	public void setParameterValue(String name, String value) 
	{
		fParameters.put(name, value);
	}

	/**
	 * Adopts the caller's map without copying and then writes the creation-type key into it, so
	 * the caller's map is modified; a null map throws NullPointerException at the put.
	 */
	public void setParameters(Map param) 
	{
		fParameters = param;
		
		// add data creation type parameter
		String dataCreationType = new Integer(getDataCreationType()).toString();
		fParameters.put(kDataCreationKey, dataCreationType);
	}

	// subnode access
	
	public void setSubNodes(TransactionComponentData[] calledData) 
	{
		// Stored as given; a null array is not replaced by the shared empty one, and the count and
		// index accessors then throw NullPointerException.
		fCalledComponents = calledData;		
	}
	
	public TransactionComponentData[] getSubNodes() 
	{
		return fCalledComponents;
	}
	
	public int getCalledComponentCount(){
		return fCalledComponents.length;
	}

	/**
	 * An out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public TransactionComponentData getCalledComponent(int index){
		return fCalledComponents[index];
	}

	// IEventDataNode implementation
	
	public int getSubNodeCount() 
	{
		// Same count as getCalledComponentCount, exposed through IEventDataNode.
		return fCalledComponents.length; 
	}

	public IEventDataNode getSubNode(int index) 
	{
		return fCalledComponents[index];
	}

	public void replaceSubNode(int index, IEventDataNode node) 
	{
		// Non-TransactionComponentData nodes throw ClassCastException; writes go straight into the
		// child array, which may be shared with a caller.
		fCalledComponents[index] = (TransactionComponentData)node;
	}

	// helper methods

	/** 
	 *  Returns the time spent in this component itself, minus all its children
	 */
	public long getNetDuration() {
		// Milliseconds, computed by getNetDurationInMillisecs.
		return getNetDurationInMillisecs();
	}

	/**
	 * Child durations are converted into this node's unit before subtracting, so mixed
	 * granularities combine correctly. Example: a microsecond parent of 5000 with a millisecond
	 * child of 2 (2000 µs) and a microsecond child of 1000 yields 2000. The result can be negative
	 * when the children sum to more than the parent, and an unknown granularity subtracts nothing.
	 */
	private long getNetDurationInternal() {
		long calledComponentDuration = 0;
		if (fCalledComponents != null  && fCalledComponents.length > 0)
		{
			for (int i = 0; i < fCalledComponents.length; i++) 
			{
				if (getDataCreationType() == TransactionComponentData.kMillisecData) {
					calledComponentDuration += fCalledComponents[i].getDurationInMillisecs();
				}
				else if (getDataCreationType() == TransactionComponentData.kMicrosecData) {
					calledComponentDuration += fCalledComponents[i].getDurationInMicrosecs();
				}
				else if (getDataCreationType() == TransactionComponentData.kNanosecData) {
					calledComponentDuration += fCalledComponents[i].getDurationInNanosecs();
				}
			}
		}
		long netDuration = fDuration - calledComponentDuration;
		
		return netDuration;
	}

	/**
	 * Extract a meaningful description (e.g. URL) from the resource and the transaction properties.
	 */
	public String getDescription() {
		// A blank or missing URL parameter falls back to the resource name.
		String label = getParameterValue("URL");
		if (label == null || label.trim().equals("")) {
			label = getResource(); 
		}
		// For "Apps|Shop|URLs|/cart", "URLs" starts at 10, so the cut begins at 10 + 4 + 1 = 15
		// and yields "/cart". When "URLs" is absent, indexOf gives -1 and the cut starts at index
		// 4, just after "Apps"; when the name ends right after "URLs", substring throws and the
		// label is kept unchanged.
		if (label.startsWith("Apps")) {
			int urlSegmentStart = label.indexOf("URLs");
			try {
				label = label.substring(urlSegmentStart + "URLs".length() + 1);
			}
			catch (IndexOutOfBoundsException e) {
			}
		}
		return label;
	}

	// self serialization support 
	public void write(DataOutput out) throws IOException 
	{
		// Same byte format as writeExternal, for plain DataOutput streams.
		writeInternal(out);
	}

	public static TransactionComponentData read(DataInput in) throws IOException 
	{
		// Time zone and magnitude are not in the stream, so the result has a null time zone and
		// magnitude 1.
		TransactionComponentData data = new TransactionComponentData();
		data.readInternal(in);
		return data;
	}

	// default externalizable interface support
	public void writeExternal(ObjectOutput out) throws IOException
	{
		writeInternal(out);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Fills this instance in place, including all child nodes read from the stream.
		readInternal(in);
	}

	/**
	 * Adds the correlation keys of this transaction component as well as its children.
	 * 
	 * The keys take the format parameterName:value for every parameter whose name starts with "Cor".
	 * 
	 * @param keys target set to fill with keys
	 */
	void addCorrelationKeys(Set keys){
		// use mini stack to avoid recursion
		LinkedList stack = new LinkedList();
		// Every node of the subtree is visited once; visiting order does not matter because the
		// results go into a set, and a null child throws NullPointerException.
		stack.addLast(this);
		int calledTraceCount, i;
		TransactionComponentData data, calledComponentData;
		while (!stack.isEmpty()) {
			data = (TransactionComponentData) stack.removeLast();
			
			data.addCorrelationKeys2(keys);
			
			calledTraceCount = data.getSubNodeCount();
			for (i = 0; i < calledTraceCount; i++) {
				calledComponentData = data.getCalledComponent(i);
				stack.addLast(calledComponentData);
			}
		}
	}
	
	/**
	 * Keys equal across several nodes collapse into one set entry; each parameter key is turned
	 * into text with toString, so keys must be non-null.
	 */
	private void addCorrelationKeys2(Set keys){
		Iterator parms = fParameters.keySet().iterator();
		while(parms.hasNext()){
			String parmName = parms.next().toString();
			if(parmName.startsWith("Cor")){
				StringBuffer keyValuePair = new StringBuffer();
				keyValuePair.append(parmName);
				keyValuePair.append(':');
				String value = StringUtils.stripQuerySpecialChars(getParameterValue(parmName));
				keyValuePair.append(value);
				
				keys.add(keyValuePair.toString());
			}
		}
		
	}

	// Serialization write support
	
	/**
	 * Writes self to data output, using mini stack for the recursion
	 * @param out
	 */
	public void writeInternal(DataOutput out) throws IOException 
	{
		// use mini stack to avoid recursion
		LinkedList nodeStack = new LinkedList();
		// Children are pushed last-to-first so the first child is popped next, giving depth-first
		// preorder: for root A with children B and C, where B has child D, the stream holds A, B,
		// D, C. readInternal depends on exactly this order.
		nodeStack.addLast(this);
		do {
			TransactionComponentData current = (TransactionComponentData)nodeStack.removeLast();
			TransactionComponentData[] children = writeSelf(current, out);
			
			// touch the stack to push sub nodes
			// push them in reverse order to have the first pop the last!
			for (int i = children.length - 1; i >= 0; i--) {
				nodeStack.addLast(children[i]);
			}
		} while (! nodeStack.isEmpty());
	}
	
	/**
	 * Content type for explicit stack
	 */
	protected static class TTCalledComponentData {
		/**
		 * The child array that realizeSelf allocated for one node, to be filled slot by slot.
		 */
		public TransactionComponentData[] fCalledComponents;
		/**
		 * Index of the next empty slot; once it reaches the array length the cursor is dropped.
		 */
		public int fNextIndex; // indicator which sub node to be read;
	}
	
	/**
	 * Reads self from data input, using mini stack for the recursion
	 * @param in
	 */
	private void readInternal(DataInput in) throws IOException
	{
		// use mini stack to avoid recursion
		LinkedList nodeStack = new LinkedList();
		// A popped node is read by realizeSelf and replaced on the stack by a cursor over its
		// children; a popped cursor creates one blank child, puts itself back and then the child,
		// so the child's whole subtree is read before the next sibling. This reproduces the
		// writer's preorder A, B, D, C.
		nodeStack.addLast(this);
		
		do {
			Object o = nodeStack.removeLast();
			
			TransactionComponentData current;
			TTCalledComponentData children;
			if (o instanceof TTCalledComponentData) { // on second run instance
				children = (TTCalledComponentData) o;
				// Post-increment: idx is the slot to fill now, and the cursor already points past
				// it when pushed back.
				int idx = children.fNextIndex++;
				TransactionComponentData[] calledComponents = children.fCalledComponents;
				if (idx < calledComponents.length) {
					// read and instantiate next child
					TransactionComponentData newChild = new TransactionComponentData();
					// The child is linked into its parent's array before its own fields are read.
					calledComponents[idx] = newChild;
					
					nodeStack.addLast(children); // put back calling sequence "requester"
					nodeStack.addLast(newChild); // put back calling sequence "requestee"
				}
			}
			else if (o instanceof TransactionComponentData) { // on first run instance
				current = (TransactionComponentData) o;
				
				children = new TTCalledComponentData();
				children.fCalledComponents = realizeSelf(current, in);

				nodeStack.addLast(children); // put back calling sequence "requester"
			}
		} while (!nodeStack.isEmpty());
	}
	
	/**
	 * Helper writing self - returns list of sub nodes
	 * @param out
	 * @return sub nodes of the written component
	 */
	private TransactionComponentData[] writeSelf(TransactionComponentData data, DataOutput out) throws IOException {
		// Record layout: UTF resource, long start, long duration, int parameter count, UTF key and
		// value pairs, int child count. Granularity travels only as a parameter, keys are cast to
		// String and not clamped, and a null child entry throws NullPointerException when popped
		// in writeInternal.
		out.writeUTF(data.fResource);
		out.writeLong(data.fStartTime);
		
		out.writeLong(data.fDuration);
		
		out.writeInt(data.fParameters.size());
		Iterator it = data.fParameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			out.writeUTF((String)pair.getKey());
            // A null value is written as the empty string, so it reads back as "" rather than
            // null.
            if (pair.getValue() != null) {
            	// writeUTF rejects encodings over 65535 bytes, and each char takes at most 3 bytes
            	// in modified UTF-8, so 16000 chars are at most 48000 bytes.
            	out.writeUTF(clampString4WriteUTF((String) pair.getValue()));	
            } else {
                out.writeUTF("");
            }
		}
		
		out.writeInt(data.fCalledComponents.length);
		return data.fCalledComponents;
	}

    /**
     * Protected, static and mutable; any value up to 21845 still fits, since 21845 × 3 = 65535
     * bytes.
     */
    protected static int kUTFStringMaxSize = 16000;
    
    /**
     * Cuts off strings longer than kUTFStringMaxSize chars to that length
     * so they can be written via DataOutput.writeUTF.
     * 
     * @param str string to be written
     * @return string which can be serialized via DataOutput.writeUTF
     */
    protected static String clampString4WriteUTF(String str) {
        // Counts chars, not encoded bytes; the 3-byte worst case is what keeps the cut strings
        // within the writeUTF limit.
        if(str.length() > kUTFStringMaxSize){
            return str.substring(0, kUTFStringMaxSize);
        }
        else {
            return str;
        }
        
    }

	/**
	 * Helper method realizing self - returns list of sub nodes
	 * @param in input to realize self from
	 * @return sub nodes list
	 */
	protected TransactionComponentData[] realizeSelf(TransactionComponentData self, DataInput in) throws IOException {
		// Fields are read in exactly the order writeSelf writes them.
		self.fResource = CanonicalObjectPool.getCanonicalString(in.readUTF());
		self.fStartTime = in.readLong();
		
		self.fDuration = in.readLong();

		int parameterCount = in.readInt();
		// A negative count means a corrupt stream; zero leaves a fresh empty HashMap rather than
		// the shared default.
		if (parameterCount < 0) {
			throw new IOException("Invalid parameter count: " + parameterCount);
		}
		self.fParameters = new HashMap();
		for (int i = 0; i < parameterCount; i++) {
			String key = CanonicalObjectPool.getCanonicalString(in.readUTF());
			String value = CanonicalObjectPool.getCanonicalString(in.readUTF());
			self.fParameters.put(key, value);
		}
		// Restores granularity from the creation-type parameter; missing or unknown codes fall
		// back to milliseconds, and non-numeric text makes Integer.parseInt throw
		// NumberFormatException rather than IOException.
		String val = (String)self.fParameters.get(kDataCreationKey);
		if(val != null){
			int creationType = Integer.parseInt(val);
			if((creationType == kMillisecData) || (creationType == kMicrosecData) || (creationType == kNanosecData)){
				self.fDataCreationGranularity = creationType;
			}
			else {
				self.fDataCreationGranularity = kMillisecData;
			}
			
		}
		else {
			self.fDataCreationGranularity = kMillisecData;			
		}

		int calledComponentCount = in.readInt();
		if (calledComponentCount < 0) {
			throw new IOException("Invalid called component count: " + calledComponentCount);
		}
		// A zero count uses the shared empty array, so readInternal's cursor ends at once;
		// otherwise the array starts full of nulls that readInternal fills.
		self.fCalledComponents = (calledComponentCount == 0) ? kNoCalledComponents : new TransactionComponentData[calledComponentCount];

		return self.fCalledComponents;
	}
	
	/**
	 * Covers only this node's own fields; children, time zone and magnitude are excluded, and
	 * hashCode combines the children separately.
	 */
	private int basicHashCode() {
		int hashCode = 0;
		hashCode = fResource.hashCode();
		hashCode = HashCodeUtils.accumulateHashCode(hashCode, fStartTime);
		hashCode = HashCodeUtils.accumulateHashCode(hashCode, fDuration);
		hashCode = HashCodeUtils.accumulateHashCode(hashCode, fParameters.size());
		hashCode = HashCodeUtils.accumulateHashCode(hashCode, fParameters.hashCode());
		hashCode = HashCodeUtils.accumulateHashCode(hashCode, fDataCreationGranularity);		
		return hashCode;
	}
	
	/**
	 * Walks the subtree with a LIFO stack and folds each node's basicHashCode into one value.
	 */
	public int hashCode()
	{
		int hashCode = 0;
		// use mini stack to avoid recursion
		LinkedList nodeStack = new LinkedList();
		nodeStack.addLast(this);
		int calledTraceCount, i;
		TransactionComponentData data, calledComponentData;
		while (!nodeStack.isEmpty()) 
		{
			data = (TransactionComponentData) nodeStack.removeLast();
			int currentHashCode = data.fHashCode;
			// A node with a non-zero stored fHashCode contributes that value instead, and its
			// subtree is not visited.
			if (currentHashCode != 0) {
				hashCode = HashCodeUtils.accumulateHashCode(hashCode, currentHashCode);
				continue;
			}
			
			currentHashCode = data.basicHashCode();
			hashCode = HashCodeUtils.accumulateHashCode(hashCode, currentHashCode);
			
			calledTraceCount = data.getCalledComponentCount();
			for (i = 0; i < calledTraceCount; i++) {
				calledComponentData = data.getCalledComponent(i);
				nodeStack.addLast(calledComponentData);
			}
		}
		// Only this root stores the result; the children visited here keep their fHashCode
		// unchanged.
		fHashCode = hashCode;
		return hashCode;
	}
	
	/**
	 * Compares node-local fields and child counts only; the children themselves are paired by
	 * equals, and time zone and magnitude are ignored.
	 */
	private boolean basicEquals(TransactionComponentData tcd) {
		if (tcd.fDuration != this.fDuration) return false;
		if (tcd.fStartTime != this.fStartTime) return false;
		if (tcd.fResource.equals(this.fResource) == false) return false;
		if (tcd.fCalledComponents.length != this.fCalledComponents.length) return false;
		if (tcd.fParameters.equals(this.fParameters) == false) return false;
		if (tcd.fDataCreationGranularity != this.fDataCreationGranularity) return false;
		
		return true;
	}
	
	/**
	 * Walks both trees in lockstep and stops at the first pair of nodes whose own fields differ.
	 */
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof TransactionComponentData)) return false;
		
		TransactionComponentData tcd1, tcd2;
		TransactionComponentData tcd = (TransactionComponentData) o;
		LinkedList nodeStack = new LinkedList();
		// The other tree is pushed first, so each pair of pops yields this side in tcd1 and the
		// other side in tcd2.
		nodeStack.addLast(tcd);
		nodeStack.addLast(this);
		
		int calledTraceCount, i;
		TransactionComponentData calledComponentData2, calledComponentData1;

		while (! nodeStack.isEmpty()) 
		{
			tcd1 = (TransactionComponentData) nodeStack.removeLast();
			tcd2 = (TransactionComponentData) nodeStack.removeLast();

			if (!tcd1.basicEquals(tcd2)) return false;
			
			// basicEquals has already checked that both nodes have the same child count, so
			// indexing tcd2 up to tcd1's count stays in range.
			calledTraceCount = tcd1.getCalledComponentCount();
			for (i = 0; i < calledTraceCount; i++) {
				calledComponentData2 = tcd2.getCalledComponent(i);
				// Children are pushed other-then-this for each index, keeping every pop pair
				// aligned, e.g. child i of both trees; a null child throws NullPointerException.
				nodeStack.addLast(calledComponentData2);
				calledComponentData1 = tcd1.getCalledComponent(i);
				nodeStack.addLast(calledComponentData1);
			}
		}
		
		return true;
	}

	public boolean isServlet() {
		// Case-insensitive substring test, so a resource such as "Servlets|Cart" counts as a
		// servlet.
		if(fResource.toLowerCase().indexOf("servlet") > -1){
			return true;
		}
		return false;
	}
}
