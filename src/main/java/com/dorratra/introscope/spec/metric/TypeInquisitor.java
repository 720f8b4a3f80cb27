/*
 * Decodes a packed 32-bit metric type cookie. The low four bits hold one underlying value type,
 * compared by equality. The bits above hold property flags, numeric or string subtype flags,
 * counter flags and a top nibble of metric categories, each tested as a bit. An instance holds one
 * cookie and forwards each query to the static method of the same name, and the static methods
 * also work on raw cookies. Value helpers choose a Java type from the low nibble to write,
 * compare, parse or stringify a value, and getValueFromString maps identifier strings to single
 * flag constants.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.xml.KMetricTypeDTDConstants;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.io.DataOutputStream;
import java.io.IOException;


public final class TypeInquisitor implements KMetricTypeDTDConstants
{

	/**
	 * Underlying types fill the low nibble and are exclusive: a cookie has one of these values
	 * there, and predicates compare the masked nibble for equality rather than testing a bit.
	 */
	static final int kUnderlyingType_Integer = 0x1;
	static final int kUnderlyingType_Long = 0x2;
	static final int kUnderlyingType_Float = 0x3;
	static final int kUnderlyingType_Double = 0x4;
	static final int kUnderlyingType_String = 0x5;
	static final int kUnderlyingType_Boolean = 0x6;
	/**
	 * Uses every bit of kUnderlyingTypeMask, so it is the largest nibble value; nibbles 0 and 7 to
	 * 14 name no type and fail every underlying-type check.
	 */
	static final int kUnderlyingType_Unknown = 0xF;
	static final int kUnderlyingTypeMask = 0xF;


	/**
	 * Property flags sit in bits 4 to 7 and apply whatever the underlying type is.
	 */
	static final int kTypePropertyConstant = 0x00000010;
	/**
	 * Zero, so "changing" is simply the absence of the constant bit and cannot be tested with a
	 * bit check.
	 */
	static final int kTypePropertyChanging = 0x00000000;
	static final int kTypePropertyDoNotAggregate = 0x00000020;
	static final int kTreatZeroCountAsHole = 0x00000040;
	static final int kDoAdditiveAggregation = 0x00000080;

	/**
	 * Numeric subtype flags use bits 8 to 19, which are the same bits the string subtype flags
	 * use, so a bit's meaning depends on the underlying type.
	 */
	static final int kNumericInfo_Counter = 0x00000100;
	static final int kNumericInfo_Rate = 0x00000200;
	static final int kNumericInfo_Duration = 0x00000400;
	static final int kNumericInfo_Timestamp = 0x00000800;
	static final int kNumericInfo_Percentage = 0x00001000;
	static final int kNumericInfo_IntervalCounter = 0x00002000;
	static final int kNumericInfo_Saturation = 0x00004000;
	static final int kNumericInfoMask = 0x000FFF00;

	/**
	 * Values overlap the numeric flags: 0x100 means Counter on a numeric cookie and SystemLog on a
	 * string cookie, which is why the string predicates first call isString.
	 */
	static final int kStringInfo_SystemLog = 0x00000100;
	static final int kStringInfo_ThrowException = 0x00000200;
	static final int kStringInfo_CatchException = 0x00000400;
	static final int kStringInfo_IndividualEvents = 0x00001000;
	static final int kStringInfo_Collating = 0x00002000;
	static final int kStringInfoMask = 0x000FFF00;

	/**
	 * Counter flags use bits 20 to 23 and only count as counter traits in the predicates that also
	 * call isCounter.
	 */
	static final int kCounterInfo_MonotonicallyIncreasing = 0x00100000;
	/**
	 * Zero, so a fluctuating counter is one without the monotonically increasing bit.
	 */
	static final int kCounterInfo_Fluctuating = 0x00000000;
	static final int kCounterInfo_TimeAggregatingByMin = 0x00200000;
	static final int kCounterInfoMask = 0x00F00000;

	// Clears only the zero-count-as-hole flag
	static final int kTransientFieldsMask = ~kTreatZeroCountAsHole;

	/**
	 * Metric category flags fill the top nibble and are independent bits, so one cookie can carry
	 * several categories.
	 */
	public static final int kMetricTypeInfoMask = 0xF0000000;
	static final int kMetricTypeInfo_Standard = 0x00000000;
	public static final int kMetricTypeInfo_Frontend = 0x10000000;
	public static final int kMetricTypeInfo_Backend = 0x20000000;
	static final int kMetricTypeInfo_BusinessTransactions = 0x40000000;
	/**
	 * This is the sign bit, so any cookie with the application flag is a negative int.
	 */
	static final int kMetricTypeInfo_Application = 0x80000000;

	/**
	 * The raw cookie, set only by the constructors, so every instance query answers for one fixed
	 * value.
	 */
	private int fType;


	public TypeInquisitor(int type)
	{
		fType = type;
	}

	public TypeInquisitor(AgentMetric metric)
	{
		fType = metric.getAttributeType();
	}

	/**
	 * Returns the cookie as given, including the transient zero-count-as-hole bit; use
	 * getNonTransientTypeCookie to drop it.
	 */
	public int getTypeCookie()
	{
		return fType;
	}

	public boolean isInteger()
	{
		return isInteger(fType);
	}

	public boolean isLong()
	{
		return isLong(fType);
	}

	public boolean isFloat()
	{
		return isFloat(fType);
	}

	public boolean isDouble()
	{
		return isDouble(fType);
	}

	public boolean isBoolean()
	{
		return isBoolean(fType);
	}

	public boolean isString()
	{
		return isString(fType);
	}

	public boolean isAdditiveAggregator()
	{
		return isAdditiveAggregator(fType);
	}


	public boolean isIndividualEvents()
	{
		return isIndividualEvents(fType);
	}

	public boolean isCollating()
	{
		return isCollating(fType);
	}

	
	public boolean isException()
	{
		return isException(fType);
	}

	public boolean isThrowException()
	{
		return isThrowException(fType);
	}


	public boolean isCatchException()
	{
		return isCatchException(fType);
	}

	public boolean isSystemLog()
	{
		return isSystemLog(fType);
	}

	public boolean isNumeric()
	{
		return isNumeric(fType);
	}

	public boolean isTimestamp()
	{
		return isTimestamp(fType);
	}

	public boolean isConstant()
	{
		return isConstant(fType);
	}

	public boolean isCounter()
	{
		return isCounter(fType);
	}

	public boolean isMonotonicallyIncreasingCounter()
	{
		return isMonotonicallyIncreasingCounter(fType);
	}

	public boolean isFluctuatingCounter()
	{
		return isFluctuatingCounter(fType);
	}

	public boolean isRate()
	{
		return isRate(fType);
	}

	public boolean isSaturation()
	{
		return isSaturation(fType);
	}

	public boolean isDuration()
	{
		return isDuration(fType);
	}

	public boolean isPercentage()
	{
		return isPercentage(fType);
	}

	public boolean isIntervalCounter()
	{
		return isIntervalCounter(fType);
	}

	public String getName()
	{
		return getName(fType);
	}

	public boolean isTimeAggregatingByMin()
	{
		return isTimeAggregatingByMin(fType);
	}

	/**
	 * Keeps only the low nibble, e.g. 0x00100101 gives 0x1 (integer), since all flags lie above
	 * bit 3.
	 */
	private static int getUnderlyingType(int typeCookie)
	{
		return typeCookie & kUnderlyingTypeMask;
	}

	/**
	 * Clears the frontend bit and keeps the rest, e.g. 0x10000101 gives 0x00000101; other category
	 * bits are kept.
	 */
	public static int getUnderlyingFrontendType(int typeCookie)
	{
		return typeCookie & (~kMetricTypeInfo_Frontend);
	}

	/**
	 * XOR toggles the frontend bit, so calling it twice returns the original cookie.
	 */
	public static int switchFrontendType(int typeCookie)
	{
		return typeCookie ^ kMetricTypeInfo_Frontend;
	}

	/**
	 * Returns bits 8 to 19 whatever the underlying type is, so callers must check the type
	 * themselves before reading string meanings.
	 */
	private static int getStringSubType(int typeCookie)
	{
		return typeCookie & kStringInfoMask;
	}

	private static int getApplicationMetricType(int typeCookie)
	{
		return typeCookie & kMetricTypeInfoMask;
	}

	/**
	 * Equality on the masked nibble ignores all higher flags: 0x00000201 and 0x80000001 are both
	 * integers.
	 */
	public static boolean isInteger(int typeCookie)
	{
		int underlyingType = getUnderlyingType(typeCookie);

		if (underlyingType == kUnderlyingType_Integer)
			return true;
		return false;
	}

	public static boolean isLong(int typeCookie)
	{
		int underlyingType = getUnderlyingType(typeCookie);

		if (underlyingType == kUnderlyingType_Long)
			return true;
		return false;
	}

	public static boolean isFloat(int typeCookie)
	{
		int underlyingType = getUnderlyingType(typeCookie);

		if (underlyingType == kUnderlyingType_Float)
			return true;
		return false;
	}

	/**
	 * Tests the one transient flag; getNonTransientTypeCookie removes exactly this bit.
	 */
	public static boolean isTreatZeroCountAsHole(int typeCookie)
	{
		if ((typeCookie &
		kTreatZeroCountAsHole) == kTreatZeroCountAsHole)
			return true;

		return false;
	}

	public static boolean isAdditiveAggregator(int typeCookie)
	{
		if ((typeCookie &
		kDoAdditiveAggregation) == kDoAdditiveAggregation)
			return true;
		return false;
	}

	/**
	 * AND with the complement of the flag, e.g. 0x145 becomes 0x105; all other bits stay.
	 */
	public static int getNonTransientTypeCookie(int typeCookie)
	{
		return typeCookie & kTransientFieldsMask;
	}

	public static boolean isDouble(int typeCookie)
	{
		int underlyingType = getUnderlyingType(typeCookie);

		if (underlyingType == kUnderlyingType_Double)
			return true;
		return false;
	}

	public static boolean isString(int typeCookie)
	{
		int underlyingType = getUnderlyingType(typeCookie);

		if (underlyingType == kUnderlyingType_String)
			return true;
		return false;
	}

	public static boolean isBoolean(int typeCookie)
	{
		int underlyingType = getUnderlyingType(typeCookie);

		if (underlyingType == kUnderlyingType_Boolean)
			return true;
		return false;
	}

	/**
	 * The isNumeric guard means a string or boolean cookie with bit 0x800 set never counts as a
	 * timestamp.
	 */
	public static boolean isTimestamp(int typeCookie)
	{
		if (isNumeric(typeCookie) &&
		(typeCookie & kNumericInfo_Timestamp) == kNumericInfo_Timestamp)
			return true;
		return false;
	}

	public static boolean isConstant(int typeCookie)
	{
		if ((typeCookie & kTypePropertyConstant) == kTypePropertyConstant)
			return true;
		return false;
	}
	/**
	 * Needs the guard because the same bit is SystemLog on strings: 0x101 is a counter, 0x105 is
	 * not.
	 */
	public static boolean isCounter(int typeCookie)
	{
		if (isNumeric(typeCookie) &&
		(typeCookie & kNumericInfo_Counter) == kNumericInfo_Counter)
			return true;
		return false;
	}

	/**
	 * Both the counter test and the 0x00100000 bit must hold: 0x00100101 is true, 0x00100005 is
	 * false because it is not a numeric counter.
	 */
	public static boolean isMonotonicallyIncreasingCounter(int typeCookie)
	{
		if (isCounter(typeCookie)
			&&
			(typeCookie & kCounterInfo_MonotonicallyIncreasing) == kCounterInfo_MonotonicallyIncreasing)
			return true;
		return false;
	}

	/**
	 * Any numeric counter whose monotonic bit is clear, e.g. 0x101 is true and 0x00100101 is
	 * false; non-counters are false.
	 */
	public static boolean isFluctuatingCounter(int typeCookie)
	{
		if (isCounter(typeCookie) && (!isMonotonicallyIncreasingCounter(typeCookie)))
			return true;
		return false;
	}

	/**
	 * Tests the bit alone, with no numeric or counter check, so any underlying type with
	 * 0x00200000 set returns true.
	 */
	public static boolean isTimeAggregatingByMin(int typeCookie)
	{
		if ((typeCookie & kCounterInfo_TimeAggregatingByMin) == kCounterInfo_TimeAggregatingByMin)
			return true;
		return false;
	}

	public static boolean isRate(int typeCookie)
	{
		if (isNumeric(typeCookie) &&
		(typeCookie & kNumericInfo_Rate) == kNumericInfo_Rate)
			return true;
		return false;
	}

	public static boolean isSaturation(int typeCookie)
	{
		if (isNumeric(typeCookie) &&
		(typeCookie & kNumericInfo_Saturation) == kNumericInfo_Saturation)
			return true;
		return false;
	}

	public static boolean isDuration(int typeCookie)
	{
		if (isNumeric(typeCookie) &&
		(typeCookie & kNumericInfo_Duration) == kNumericInfo_Duration)
			return true;
		return false;
	}

	public static boolean isPercentage(int typeCookie)
	{
		if (isNumeric(typeCookie) &&
		(typeCookie & kNumericInfo_Percentage) == kNumericInfo_Percentage)
			return true;
		return false;
	}

	public static boolean isIntervalCounter(int typeCookie)
	{
		if (isNumeric(typeCookie) &&
		(typeCookie & kNumericInfo_IntervalCounter) == kNumericInfo_IntervalCounter)
			return true;
		return false;
	}

	/**
	 * Only the four number nibbles return true; string, boolean, unknown and unassigned nibbles
	 * fall through to false.
	 */
	public static boolean isNumeric(int typeCookie)
	{
		int underlyingType = getUnderlyingType(typeCookie);

		switch (underlyingType)
		{
			case kUnderlyingType_Integer :
			case kUnderlyingType_Long :
			case kUnderlyingType_Float :
			case kUnderlyingType_Double :
				return true;
		}
		return false;
	}

	/**
	 * Returns false for any non-string cookie before looking at the subtype bits, so 0x1001
	 * (integer) is false and 0x1005 is true.
	 */
	public static boolean isIndividualEvents(int typeCookie)
	{
		if (isString(typeCookie))
		{
			int subType = getStringSubType(typeCookie);
			if ((subType & kStringInfo_IndividualEvents) == kStringInfo_IndividualEvents)
				return true;
			return false;
		}
		return false;
	}

	public static boolean isCollating(int typeCookie)
	{
		if (isString(typeCookie))
		{
			int subType = getStringSubType(typeCookie);
			if ((subType & kStringInfo_Collating) == kStringInfo_Collating)
				return true;
			return false;
		}
		return false;
	}

	public static boolean isDoNotAggregate(int typeCookie)
	{
		if ((typeCookie & kTypePropertyDoNotAggregate) == kTypePropertyDoNotAggregate)
			return true;
		return false;
	}

	/**
	 * True when either exception bit is set on a string cookie, e.g. 0x205 or 0x405, while 0x201
	 * is false because it is an integer.
	 */
	public static boolean isException(int typeCookie)
	{
		if (isString(typeCookie))
		{
			int subType = getStringSubType(typeCookie);
			if ((subType & kStringInfo_ThrowException) == kStringInfo_ThrowException
				|| (subType & kStringInfo_CatchException) == kStringInfo_CatchException)
				return true;
		}
		return false;
	}

	/**
	 * The throw and catch bits are independent, so a string cookie can be both a throw and a catch
	 * exception.
	 */
	public static boolean isThrowException(int typeCookie)
	{
		if (isString(typeCookie))
		{
			int subType = getStringSubType(typeCookie);
			if ((subType & kStringInfo_ThrowException) == kStringInfo_ThrowException)
				return true;
		}
		return false;
	}

	public static boolean isCatchException(int typeCookie)
	{
		if (isString(typeCookie))
		{
			int subType = getStringSubType(typeCookie);
			if ((subType & kStringInfo_CatchException) == kStringInfo_CatchException)
				return true;
		}
		return false;
	}

	/**
	 * Same bit as kNumericInfo_Counter, so only the isString guard keeps counter cookies out.
	 */
	public static boolean isSystemLog(int typeCookie)
	{
		if (isString(typeCookie))
		{
			int subType = getStringSubType(typeCookie);
			if ((subType & kStringInfo_SystemLog) == kStringInfo_SystemLog)
				return true;
		}
		return false;
	}

	/**
	 * Masks to the top nibble, then tests the frontend bit; other category bits do not affect the
	 * result.
	 */
	public static boolean isFrontend(int typeCookie)
	{
		int metricType = TypeInquisitor.getApplicationMetricType(typeCookie);
		if ((metricType & TypeInquisitor.kMetricTypeInfo_Frontend) == TypeInquisitor.kMetricTypeInfo_Frontend)
			return true;
		return false;
	}

	public static boolean isBackend(int typeCookie)
	{
		int metricType = TypeInquisitor.getApplicationMetricType(typeCookie);
		if ((metricType & TypeInquisitor.kMetricTypeInfo_Backend) == TypeInquisitor.kMetricTypeInfo_Backend)
			return true;
		return false;
	}

	public static boolean isBusinessTransaction(int typeCookie)
	{
		int metricType = TypeInquisitor.getApplicationMetricType(typeCookie);
		if ((metricType
			& TypeInquisitor.kMetricTypeInfo_BusinessTransactions) == TypeInquisitor.kMetricTypeInfo_BusinessTransactions)
			return true;
		return false;
	}

	public static boolean isApplication(int typeCookie)
	{
		int metricType = TypeInquisitor.getApplicationMetricType(typeCookie);
		if ((metricType & TypeInquisitor.kMetricTypeInfo_Application) == TypeInquisitor.kMetricTypeInfo_Application)
			return true;
		return false;
	}

	/**
	 * Equal when the cookies match after dropping the top nibble of category bits, e.g. 0x10000102
	 * and 0x00000102 match, while 0x102 and 0x101 differ.
	 */
	public static boolean isSameType(int existingType, int metricType)
	{
		boolean match = false;
		if (existingType == metricType)
		{
			match = true;
		}
		else if ((existingType & ~kMetricTypeInfoMask) == (metricType & ~kMetricTypeInfoMask))
		{
			match = true;
		}
		return match;
	}

	/**
	 * Names only the underlying type and ignores every flag; nibbles with no case keep the default
	 * text.
	 */
	public static String getName(int typeCookie)
	{
		int underlyingType = getUnderlyingType(typeCookie);
		String result = "<unexpected type>";
		switch (underlyingType)
		{
			case kUnderlyingType_Integer :
				result = "kUnderlyingType_Integer";
				break;
			case kUnderlyingType_Long :
				result = "kUnderlyingType_Long";
				break;
			case kUnderlyingType_Float :
				result = "kUnderlyingType_Float";
				break;
			case kUnderlyingType_Double :
				result = "kUnderlyingType_Double";
				break;
			case kUnderlyingType_String :
				result = "kUnderlyingType_String";
				break;
			case kUnderlyingType_Boolean :
				result = "kUnderlyingType_Boolean";
				break;
			case kUnderlyingType_Unknown :
				result = "kType_unknown";
				break;
		}
		return result;
	}

	/**
	 * Each value type needs the exact boxed class for the cookie, e.g. an integer cookie with a
	 * Long object fails the cast, and the ClassCastException becomes
	 * IllegalTypeConversionException. Unknown nibbles throw IllegalTypeException before anything
	 * reaches the stream.
	 */
	public static void write(int typeCookie, Object objectToInterpret, DataOutputStream output) throws IOException, TypeException
	{
		int underlyingType = getUnderlyingType(typeCookie);
		try
		{
			switch (underlyingType)
			{
				case kUnderlyingType_Integer :
					output.writeInt(((Integer) objectToInterpret).intValue());
					break;
				case kUnderlyingType_Long :
					output.writeLong(((Long) objectToInterpret).longValue());
					break;
				case kUnderlyingType_Float :
					output.writeFloat(((Float) objectToInterpret).floatValue());
					break;
				case kUnderlyingType_Double :
					output.writeDouble(((Double) objectToInterpret).doubleValue());
					break;
				case kUnderlyingType_String :
					output.writeUTF((String) objectToInterpret);
					break;
				case kUnderlyingType_Boolean :
					output.writeBoolean(((Boolean) objectToInterpret).booleanValue());
					break;
				default :
					throw new IllegalTypeException("ESEType: Tried to write unknown type: " + typeCookie);
			}
		}
		catch (ClassCastException c)
		{
			throw new IllegalTypeConversionException(c.getMessage());
		}
	}

	/**
	 * Returns -1, 0 or 1, reading both Numbers with the accessor matching the cookie's type;
	 * string, boolean and unknown types throw IllegalTypeException.
	 */
	public static int numberCompare(int typeCookie, Number objectToInterpret1, Number objectToInterpret2)
		throws TypeException
	{
		int result = 0;
		int underlyingType = getUnderlyingType(typeCookie);
		try
		{
			switch (underlyingType)
			{
				case kUnderlyingType_Integer :
					{
						// The first value is cut to an int while the second is read as a long and
						// the first is widened for the comparison, so a second value of
						// 5000000000L always compares greater.
						int int1 = objectToInterpret1.intValue();
						long int2 = objectToInterpret2.longValue();
						if (int1 < int2)
						{
							result = -1;
						}
						else if (int1 > int2)
						{
							result = 1;
						}
						break;
					}
				case kUnderlyingType_Long :
					{
						long long1 = objectToInterpret1.longValue();
						long long2 = objectToInterpret2.longValue();
						if (long1 < long2)
						{
							result = -1;
						}
						else if (long1 > long2)
						{
							result = 1;
						}
						break;
					}
				case kUnderlyingType_Float :
					{
						float float1 = objectToInterpret1.floatValue();
						float float2 = objectToInterpret2.floatValue();
						// A NaN makes both comparisons false, so any comparison with NaN yields 0.
						if (float1 < float2)
						{
							result = -1;
						}
						else if (float1 > float2)
						{
							result = 1;
						}
						break;
					}
				case kUnderlyingType_Double :
					{
						double double1 = objectToInterpret1.doubleValue();
						double double2 = objectToInterpret2.doubleValue();
						if (double1 < double2)
						{
							result = -1;
						}
						else if (double1 > double2)
						{
							result = 1;
						}
						break;
					}
				default :
					throw new IllegalTypeException("Bad ESEType: " + typeCookie);
			}
		}
		catch (ClassCastException c)
		{
			throw new IllegalTypeConversionException(c.getMessage());
		}
		return result;
	}

	/**
	 * A null string gives null for every cookie, even an unknown type. A malformed number makes
	 * the valueOf call throw NumberFormatException, which is not caught here. Boolean.valueOf
	 * yields true only for "true" in any case, and false for anything else.
	 */
	public static Object parseFromString(int typeCookie, String sourceString) throws TypeException
	{
		if (sourceString == null)
		{
			return null;
		}
		Object result = null;
		int underlyingType = getUnderlyingType(typeCookie);
		try
		{
			switch (underlyingType)
			{
				case kUnderlyingType_Integer :
					result = Integer.valueOf(sourceString);
					break;
				case kUnderlyingType_Long :
					result = Long.valueOf(sourceString);
					break;
				case kUnderlyingType_Float :
					result = Float.valueOf(sourceString);
					break;
				case kUnderlyingType_Double :
					result = Double.valueOf(sourceString);
					break;
				case kUnderlyingType_String :
					result = sourceString;
					break;
				case kUnderlyingType_Boolean :
					result = Boolean.valueOf(sourceString);
					break;
				default :
					throw new IllegalTypeException("ESEType: Tried to write unknown type: " + typeCookie);
			}
		}
		catch (ClassCastException c)
		{
			throw new IllegalTypeConversionException(c.getMessage());
		}
		return result;
	}

	/**
	 * All six known types are rendered with toString without checking the value's class; a null
	 * value returns null before the type is checked, so an unknown type only throws for non-null
	 * values.
	 */
	public static String convertToString(int typeCookie, Object value) throws TypeException
	{
		if (value == null)
		{
			return null;
		}
		String result = null;
		int underlyingType = getUnderlyingType(typeCookie);
		try
		{
			switch (underlyingType)
			{
				case kUnderlyingType_Integer :
				case kUnderlyingType_Long :
				case kUnderlyingType_Float :
				case kUnderlyingType_Double :
				case kUnderlyingType_String :
				case kUnderlyingType_Boolean :
					result = value.toString();
					break;
				default :
					throw new IllegalTypeException("ESEType: Tried to convertToString unknown type: " + typeCookie);
			}
		}
		catch (ClassCastException c)
		{
			throw new IllegalTypeConversionException(c.getMessage());
		}
		return result;
	}

	/**
	 * Each identifier maps to one constant, not a full cookie, so callers combine the results; no
	 * identifiers cover the float, double or boolean types or the application flag.
	 */
	public static int getValueFromString(String type) throws TypeException
	{
		if("UnderlyingIntegerMetricType".equals(type)) return kUnderlyingType_Integer;
		if("UnderlyingLongMetricType".equals(type)) return kUnderlyingType_Long;
		if("UnderlyingStringMetricType".equals(type)) return kUnderlyingType_String;
		if("CounterType".equals(type)) return kNumericInfo_Counter;
		// Returns 0, as do ChangingType and neither sets any bit, so combining it into a cookie
		// changes nothing.
		if("FluctuatingCounter".equals(type)) return kCounterInfo_Fluctuating;
		if("MonotonicallyIncreasingCounter".equals(type)) return kCounterInfo_MonotonicallyIncreasing;
		if("RateType".equals(type)) return kNumericInfo_Rate;
		if("SaturationType".equals(type)) return kNumericInfo_Saturation;
		if("DurationType".equals(type)) return kNumericInfo_Duration;
		if("TimestampType".equals(type)) return kNumericInfo_Timestamp;
		if("PercentageType".equals(type)) return kNumericInfo_Percentage;
		if("IntervalCounterType".equals(type)) return kNumericInfo_IntervalCounter;
		if("CollatingType".equals(type)) return kStringInfo_Collating;
		if("SystemLogType".equals(type)) return kStringInfo_SystemLog;
		if("IndividualEventsType".equals(type)) return kStringInfo_IndividualEvents;
		if("ThrowExceptionType".equals(type)) return kStringInfo_ThrowException;
		if("CatchExceptionType".equals(type)) return kStringInfo_CatchException;
		if("ConstantType".equals(type)) return kTypePropertyConstant;
		if("ChangingType".equals(type)) return kTypePropertyChanging;
		if("AggregationType".equals(type)) return kDoAdditiveAggregation;
		if("ZeroCountAsHoleType".equals(type)) return kTreatZeroCountAsHole;
		if("DoNotAggregateType".equals(type)) return kTypePropertyDoNotAggregate;
		if("FrontendMask".equals(type)) return kMetricTypeInfo_Frontend;
		if("BizTrxMask".equals(type)) return kMetricTypeInfo_BusinessTransactions;
		if("BackendMask".equals(type)) return kMetricTypeInfo_Backend;
		// Any unmatched name, including null since equals on a literal is false for null, ends
		// here with a localizable message keyed by the name.
		throw new TypeException(new FormattedLocalizableMessage("Unknown_Type_Identifier", type));
	}
}
