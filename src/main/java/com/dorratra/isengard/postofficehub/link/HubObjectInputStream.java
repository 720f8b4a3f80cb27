package com.dorratra.isengard.postofficehub.link;

import com.dorratra.isengard.postoffice.PostOfficeHub;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/** Reads message objects, looking up unknown classes in the hub's registered class loaders. */
public class HubObjectInputStream extends ObjectInputStream {
	private final PostOfficeHub fHub;

	public HubObjectInputStream(InputStream in, PostOfficeHub hub) throws IOException {
		super(in);
		fHub = hub;
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		try {
			return super.resolveClass(desc);
		} catch (ClassNotFoundException e) {
			ClassLoader[] loaders = fHub == null ? new ClassLoader[0] : fHub.getClassLoaders();
			for (int i = 0; i < loaders.length; i++) {
				try {
					return Class.forName(desc.getName(), false, loaders[i]);
				} catch (ClassNotFoundException ignored) {
				}
			}
			ClassLoader context = Thread.currentThread().getContextClassLoader();
			if (context != null) return Class.forName(desc.getName(), false, context);
			throw e;
		}
	}
}
