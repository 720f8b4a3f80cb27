/*
 * Writes sustainability reports as comma-separated files into a directory taken from agent
 * configuration. onChange resolves the directory on construction and on every configuration
 * change, and a null path switches writing off. The service's heartbeat extractor calls log with
 * sorted SustainabilityReportEntry objects. Each call to log creates a new file with a header row
 * and one row per entry.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class SustainabilityReportLogger implements IConfigurationListener, ISustainabilityReportLogger
{

	/**
	 * Property naming the report directory; a relative value is resolved against the resource
	 * given to the constructor.
	 */
	static final String kSustainabiliyMetricsPropertyReportsBasename = "com.dorratra.introscope.agent.sustainabilitymetrics.report.basedir";

	private static final String baseFileName;
	static
	{
		baseFileName = "MetricReport.cvs";
	}

	private final IResource fResource;

	private final IAgent fAgent;

	/**
	 * Report directory, or null when the property is unset; volatile so a value stored by onChange
	 * is seen by log on another thread.
	 */
	private volatile String filePath;

	SustainabilityReportLogger(final IAgent agent_, final IResource resource_)
	{

		this.fAgent = agent_;
		this.fResource = resource_;
		if (this.fAgent != null)
		{
			// Reads the current properties once, so the directory is known before any change
			// notification arrives.
			onChange(this.fAgent.IAgent_getIndexedProperties());
		}
	}

	public void onChange(final IndexedProperties newProps_)
	{
		if ((this.fAgent != null) && (this.fResource != null))
		{
			String appenderFilePath = newProps_.getTrimmedProperty(kSustainabiliyMetricsPropertyReportsBasename);
			if (appenderFilePath == null)
			{
				this.fAgent.IAgent_getModuleFeedback().debug(SustainabilityService.kModule, "The property "
						+ kSustainabiliyMetricsPropertyReportsBasename
						+ " is not specified. Reports will not be written for sustainability metrics");
				filePath = null;
				return;
			}
			final File testAbsolutePath = new File(appenderFilePath);
			final boolean isAbsolute = testAbsolutePath.isAbsolute();
			if (!isAbsolute)
			{
				// The service passes the agent's configuration resource here, so relative
				// directories are taken relative to that location.
				final IResource logResource = FileBasedResource.getRelativeResource(appenderFilePath, this.fResource);
				appenderFilePath = logResource.IResource_getLocation();
			}

			fAgent.IAgent_getModuleFeedback().warn(SustainabilityService.kModule,
					"The metric reports will be written to " + appenderFilePath);
			filePath = appenderFilePath;

		}
	}

	public void log(final List result)
	{
		// no report directory configured
		if (filePath == null)
			return;
		try
		{
			// Each call writes a new file named by the current millis, for example
			// 1234.MetricReport.cvs, so reports from different milliseconds do not overwrite each
			// other.
			final String fileName = String.valueOf(System.currentTimeMillis()) + "." + baseFileName;
			final File f = new File(filePath, fileName);
			final FileOutputStream fos = new FileOutputStream(f);
			final PrintWriter w = new PrintWriter(fos);
			
			// One row per entry in list order, which the service sorts beforehand; columns follow
			// this header.
			w.println("Runtime Class Name,Class Name,Method Name, Number of Tracers, Total time traced (ns), Total time in tracers (ns), percentage overhead");
			Iterator i = result.iterator();
			while (i.hasNext())
			{
				final SustainabilityReportEntry ri = (SustainabilityReportEntry)i.next();
				w.print(ri.getInfo().getProbeIdentification().getRuntimePackageAndClassName());
				w.print(",");
				w.print(ri.getInfo().getProbeIdentification().getProbeClassName());
				w.print(",");
				w.print(ri.getInfo().getProbeIdentification().getProbeMethodName());
				w.print(",");
				w.print(ri.getInfo().getTracerCount());
				w.print(",");
				w.print(ri.getTotal());
				w.print(",");
				w.print(ri.getInTracers());
				w.print(",");
				w.println(ri.getPercentage());
			}
			w.flush();
			fos.flush();
			fos.close();
		}
		catch (final ThreadDeath td)
		{
			// ThreadDeath is rethrown so thread stops still take effect; any other failure is only
			// logged at debug level, and that report is dropped.
			throw td;
		}
		catch (final Throwable t)
		{
			fAgent.IAgent_getModuleFeedback().debug(SustainabilityService.kModule, "error while writing sustainability report", t);
		}
	}
}
