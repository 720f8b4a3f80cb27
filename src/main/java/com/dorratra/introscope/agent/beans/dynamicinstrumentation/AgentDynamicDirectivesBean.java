/*
 * Takes a directive file from the server at run time and turns it into class redefinitions whose
 * outcome goes back to the server later. addDynamicDirectives checks the name, and through check
 * the content, before anything is written to disk. It then requires a transformer that can
 * redefine classes and a directives service, collects the service's directories through a
 * callback, opens the reply listener, writes the bytes and starts redefinition. The two
 * redefinition callbacks share the synchronized redefined and failed lists, and the completion
 * callback reads them to build the result it delivers.
 */
package com.dorratra.introscope.agent.beans.dynamicinstrumentation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentBeanNameListener;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.agent.transformer.Directives;
import com.dorratra.introscope.agent.transformer.dynamic.DynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesServiceCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IRedefinitionCallback;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicDirectivesService;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.classfile.NativeClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Remote bean through which the server adds directives at run time: the text is checked, written
 * into the first directory of introscope.autoprobe.dynamicinstrument.directivesDirectory, the
 * directives are read again and the loaded classes they change are redefined; the result goes back
 * to the server's notification.
 */
public class AgentDynamicDirectivesBean extends AAgentRemoteBean implements IAgentDynamicDirectivesService {
	/**
	 * Module tag used both for the info message logged here and for the reply listener's feedback.
	 */
	private static final Module kModule = new Module("DynamicDirectives");

	/**
	 * Names the remote interface of this bean, the same one the name listener below is built with.
	 */
	protected Class getServiceClass() {
		return IAgentDynamicDirectivesService.class;
	}

	/**
	 * On an agent name change, the listener passes the new name to executeOnNameChanged.
	 */
	protected INameChangeListener createChangeListener() {
		return new AAgentBeanNameListener(this, IAgentDynamicDirectivesService.class) {
			public void INameChangeListener_nameChanged(String agentName) {
				executeOnNameChanged(agentName);
			}
		};
	}

	/**
	 * Every check that can refuse the request runs before the file is written, so a refused
	 * request leaves the directives directory as it was.
	 */
	public void addDynamicDirectives(String fileName, byte[] directives, DynamicDirectivesNotification notification) throws IOException {
		IAgent agent = getAgent();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		// Only a bare file name ending in .pbd passes; a name such as sub/a.pbd or ..\a.pbd is
		// refused.
		if (fileName == null || !fileName.endsWith(".pbd") || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0)
			throw new IOException("Not a directive file name (name.pbd, without a directory): " + fileName);
		// Parses the text first, so a malformed file is refused before it reaches the directory or
		// the transformer.
		check(fileName, directives);
		// The cast gives access to the redefinition delegate, the directives service and the
		// instrumentation service used below.
		final DynamicInstrumentationTransformer transformer = (DynamicInstrumentationTransformer) agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
		// A null delegate and a disabled one both mean this JVM cannot redefine classes, so
		// nothing is written.
		if (transformer.getClassRedefinitionDelegate() == null || !transformer.getClassRedefinitionDelegate().isClassRedefinitionEnabled())
			throw new IOException("Dynamic instrumentation is not active: this JVM does not let the agent redefine classes");
		IDynamicDirectivesService service = transformer.getDynamicDirectivesService();
		// A null service means the agent profile sets no directives directory property.
		if (service == null)
			throw new IOException("Dynamic instrumentation is off: the agent profile sets no " + DynamicInstrumentationTransformer.kDirectivesDirectoryProperty);
		// Filled by the service's callback in the order the directories are reported; it is final
		// so the anonymous class can add to it.
		final List directories = new ArrayList();
		try {
			// Any exception from the service, checked or not, becomes an IOException that keeps
			// only the original message.
			service.addDynamicDirectiveCollection(transformer.getDynamicInstrumentationService(), NativeClassSchemaPolicy.getNativeClassSchemaPolicy(), new IDynamicDirectivesServiceCallback() {
				public void addToCollection(String directory) {
					directories.add(directory);
				}
			}, feedback);
		} catch (Exception e) {
			throw new IOException("Dynamic directive directories not available: " + e.getMessage());
		}
		final DynamicInstrumentationListener listener;
		try {
			// The listener is built before writing, so an unreachable notification endpoint
			// refuses the request while the disk is still unchanged.
			listener = new DynamicInstrumentationListener(feedback, kModule, getBeanContainer().getPostOffice(), notification);
		} catch (EndpointNotFoundException e) {
			throw new IOException("The server's notification cannot be reached: " + e.getMessage());
		}
		File file = new File((String) directories.get(0), fileName);
		// Replaces any file of the same name; the finally block closes the stream even when the
		// write fails.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(directives);
		} finally {
			out.close();
		}
		feedback.info(kModule, "Directive file " + file + " received from the server; redefining the classes it changes");
		// The callbacks below add to and remove from these lists, so both are wrapped for access
		// from other threads.
		final List redefined = Collections.synchronizedList(new ArrayList());
		final List failed = Collections.synchronizedList(new ArrayList());
		// Read once here, so every result names the agent as it was when the file arrived.
		final String agentName = getQualifiedAgentName();
		// A false return means redefinition never began, and that case is handled below.
		boolean started = transformer.initializeDynamicInstrumentation(new IRedefinitionCallback() {
			public void executeOnComplete(boolean success) {
				// Normal status only when the transformer reports success and no class was
				// refused; for example, success with one unsupported class still gives the
				// unable-to-redefine status.
				DynamicDirectivesResult result = new DynamicDirectivesResult(success && failed.isEmpty() ? DynamicInstrumentationResult.kNormalStatus : DynamicInstrumentationResult.kUnableToRedefineClassStatus);
				result.setAgentName(agentName);
				// The lists print as bracketed names, for example redefined [a.B], not redefined
				// [c.D (reason)].
				result.setVerboseCause("redefined " + redefined + (failed.isEmpty() ? "" : ", not redefined " + failed));
				listener.deliverResult(result);
			}
		}, new IClassRedefinitionCallback() {
			public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream classData) {
				redefined.add(redefinedClass.getName());
			}

			public void executeOnUnsupportedOperation(UnsupportedDIOperationException cause, Class candidateClass, ByteArrayInputStream classData) {
				// A refused class is removed from redefined and added to failed with its cause.
				redefined.remove(candidateClass.getName());
				failed.add(candidateClass.getName() + " (" + cause.getMessage() + ")");
			}
		});
		// When redefinition did not start, the listener still gets a not-active result carrying
		// the agent name.
		if (!started)
			listener.deliverResult(new DynamicDirectivesResult(DynamicInstrumentationResult.kDynamicInstrNotActive).setAgentName(agentName).setVerboseCause("redefinition did not start"));
	}

	/** Reads the text on its own; any directive the reader ignores refuses the whole file with the reader's messages. */
	static void check(String fileName, byte[] directives) throws IOException {
		// Collects the reader's messages in order, joined by '; '.
		final StringBuffer errors = new StringBuffer();
		IModuleFeedbackChannel collector = new SimpleModuleFeedbackChannel("DynamicDirectives") {
			// Enables only levels that compare at or above WARN, so lower-level messages are not
			// collected.
			public boolean isLogEnabled(SeverityLevel level, Module module) {
				return level.compareTo(SeverityLevel.WARN) >= 0;
			}

			protected void write(SeverityLevel level, Module module, String message, Throwable throwable) {
				// The separator goes in only after the first message, giving for example "a; b";
				// the throwable is not kept.
				errors.append(errors.length() == 0 ? "" : "; ").append(message);
			}
		};
		Directives parsed = new Directives();
		// Null content is read as empty text, and the bytes are decoded as UTF-8.
		parsed.load(new InputStreamReader(new ByteArrayInputStream(directives == null ? new byte[0] : directives), "UTF-8"), fileName, collector);
		// finish runs before the error test, so messages it reports also refuse the file.
		parsed.finish(collector);
		if (errors.length() > 0)
			throw new IOException(errors.toString());
		// A file that parses without messages but yields no directive is still refused.
		if (parsed.isEmpty())
			throw new IOException("No trace or replace directive in " + fileName);
	}
}
