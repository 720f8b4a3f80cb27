package com.dorratra.util.io;

/** Marks a class that externalizes itself through a constructor taking its input. */
public interface IConstructorExternalizable {
}
