package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.util.adt.BlockingQueue;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * This queue handles IAgentCommands.  It allows us to decouple the
 * leveraging and marshalling of data from actually sending it over the wire
 * to the server.
 * Notice that in our current configuration IAgentCommands usually represent
 * operations that deal with a complete time slice of metric data.
 */
class ReportingQueue implements IServerConnectionNotification
{
	/**
	 * Shared by every instance and used both as the feedback module and as the queue's name.
	 */
	private static Module sModule = new Module("ReportingQueue");

	private static final String kSizeName = "introscope.agent.reportingqueue.size";
	private static final int kSizeDefault = 100;
	
    private final BlockingQueue fQueue;
    /**
     * Written only through the size property's set() callback, never directly.
     */
    private int fSize;
    
	// ...if we just connected, big reset has occurred, we wait
	// for initial timeslice before continuing queuing.
	private boolean fIsWaitingForInitialTimeSlice;

	/**
	 * False until the first connectionUp(), so commands added before any connection are dropped.
	 */
	private boolean fEnqueuingCommands;
	private final IStringLocalizer fLocalizer;
	private final IModuleFeedbackChannel fFeedback;

    public ReportingQueue(ConfigurationManager manager, IStringLocalizer localizer, IModuleFeedbackChannel feedback)
    {
    	fLocalizer = localizer;
    	fFeedback = new DelegatingFeedbackChannel(feedback, sModule);
    	fQueue = new BlockingQueue(sModule.getName(), fFeedback);
    	
    	PositiveIntegerConfigurationProperty sizeProperty = new PositiveIntegerConfigurationProperty(
   			kSizeName
			, new Integer(kSizeDefault)
    		, fFeedback
    		, sModule
    		, localizer)
    	{	
    		public void set(Object x)
			{
				fSize = ((Integer)x).intValue();
			}
		};
		// Passing true here is relied on to call set() right away, because the next line reads
		// fSize; if it did not, the limit would be taken from the default int 0.
		manager.add(sizeProperty, true);
		
		// The limit is applied once, so later changes to the size property do not resize this
		// queue.
		fQueue.setLimit(fSize);
        fQueue.setDebuggingFeature("com.dorratra.util.adt.LimitingQueue.log.drops", null, new Integer(1));
    }

	/**
	 * agentBridge is not used here; each command already carries its own bridge.
	 */
	public boolean add(IAgentCommand command, IAgentBridgeService agentBridge)
	{
		if(shouldDropData(command))
		{
			return false;
		}
        // Since this is a limiting queue it may, depending on the current size
        // and its "limit", refuse to accept this item.
		return fQueue.enqueue(command);
    }

	/**
	 * Returns false when the dequeue throws, for example on interrupt or when nothing arrives
	 * within the 1L wait, so the caller can loop. Exceptions from the command itself reach the
	 * caller.
	 */
	public boolean handleNextAgentCommand() throws Exception
	{
		IAgentCommand command = null;
    	try
    	{
			command = (IAgentCommand)fQueue.interruptableDequeue(1L);
		}
		catch(Exception e)
		{
			return false;
		}
		// Runs outside any lock on this queue, so adders are not blocked while data is sent.
		command.handleAgentCommand();
		return true;
	}

    public void clear()
    {
    	fQueue.removeAllElements();
    }
    
	/**
	 * Clears first and only then waits for the initial timeslice, so nothing from before the reset
	 * can be sent afterwards.
	 */
	public void connectionUp()
	{
		clear();
		setEnqueuingStartingWithInitialTimeslice();
	}
	public void connectionDown()
	{
    	// Enqueuing is stopped before clearing; if the order were swapped, an add slipping in
    	// between would survive into the dead connection.
    	setEnqueuingCommands(false); // decouple agent processing from the network
    	clear(); // throw out any old data, like after a disconnect
	}
	/**
	 * Synchronized so that the test of both flags and the switch to "found" happen as one step
	 * with respect to connectionUp and connectionDown.
	 */
	private synchronized boolean shouldDropData(IAgentCommand command)
	{
		final boolean dropData;
        /*
         * Data flow control.
         */
        if (!isEnqueuingCommands())
        {
    		getFeedbackChannel().trace("dropping data.");

			// dropping data, so we can decouple the agent processing from
			// the wire until we reestablish a connection with the server and
			// we get the big reset.
			dropData = true;
        }
        else if (isWaitingForInitialTimeSlice())
        {
            /*
             *  protect against enqueuing metric data associated to old metricId's
             *  after BigReset operation.  Drop command if it's
             *  not an initial Timeslice.
             */
			if (!isInitialTimeslice(command))
			{
				getFeedbackChannel().trace("dropping data: not an initial timeslice");

				dropData = true;
			}
			else
			{
				setFoundInitialTimeslice();

				/*
				 * Now get rid of all the MetricID information and only put
				 * the contents of the initial timeslice on the queue.
				 */
				clear();		

				dropData = false;
			}
        }
		else
		{
			dropData = false;
		}
		return dropData;
    }
	private boolean isInitialTimeslice(IAgentCommand command)
	{
		if (command instanceof TimesliceAgentCommand && ((TimesliceAgentCommand)command).isFirstTimeslice())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	private IModuleFeedbackChannel getFeedbackChannel()
	{
		return fFeedback;
	}
	private synchronized boolean isEnqueuingCommands()
	{
		return fEnqueuingCommands;
	}
	private synchronized void setEnqueuingStartingWithInitialTimeslice()
	{
		fIsWaitingForInitialTimeSlice = true;
		setEnqueuingCommands(true);
	}
	private synchronized boolean isWaitingForInitialTimeSlice()
	{
		return fIsWaitingForInitialTimeSlice;
	}
	private synchronized void setFoundInitialTimeslice()
	{
		fIsWaitingForInitialTimeSlice = false;
	}
	private synchronized void setEnqueuingCommands(boolean b)
	{
		fEnqueuingCommands = b;
	}
}
