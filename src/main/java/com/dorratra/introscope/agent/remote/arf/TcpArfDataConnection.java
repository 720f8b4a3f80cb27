/*
 * Carries data-connection messages over a TCP socket, one per line, reading through fIn and
 * writing through an autoflushing PrintWriter. Its constructors handle accepted and dialled
 * sockets the same way as the command connection. pingConnection answers false and pingResponse
 * does nothing.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class TcpArfDataConnection extends ArfDataConnection
{
	private PrintWriter fOut;
	private BufferedReader fIn;
	private Socket fSocket;
	
	
	
	/**
	 * Constructor for connections accepted on the server side.
	 * 
	 * @param agent
	 * @param socket
	 * @param input
	 * @param connectMessage
	 * @throws ArfException
	 * @throws IOException
	 */
	public TcpArfDataConnection (IAgent agent, Socket socket, BufferedReader input, String connectMessage) throws ArfException, IOException
	{
		// The handshake line goes to the superclass, which may throw ArfException; unlike the
		// command connection, no peer address or host name is recorded.
		super(agent, connectMessage);
		fSocket = socket;
		fOut = new PrintWriter(socket.getOutputStream(), true);
		fIn = input;
		if (fIn == null) 
			fIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	
	
	/**
	 * Constructor for connections initiated by this client side.
	 * 
	 * @param agent
	 * @param socket
	 * @throws IOException
	 */
	public TcpArfDataConnection (IAgent agent, Socket socket) throws IOException
	{
		super(agent);
		fOut = new PrintWriter(socket.getOutputStream(), true);
    	fIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));			
	}
	
	
	
	protected void writeToTransport(String message)
    {
        if (fOut != null) {
			// println on the autoflushing writer flushes each message and ends it with the
			// platform line separator, unlike the command connection's fixed "\n".
			fOut.println(message);	        	
		}
    }

    
    
    
	protected boolean pingConnection()
    {
        return false;
    }
    
	protected void pingResponse()
    {
    }
	
	
	
	protected String waitForNextMessage()
	{
		try
		{
			// Returns null at end of stream; on an IOException the listener gets the error with
			// null text, the connection is closed, and null is returned too.
			return fIn.readLine();
		} catch (IOException e)
		{
			if (fListener != null) 
				fListener.processMessageError(this, null, new ArfException(e.getMessage()));

			// TODO: closing connection...
			close();
			return null;
		}
	}

	
	
    public String toString()
    {
        return "TcpArfDataConnection " + (isClient() ? "Client" : "Server");
    }

    
	protected void closeConnection()
	{
        try
		{
			if (fOut != null) fOut.close();
			if (fSocket != null) fSocket.close();
		} catch (IOException e)
		{
		}
		// Nulling the streams turns later writes into no-ops; errors while closing are ignored.
		fIn = null;
		fOut = null;
		fSocket = null;
	}
}
