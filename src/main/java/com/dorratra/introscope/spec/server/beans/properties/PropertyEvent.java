/*
 * Holds one property change: a property name, its value, an optional previous value and a state
 * code of added, removed or changed. Events come from the three static factories, which fix the
 * state and leave the old value null except for changes, and there are no setters. The public
 * no-arg constructor leaves every field empty; it is the constructor Externalizable needs before
 * readExternal fills the fields. Equality compares state, name, value and old value, while hashing
 * uses only name and state.
 */
package com.dorratra.introscope.spec.server.beans.properties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PropertyEvent implements Externalizable {
	private static final long serialVersionUID = -2828287268716354826L;
	/**
	 * Being zero-length, this one shared array can be handed out any number of times without being
	 * changed.
	 */
	public static final PropertyEvent [] kEmptyPropertyEventArray=new PropertyEvent[0];
	/**
	 * The state codes are the odd values 1, 3 and 5; getState returns the raw int and readExternal
	 * accepts any int, so compare states against these constants.
	 */
	public static final int kAdded=1;
	public static final int kRemoved=3;
	public static final int kChanged=5;
	private String fName;
	private String fOldValue;
	private String fValue;
	private int fState;

	public PropertyEvent() {
		//Nothing to do
	}
	
	/**
	 * Private, so events are built only through the factories, each of which fixes the state.
	 */
	private PropertyEvent(int state,String name,String value,String oldValue) {
		fState=state;
		fName=name;
		fValue=value;
		fOldValue=oldValue;
	}
	
	public static PropertyEvent createAddedEvent(String name, String value) {
		return new PropertyEvent(kAdded,name,value,null);
	}

	/**
	 * A removed event carries the value being removed in fValue, and its old value stays null.
	 */
	public static PropertyEvent createRemovedEvent(String name, String value) {
		return new PropertyEvent(kRemoved,name,value,null);
	}

	public static PropertyEvent createChangedEvent(String name, String value, String oldValue) {
		return new PropertyEvent(kChanged,name,value,oldValue);
	}
	
	public String getPropertyName() {
		return fName;
	}

	public String getOldPropertyValue() {
		return fOldValue;
	}

	public String getPropertyValue() {
		return fValue;
	}
	
	public boolean isAddedEvent() {
		if(fState==kAdded) {
			return true;
		}
		return false;
	}
	
	public boolean isRemovedEvent() {
		if(fState==kRemoved) {
			return true;
		}
		return false;
	}
	
	public boolean isChangedEvent() {
		if(fState==kChanged) {
			return true;
		}
		return false;
	}
	
	public int getState() {
		return fState;
	}

	/**
	 * State and name must match first; value and old value are then compared with two nulls
	 * counting as equal.
	 */
	public boolean equals(Object o) {
		if(o==null)
			return false;
		
		if(!(o instanceof PropertyEvent))
			return false;

		PropertyEvent e=(PropertyEvent) o;
		if(this.getState()!=e.getState())
			return false;
		
		if(!this.getPropertyName().equals(e.getPropertyName()))
			return false;
		
		if(this.getPropertyValue()==null) {
			if(e.getPropertyValue()!=null) {
				return false;
			}
		} else if(!this.getPropertyValue().equals(e.getPropertyValue())) {
			return false;
		}
		if(this.getOldPropertyValue()==null) {
			if(e.getOldPropertyValue()!=null) {
				return false;
			}
		} else if(!this.getOldPropertyValue().equals(e.getOldPropertyValue())) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		//This isn't robust, but does an ok job :)
		return fName.hashCode() ^ fState;
	}

	/**
	 * Example: a changed event for port with value 8080 and old value 80 prints "Changed port=8080
	 * (80)". A null value prints as "null", and any state that is not added or removed prints as
	 * "Changed".
	 */
	public String toString() {
		String state;
		if(this.getState()==kAdded) {
			state="Added ";
		} else if(this.getState()==kRemoved) {
			state="Removed ";
		} else {
			state="Changed ";
		}
		StringBuffer buf=new StringBuffer();
		buf.append(state);
		buf.append(this.getPropertyName());
		buf.append("=");
		buf.append(this.getPropertyValue());
		if(this.getOldPropertyValue()!=null) {
			buf.append(" (");
			buf.append(this.getOldPropertyValue());
			buf.append(")");
		}
		return buf.toString();
	}
	
	/**
	 * Reads the fields in the same order writeExternal writes them: state, name, value, old value.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fState=in.readInt();
		fName=(String) in.readObject();
		fValue=(String) in.readObject();
		fOldValue=(String) in.readObject();
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(fState);
		out.writeObject(fName);
		out.writeObject(fValue);
		out.writeObject(fOldValue);
	}
	
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case; null or any other text gives
	 * false.
	 */
	public boolean getPropertyValueAsBoolean() {
		return Boolean.valueOf(fValue).booleanValue();
	}
}
