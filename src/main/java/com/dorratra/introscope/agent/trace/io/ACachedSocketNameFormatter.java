package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.WilyStringBuilder;

import java.net.InetSocketAddress;

/**
 * Caches formatted socket metric names in the InvocationData, one entry per metric position, so
 * host lookup and placeholder replacement run only once per invocation and position.
 */
public abstract class ACachedSocketNameFormatter extends ASocketNameFormatter implements ISocketNameFormatter {

    public ACachedSocketNameFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * Returns null when name or socket info is null, or when any error occurs; callers must handle
     * null.
     */
    @Override
    public String ISocketNameFormatter_format(String name, InvocationData data, int socketMetricPosition) 
    {
        String result = null;
        try 
        {
        		//check if we cached anything in the invocation data
        		result =  existsCachedResource(socketMetricPosition, data);
        		
        		//if we didn't cache anything yet
        		if (result==null)
        		{
        			//do the whole formatting 
        			final ResourceAndAddress socketInfo = getResourceAndAddress(data);
                if ((name == null) || (socketInfo == null)) 
          		{
          			if (fFeedback.isDebugEnabled()) 
          			{
          				// data.getInvocationObject() is dereferenced here and could throw; the
          				// Throwable handler below absorbs that.
          				fFeedback.debug(fModule, "Name and/or SocketInfo null: name=" + name + ", socketInfo=" + socketInfo + ", invocation object=" + (data != null ? data.getInvocationObject().toString() : "null"));
          			}
          		}
          		else{
          			//create the cache in the invocation data
          			initializeCachedResource(data, socketInfo);
          			
          			//build the metric with host name and port filled in
          			WilyStringBuilder bldr = buildMetric(name,socketInfo);
          		
             	String bldrString = bldr.toString();
             	
          			//update the cache with the built string bldrString
                  updateCachedResource(name, data, bldrString, socketMetricPosition);
                  
             	//return the formatted metric
          			result = calculateMetricNameFromBuilderString(bldrString, name);
          		}
        		}
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so thread stopping still works; every other Throwable is
            // swallowed so formatting never fails the instrumented call.
            throw td;
        } catch (Throwable t) {
            // don't want logging problems to have an effect on the caller
            try {
                fFeedback.error(fModule, "An error occurred formatting socket name.");
                fFeedback.verbose(t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable x) {
            }
        }
        return result;
    }

	/**
	 * A cache hit for this position skips all formatting, so later changes to the name are not
	 * seen within the same invocation.
	 */
	private final String existsCachedResource(int position, InvocationData data) {
		String result=null;
		SocketFormatMetricsCache cachedResource = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
		if (cachedResource!=null)
			result = cachedResource.getFormattedMetrics(position);
		return result;
	}
	
	/**
	 * calculate the final metric name from the built string and the metric name
	 */
	protected abstract String calculateMetricNameFromBuilderString(String builderString, String name);
	
	/**
	 * update the cache of the InvocationData with the formated values
	 * this method is called within the ACachedSocketNameFormatter.ISocketNameFormatter_format() method
	 */
	protected abstract void updateCachedResource(String name, InvocationData data, String builderString, int socketMetricPosition);

	/**
	 * Creates the cache only once and keeps an existing one; it resolves the host name and IP up
	 * front.
	 */
	private void initializeCachedResource(InvocationData data, ResourceAndAddress socketInfo) {
		SocketFormatMetricsCache cachedResource = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
		if (cachedResource==null) 
		{
				InetSocketAddress address = socketInfo.getAddress();
				if (address!=null)
				{
					cachedResource = new SocketFormatMetricsCache(AddressHostNameHelper.getHostName(address),address.getAddress().getHostAddress(),address.getPort());
					data.setPartialSocketFormattedName(cachedResource);
				}
		}
	}
    
	/**
	 * method to be overridden in order to format the metric object
	 * @param resourceName
	 * @param name
	 * @return the metric, possibly containing the {hostname} and {port} marks
	 */
	protected abstract String getFormattableMetric(String resourceName, String name); 

	/**
	 * Build a metric substituting the reserve marks like {hostname} or {port} with the right substitutions 
	 * @param name
	 * @param socketInfo
	 * @return the WilyStringBuilder holding the built metric
	 */
    private final WilyStringBuilder buildMetric(String name,ResourceAndAddress socketInfo) {

        String resourceName = socketInfo.getResourceName();
        InetSocketAddress address = socketInfo.getAddress();
        // build the name of the metric by replacing the host name and port placeholders
        WilyStringBuilder bldr = NameFormatterBuilder.get();
        bldr.setString(getFormattableMetric(resourceName,name));
        // Only the first occurrence of each placeholder is replaced; for example, "{port}:{port}"
        // with port 80 becomes "80:{port}".
        int i = bldr.indexOf(kHostNamePlaceHolder);
        if (i >= 0) 
        {
            bldr = bldr.replace(i, i + kHostNamePlaceHolder.length, AddressHostNameHelper.getHostName(address));
        }
        i = bldr.indexOf(kPortPlaceHolder);
        if (i >= 0) 
        {
            // A null address with a port placeholder throws NullPointerException, which the caller
            // catches and turns into null.
            bldr = bldr.replace(i, i + kPortPlaceHolder.length, Integer.toString(address.getPort()));
        }
        
        return bldr;
	}
}
