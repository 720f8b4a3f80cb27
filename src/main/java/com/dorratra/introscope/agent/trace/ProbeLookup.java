/*
 * Caches one ProbeInformation per probe key, built from the hash code, class name, method name,
 * descriptor, runtime class name and tracer encoding, in a chained hash table. Lookups take no
 * lock and read the volatile table. On a miss, getProbeInformation locks this object, looks again,
 * then asks the IProbeInformationCreator for the value and stores it with put. put may grow the
 * table through rehash, which builds a new array and swaps it in with one write.
 */
package com.dorratra.introscope.agent.trace;

final class ProbeLookup {
	
	// instance members
	private final IProbeInformationCreator	fCreator;
	/**
	 * Volatile so that get, which holds no lock, sees the array that rehash installs.
	 */
	private volatile Entry[] 				fTable;
	/**
	 * Number of stored entries. Only put changes it, and put runs only inside the synchronized
	 * block.
	 */
	private int 							fCount;

	// thresholds
	private static final int 	kDefaultInitialCapacity = 95;
	/**
	 * With 95 slots the limit is 95 * 0.75 = 71.25, so the 72nd entry triggers a rehash.
	 */
	private static final float	kLoadFactor = 0.75f;

	/**
	 * One node in a slot's chain. New nodes are added at the head, so each chain is singly linked
	 * from newest to oldest.
	 */
	private static final class Entry  {
		
		public final int 					fProbeHashCode;
		public final String 				fProbeClassName;
		public final String					fProbeMethodName;
		public final String					fProbeMethodDescriptor;
		public final String					fRuntimeFullClassName;
		public final String					fTracerEncoding;
 		public final ProbeInformation 		fValue;
		public Entry 						fNext;

		private Entry	(int probeHashCode, 
						String probeClassName, 
						String probeMethodName, 
						String probeMethodDescriptor,
						String runtimeFullClassName, 
						String tracerEncoding, 
						ProbeInformation value, 
						final Entry next) {
			fProbeHashCode = probeHashCode;
			fProbeClassName = probeClassName;
			fProbeMethodName = probeMethodName;
			fProbeMethodDescriptor = probeMethodDescriptor;
			fRuntimeFullClassName = runtimeFullClassName;
			fTracerEncoding = tracerEncoding;
			fValue = value;
			fNext = next;
		}

		public boolean keyEquals(int probeHashCode, 
								 String probeClassName, 
								 String probeMethodName, 
								 String probeMethodDescriptor,
								 String runtimeFullClassName, 
								 String tracerEncoding) {
			// Every key part except the runtime class name is compared with != rather than equals.
			// Two strings with the same text but different objects therefore do not match, and the
			// lookup goes on to create a new entry.
			if ( fProbeHashCode != probeHashCode ||
				 fProbeClassName != probeClassName ||
				fProbeMethodName != probeMethodName ||
				fProbeMethodDescriptor != probeMethodDescriptor ||
				fTracerEncoding != tracerEncoding  ||
				!fRuntimeFullClassName.equals(runtimeFullClassName) )
				return false;
			else return true;
		}
	}

	public ProbeLookup (IProbeInformationCreator creatorRef) {
		
		fCreator = creatorRef;
		fTable = new Entry [ kDefaultInitialCapacity ];
		fCount = 0;
	}

	public ProbeInformation getProbeInformation (int probeStaticHashCode, 
												 String probeClassName, 
												 String probeMethodName, 
												 String probeMethodDescriptor, 												 
												 String runtimeFullClassName, 
												 Object callbackInvocationObject, 
												 String tracerEncoding) {
		// Mixes the runtime class name into the hash, so one static probe gets a separate entry
		// for each runtime class.
		probeStaticHashCode = 37 * probeStaticHashCode + runtimeFullClassName.hashCode();
		ProbeInformation knownProbeInformation = this.get(probeStaticHashCode, 
														   probeClassName, 
														   probeMethodName, 
														   probeMethodDescriptor, 
														   runtimeFullClassName, 
														   tracerEncoding);
		// The first lookup takes no lock. On a hit, no synchronization is needed.
		if (knownProbeInformation == null) {
			// cannot find this probe in the cache
			synchronized (this) {
				// check again while holding the lock
				knownProbeInformation = this.get(probeStaticHashCode, 
													probeClassName, 
													probeMethodName, 
													probeMethodDescriptor, 
													runtimeFullClassName, 
													tracerEncoding);
				// Checking again under the lock means two threads that miss at the same time
				// create and store only one ProbeInformation.
				if (knownProbeInformation == null) {
					knownProbeInformation = fCreator.IProbeInformationCreator_createProbeInformation(	probeClassName, 
																									probeMethodName, 
																									probeMethodDescriptor, 
																									runtimeFullClassName,
																									callbackInvocationObject,
																									tracerEncoding);
					put(probeStaticHashCode, 
						probeClassName, 
						probeMethodName, 
						probeMethodDescriptor, 
						runtimeFullClassName, 
						tracerEncoding, 
						knownProbeInformation);
				}
			}
		}
		return knownProbeInformation;
	}

	private void put	(int probeHashCode, 
						 String probeClassName, 
						 String probeMethodName, 
						 String probeMethodDescriptor, 
						 String runtimeFullClassName, 
						 String tracerEncoding, 
						 ProbeInformation value) {
		// Masking the sign bit keeps the index non-negative. For example, hash -1 becomes
		// 0x7FFFFFFF, and 2147483647 % 95 = 92.
		int index = (probeHashCode & 0x7FFFFFFF) % fTable.length;
		final Entry e = fTable[index];
		final Entry entry = new Entry(probeHashCode, 
									  probeClassName, 
									  probeMethodName, 
									  probeMethodDescriptor, 
									  runtimeFullClassName,
									  tracerEncoding, 
									  value, 
									  e);
		fTable[index] = entry; // the newly created entry becomes the head of the slot's entry chain
		fCount++;
		if (fCount > fTable.length * kLoadFactor) {
			this.rehash();
		}
	}

	private ProbeInformation get(int probeHashCode, 
								  String probeClassName, 
								  String probeMethodName, 
								  String probeMethodDescriptor, 
								  String runtimeFullClassName, 
								  String tracerEncoding) {
		final Entry[] table = fTable; // read the volatile table field only once
		for (Entry e = table[(probeHashCode & 0x7FFFFFFF) % table.length]; 
			 e != null; 
			 e = e.fNext) {
			if (e.keyEquals(probeHashCode, 
						   probeClassName, 
						   probeMethodName, 
						   probeMethodDescriptor, 
						   runtimeFullClassName, 
						   tracerEncoding)) {
				return e.fValue;
			}
		}
		return null;
	}

	private void rehash() {
		// The size grows as 2n+1, so 95 becomes 191 and the length stays odd.
		Entry[] newTable = new Entry[fTable.length * 2 + 1];
		for (int i = 0; i < fTable.length; i++) {
			for (Entry e = fTable[i]; e != null; e = e.fNext) {
				int newIndex = (e.fProbeHashCode & 0x7FFFFFFF) % newTable.length;
				Entry newNext = newTable[newIndex]; 
				// Entries are copied rather than relinked. Chains in the old array stay unchanged
				// for readers still walking them.
				Entry eCopy	= new Entry(e.fProbeHashCode, 
							 			e.fProbeClassName, 
							 			e.fProbeMethodName, 
							 			e.fProbeMethodDescriptor, 
							 			e.fRuntimeFullClassName, 
							 			e.fTracerEncoding, 
							 			e.fValue, 
							 			newNext);
				newTable[newIndex] = eCopy;
			}
		}
		// A single volatile write publishes the fully built table to readers.
		fTable = newTable;
	}

}
