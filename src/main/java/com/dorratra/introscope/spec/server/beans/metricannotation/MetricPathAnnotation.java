/*
 * Pairs a metric path with a map of annotations and serializes both as objects, path first.
 * Equality compares the path and the full set of map entries. The hash uses the path alone, so
 * equal objects share a hash.
 */
package com.dorratra.introscope.spec.server.beans.metricannotation;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/** 
 * Container for metric annotations. 
 * Annotations know the path they annotate and map strings to
 * objects.
 *
 */
public class MetricPathAnnotation implements IConstructorExternalizable {
	
	private final MetricPrefix fESEFullPath;
	private final Map fAnnotation;
	
	public MetricPathAnnotation(ObjectInput in)	throws ClassNotFoundException, IOException {
		this((MetricPrefix)in.readObject(),(Map)in.readObject());
	}

	/**
	 * The given map is stored by reference.
	 */
	public MetricPathAnnotation(MetricPrefix path, Map annotationVect) {
		fAnnotation = annotationVect;
		fESEFullPath = path;
	}
	public Map getAnnotation() {
		return fAnnotation;
	}
	
	public MetricPrefix getESEFullPath() {
		return fESEFullPath;
	}

	public boolean equals(Object o) {
		if (o instanceof MetricPathAnnotation) {
			MetricPathAnnotation that = (MetricPathAnnotation) o;
			// Equal sizes plus containment of every entry in that map mean the two entry sets are
			// identical.
			return ((that.fESEFullPath.equals(this.fESEFullPath))&&
					(this.fAnnotation.size() == that.fAnnotation.size()) &&
					(this.fAnnotation.entrySet().containsAll(that.fAnnotation.entrySet())));
		} else {
			// For any other type this falls back to Object identity, which is false here.
			return super.equals(o);
		}
	}

	/**
	 * Only the path is hashed, which stays consistent with equals since equal objects have equal
	 * paths.
	 */
	public int hashCode() {
		return this.fESEFullPath.hashCode();
	}

	public String toString() {
		return fESEFullPath.getFullPathURL();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fESEFullPath);
		out.writeObject(fAnnotation);
	}
}
