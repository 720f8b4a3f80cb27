/*
 * Serializes and deserializes the objects that travel over links. On the output side,
 * replaceObject swaps each IConstructorExternalizable for an ExternalizedObject that holds the
 * class name and the bytes its writeExternal produced. On the input side, resolveObject turns that
 * placeholder back into an instance by calling the class's ObjectInput constructor on a nested
 * stream over those bytes. A class the default loader cannot find is looked up in the hub's class
 * loaders, then in the thread's context loader.
 */
package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;

/** Reads message objects, looking up unknown classes in the hub's registered class loaders. */
public class HubObjectInputStream extends ObjectInputStream {
	private final PostOfficeHub fHub;

	public HubObjectInputStream(InputStream in, PostOfficeHub hub) throws IOException {
		super(in);
		fHub = hub;
		// Without this, resolveObject is never called, and ExternalizedObject placeholders would
		// reach the reader unchanged.
		enableResolveObject(true);
	}

	/**
	 * Writes message objects; an {@link IConstructorExternalizable} goes as its class name and what
	 * its writeExternal wrote, and is read back through its constructor taking an ObjectInput.
	 */
	public static ObjectOutputStream newOutputStream(OutputStream out) throws IOException {
		return new ObjectOutputStream(out) {
			{
				enableReplaceObject(true);
			}

			protected Object replaceObject(Object obj) throws IOException {
				if (!(obj instanceof IConstructorExternalizable)) return obj;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The nested stream comes from newOutputStream itself, so any
				// IConstructorExternalizable that writeExternal writes is also replaced,
				// recursively.
				ObjectOutputStream data = newOutputStream(bytes);
				try {
					// writeExternal is found by reflection, so the class needs a public
					// writeExternal(ObjectOutput). Any reflective failure, or any exception it
					// throws, becomes an IOException that names the class.
					obj.getClass().getMethod("writeExternal", ObjectOutput.class).invoke(obj, data);
				} catch (Exception e) {
					throw new IOException("Cannot externalize " + obj.getClass().getName() + ": " + e);
				}
				// Closing flushes the nested stream, so the byte array holds the complete data.
				data.close();
				return new ExternalizedObject(obj.getClass().getName(), bytes.toByteArray());
			}
		};
	}

	protected Object resolveObject(Object obj) throws IOException {
		if (!(obj instanceof ExternalizedObject)) return obj;
		ExternalizedObject externalized = (ExternalizedObject) obj;
		try {
			Class type;
			try {
				// Tries the loader of this class first, without initializing the class. Only a
				// ClassNotFoundException leads to the hub's loaders.
				type = Class.forName(externalized.fClassName, false, getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				type = loadClass(externalized.fClassName);
			}
			// Only implementers of IConstructorExternalizable get their ObjectInput constructor
			// called. Any other named class ends in an IOException.
			if (!IConstructorExternalizable.class.isAssignableFrom(type)) throw new IOException("Not an IConstructorExternalizable: " + externalized.fClassName);
			// The nested input stream gets the same hub, so classes inside the data resolve
			// through the same loaders.
			return type.getConstructor(ObjectInput.class).newInstance(new HubObjectInputStream(new ByteArrayInputStream(externalized.fData), fHub));
		} catch (Exception e) {
			throw new IOException("Cannot read " + externalized.fClassName + ": " + e);
		}
	}

	/** An IConstructorExternalizable on the wire. */
	static final class ExternalizedObject implements Serializable {
		private static final long serialVersionUID = 1L;
		final String fClassName;
		final byte[] fData;

		ExternalizedObject(String className, byte[] data) {
			fClassName = className;
			fData = data;
		}
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		try {
			return super.resolveClass(desc);
		} catch (ClassNotFoundException e) {
			return loadClass(desc.getName());
		}
	}

	private Class loadClass(String name) throws ClassNotFoundException {
		// With no hub, the loop is skipped and only the context class loader is tried. Its
		// ClassNotFoundException reaches the caller.
		ClassLoader[] loaders = fHub == null ? new ClassLoader[0] : fHub.getClassLoaders();
		for (int i = 0; i < loaders.length; i++) {
			try {
				return Class.forName(name, false, loaders[i]);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
	}
}
