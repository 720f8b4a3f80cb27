/*
 * A weak reference used as a map key that matches other identity keys by referent identity. Its
 * hash is fixed from identityHashCode at construction, so it stays stable after the referent is
 * collected.
 */
package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakIdentityKey<T> extends WeakReference<T> implements IIdentityKey<T> {
	private int fHash = 0;
	public WeakIdentityKey(T referent, ReferenceQueue q) {
		super(referent, q);
		fHash = System.identityHashCode(referent);
	}
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof IIdentityKey)) {
			return false;
		}
		T ref = this.get();
		T k = (T) ((IIdentityKey)o).get();
		// When both referents are cleared, equal hashes are treated as a match, so a cleared key
		// taken from a reference queue can still locate its own entry for removal.
		if (ref == null && k == null) {
			if (o.hashCode() == fHash)
				return true;
			else
				return false;
		}
		// Identity comparison: a live referent never equals a cleared one.
		if(ref == k)
			return true;
		return false;
	}
	@Override
	public int hashCode() {
		return fHash;
	}
}
