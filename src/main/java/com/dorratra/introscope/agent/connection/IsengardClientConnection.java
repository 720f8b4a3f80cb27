/*
 * Wraps one client connection to a remote server. The constructor builds the client from the
 * transport settings, server locator, thread factory, feedback channel and listener. connect()
 * then opens it, callers reach its main post office and bean container through this object, and
 * tearDownConnection() closes it.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.thread.IThreadFactory;

import java.io.IOException;

public class IsengardClientConnection
{
	private final IModuleFeedbackChannel fFeedback;
	private final IsengardClient fIsengardClient;
	private final IIsengardClient fConnectionListener;
	private final String fClientTransportString;
	public IsengardClientConnection(
		TransportConfiguration transportConfig,
		ServerInstanceLocator	serverLocator,
		IThreadFactory		threadFactory,
		IModuleFeedbackChannel feedback,
		IIsengardClient connectionListener) throws IOException, IsengardException
	{
		// Both fields must be set before createClient runs, because it reads the feedback channel
		// and the listener from them; calling it first would hand the client nulls.
		fFeedback = feedback;
		fConnectionListener = connectionListener;
		fIsengardClient = createClient(transportConfig, serverLocator, threadFactory);
		// Host and port joined by a colon, e.g. a locator for localhost on port 5001 gives
		// "localhost:5001".
		fClientTransportString = serverLocator.getHostName() + ":" + serverLocator.getPort();
	}
	
	public void connect() throws IOException
	{
		// Registry caching is switched off on every call, before the connection is opened.
		fIsengardClient.setCacheRegistry(false);
		fIsengardClient.connect();
	}
	public PostOffice getPostOffice()
	{
		return fIsengardClient.getMainPO();
	}
	public void tearDownConnection()
	{
		fIsengardClient.close();
	}
	public String getClientTransportString()
	{
		return fClientTransportString;
	}
	public void addBean(Class beanClass, Object param) throws BeanActivationException
	{
		// Each bean is registered under the name "controller" with the given class, and param is
		// attached as its instance data; container failures surface as BeanActivationException.
		IsengardBeanDescriptor des = IsengardBeanDescriptor.getInitialBeanDescriptor("controller", beanClass);
		des.setInstanceData(param);
		BeanContainerCore core = fIsengardClient.getBeanContainer();
		core.addBean(des);
	}
	private IsengardClient createClient(
		TransportConfiguration transportConfig,
		ServerInstanceLocator	serverLocator,
		IThreadFactory		threadFactory) throws IsengardException
	{
		return new IsengardClient(
			getFeedbackChannel(), 
			"Agent",
			"WilyAgent1234",
			transportConfig,
			serverLocator,
			fConnectionListener,
			getClass().getClassLoader(),
			threadFactory);
	}
	private IModuleFeedbackChannel getFeedbackChannel()
	{
		return fFeedback;
	}
	public boolean isConnected()
	{
		// True only when the client exists and reports itself connected.
		if(fIsengardClient != null && fIsengardClient.isConnected())
		{
			return true;
		}
		return false;
	}
}
