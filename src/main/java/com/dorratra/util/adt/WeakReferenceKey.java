package com.dorratra.util.adt;

import java.lang.ref.WeakReference;

/**
 * Weak map key compared by the identity of its referent; the hash is cached so the key can still
 * be removed after its referent is collected. A cleared key equals only itself.
 */
public class WeakReferenceKey<T> extends WeakReference<T> {
	private final int fHash;

	public WeakReferenceKey(T referent) {
		super(referent);
		// Taken while the referent is alive, so the hash stays the same after collection and the
		// entry can still be found.
		fHash = System.identityHashCode(referent);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof WeakReferenceKey)) return false;
		Object ref = get();
		// Cleared keys never compare equal here, so a cleared key matches only itself through the
		// identity check above.
		return ref != null && ref == ((WeakReferenceKey) o).get();
	}

	@Override
	public int hashCode() {
		return fHash;
	}
}
