/*
 * Pairs a value with a timestamp in milliseconds, taken from a Date, a raw number or the current
 * clock.
 */
package com.dorratra.util.adt;

import java.util.Date;

public class DatedValue<T> implements IAgedValue	{
	T fObject;
	long fDate;
	
	public DatedValue(Date d, T referent) {
		fObject=referent;
		fDate=d.getTime();
	}
	public DatedValue(long d, T referent) {
		fObject=referent;
		fDate=d;
	}
	public DatedValue(T referent) {
		fObject=referent;
		fDate=System.currentTimeMillis();
	}
	public T get() {return fObject;};
	/**
	 * Overwrites the stored time only; the held object is unchanged.
	 */
	public void setDate(long newTimeStamp) {
		this.fDate=newTimeStamp;
	};

}
