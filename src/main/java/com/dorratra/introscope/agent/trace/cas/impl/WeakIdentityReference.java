package com.dorratra.introscope.agent.trace.cas.impl;

import java.lang.ref.WeakReference;

/**
 * Weak reference whose equality is object identity. It keeps the referent's identity hash so the
 * hash stays the same after the referent is collected.
 */
public class WeakIdentityReference extends WeakReference
{
	private int	fHash	= 0;

	public WeakIdentityReference (Object o)
	{
		super(o);

		// Taken at construction because the referent may be cleared later, and hashCode must not
		// change while this reference is stored as a key.
		fHash = System.identityHashCode(o);
	}

	public boolean equals (Object ref)
	{
		// Any WeakReference can compare equal, not only another WeakIdentityReference.
		if (!(ref instanceof WeakReference))
			return false;

		Object k = ((WeakReference) ref).get();
		if (k == null)
		{
			// We only have equality of weak entries based on hashcode if they have been
			// garbage collected.  Otherwise, the hashcode could collide which would make
			// a weak identity ref for object 1 equal to a weak identity ref for Object 2.
			if (ref.hashCode() == fHash)
				return true;
			else
				return false;
		}
		else if (get() == k)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public int hashCode ()
	{
		return fHash;
	}
}
