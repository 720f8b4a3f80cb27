/*
 * Serves dynamic-directive requests from a fixed list of directories given at construction,
 * creating each directory that is missing. Collection requests hand every directory to the
 * caller's callback and report result code 0. PBD and single-directive requests do no work and
 * answer with result code 102.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.File;
import java.io.IOException;

public class ADynamicDirectivesService implements IDynamicDirectivesService
{
	String[] directories;
	
	public ADynamicDirectivesService(IAgent agent, String[] input)
	{
		directories = input;
		for (int i = 0; i < directories.length; i++)
		{
			// The appended dummy file name makes the configured directory the parent path that
			// checkExistDirectory tests.
			checkExistDirectory(directories[i] + File.separator + "dummy");
		}
	}
	
	private void checkExistDirectory(String path)
	{
		if (!new File(new File(path).getParent()).exists())
		{
			// File.mkdir creates only the last path element, so a directory whose parent is absent
			// is not created.
			new File(new File(path).getParent()).mkdir();
		}
	}

	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, java.lang.String label, boolean permanentOnly, IDynamicInstrumentationService dynamicInstrumentationService,
			IClassSchemaPolicy policy, IModuleFeedbackChannel feedback)
	{
		(listener).deliverResult(new DynamicDirectivesResult(102));
	}

	public DynamicDirectivesResult addDynamicDirectiveCollection(IDynamicInstrumentationService dynamicInstrumentationService,
							IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback) throws ALocalizableException, IOException
	{
		for (int i = 0; i < directories.length; i++)
			collectionCallback.addToCollection(directories[i]);
		
		return new DynamicDirectivesResult(0);
	}

	public DynamicDirectivesResult addDynamicInstrumentationDirective(int id,
			IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy,
			IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback)
	{
		return new DynamicDirectivesResult(102);
	}
}
