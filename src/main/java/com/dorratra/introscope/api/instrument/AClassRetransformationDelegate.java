/*
 * Retransforms a loaded class through Instrumentation. On success it reads the class's bytes back,
 * saves them through the shared ClassRedefinitionWriter and hands them to the redefinition
 * callback. If the JVM rejects retransformation as unmodifiable, it falls back to the parent
 * class's redefinition path instead. Other errors, except ThreadDeath, are logged as a warning
 * naming the class and its loader, with the stack trace at debug. Debug messages appear only when
 * debug is enabled for this module.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public class AClassRetransformationDelegate extends AClassRedefinitionDelegate
{
	private static final Module kModule = new Module("ClassRetransformationDelegate]");
	private final ClassRedefinitionWriter fClassRedefinitionWriter;

	public AClassRetransformationDelegate(Instrumentation t, IAgent agent)
	{
		super(t, agent);
		// Shared writer; the first call that has a non-null agent registers its save-to-disk
		// configuration properties.
		fClassRedefinitionWriter = ClassRedefinitionWriter.getClassRedefinitionWriter(fAgent);
	}

	protected void doClassRedefinition(Instrumentation fInstrumentation, IModuleFeedbackChannel fFeedback,
			IStringLocalizer fLocalizer, int fClassFileSizeLimit, Class cls, IClassRedefinitionCallback callback) throws IOException,
			ClassNotFoundException, UnmodifiableClassException
	{
		boolean isModifiableClass = fInstrumentation.isModifiableClass(cls);
		boolean isDebugEnabled = fFeedback.isDebugEnabled(kModule);
		
		// The up-front throw happens only with debug on. With debug off, an unmodifiable class
		// still goes to retransformClasses, and the exception it throws leads to the redefinition
		// fallback.
		if (!isModifiableClass && isDebugEnabled)
		{
			fFeedback.debug(
				kModule,
				"Class " + cls.getName() + " is not going to be retransformed, because the class is unmodifiable.");
			throw new UnmodifiableClassException(cls.getName());
		}
		
		try
		{
			try
			{
				fInstrumentation.retransformClasses(cls);
			}
			catch (UnmodifiableClassException e)
			{
				fFeedback.info(kModule, "Class " + cls.getName() + " has not been retransformed, because the JVM threw "
						+ "UnmodifiableClassException. Using redefinition.");
				// Returns right after the parent's redefinition, so the byte readback below is
				// skipped.
				super.doClassRedefinition(fInstrumentation, fFeedback, fLocalizer, fClassFileSizeLimit, cls, callback);
				return;
			}

			try
			{
				byte[] classBytes = null;

				// Reads the bytes after retransformation, bounded by fClassFileSizeLimit; null
				// means they could not be obtained.
				classBytes = ByteClassUtil.getBytesForClass(cls, fClassFileSizeLimit, fFeedback);

				if (classBytes != null)
				{
					// Only bytes that begin with the class-file magic number are saved and passed
					// to the callback; anything else is skipped with a debug note.
					if (ByteClassUtil.byteArrayToInt(classBytes, 0) == (int) 0xCAFEBABE)
					{
						ByteArrayInputStream stream = new ByteArrayInputStream(classBytes);
						// Saving runs before the callback, so the file on disk shows the bytes the
						// callback receives.
						fClassRedefinitionWriter.saveRetransformedClass(cls, classBytes);
						callback.executeOnRedefinition(cls, stream);

						if (isDebugEnabled)
						{
							fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class", cls.getName()));
						}
					}
					else
					{
						if (isDebugEnabled)
						{
							fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
								"Redefined_Class_Skipped", cls.getName()));
						}
					}
				}
				else
				{
					if (isDebugEnabled)
					{
						fFeedback.debug(kModule, "Could not obtain class bytes for the class -" + cls.getName());
					}
				}
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable t)
			{
				// The loader is appended to tell apart same-named classes from different loaders.
				String message = "Unexpected exception when getting bytes for " + cls.getName() + ";"
						+ cls.getClassLoader();
				fFeedback.warn(kModule, message);
				fFeedback.debug(kModule, message, t);
			}
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			String message = "Unexpected exception when retransforming " + cls.getName() + ";"
					+ cls.getClassLoader();
			fFeedback.warn(kModule, message);
			fFeedback.debug(kModule, message, t);
		}
	}

}
