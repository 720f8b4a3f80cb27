/*
 * Combines several property specifiers with logical OR: a name matches when any member matches,
 * and members are tried in array order until the first hit. The array is written as one object, so
 * every member must itself be serializable. The no-arg constructor leaves the array null until
 * readExternal runs.
 */
package com.dorratra.introscope.spec.server.beans.properties.specifiers;

import com.dorratra.introscope.spec.server.api.IPropertySpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BooleanOrPropertySpecifier implements IPropertySpecifier, Externalizable {
	private static final long serialVersionUID = 3064857025775473066L;
	private IPropertySpecifier [] fSpecifiers;
	
	public BooleanOrPropertySpecifier() {}
	
	public BooleanOrPropertySpecifier(IPropertySpecifier [] specifiers) {
		fSpecifiers=specifiers;
	}
	
	/**
	 * An empty array never matches.
	 */
	public boolean matches(CharSequence propertyName) {
		for(int i=0;i<fSpecifiers.length;i++) {
			if(fSpecifiers[i].matches(propertyName)){ return true; }
		}
		return false;
	}

	/**
	 * Three members print as "a OR b OR c"; an empty array prints as an empty string.
	 */
	public String toString() {
		StringBuffer buf=new StringBuffer();
		if(fSpecifiers.length>0) {
			buf.append(fSpecifiers[0]);
		}
		for(int i=1;i<fSpecifiers.length;i++) {
			buf.append(" OR ");
			buf.append(fSpecifiers[i]);
		}
		return buf.toString();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fSpecifiers);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fSpecifiers=(IPropertySpecifier[]) in.readObject();
	}
}
