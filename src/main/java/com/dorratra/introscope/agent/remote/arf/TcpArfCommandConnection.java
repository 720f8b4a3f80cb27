/*
 * Carries command-connection messages over a TCP socket, one message per line. The server-side
 * constructor takes over an accepted socket together with the reader that already consumed its
 * handshake, and the client-side one wraps a socket it dialled. waitForNextMessage reads the next
 * line, writeToTransport sends one, and closeConnection releases the streams.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class TcpArfCommandConnection extends ArfCommandConnection
{
	private PrintWriter fOut;
	private BufferedReader fIn;
	private Socket fSocket;


	/**
	 * connMsg is the handshake line, passed to the superclass, which may reject it with
	 * ArfException. The peer's address and host name are recorded, and getHostName may perform a
	 * reverse DNS lookup. A null input makes a fresh reader on the socket.
	 */
	public TcpArfCommandConnection(IAgent agent, Socket socket, BufferedReader input, String connMsg) throws ArfException, IOException
	{
		super(agent, connMsg);
		fSocket = socket;
		InetAddress addr = fSocket.getInetAddress();
		fIpAddr = addr.getHostAddress();
		fHost = addr.getHostName();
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
	public TcpArfCommandConnection(IAgent agent, Socket socket) throws IOException
	{
		super(agent);
		fOut = new PrintWriter(socket.getOutputStream(), true);
    	fIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}
	
	
	// ---------------------------------------------------------

	
	protected String waitForNextMessage()
	{
		try
		{
			// Returns null at end of stream; on an IOException the listener gets the error with
			// null text, the connection is closed, and null is returned as well.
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


	
	// ---------------------------------------------------------

	
    protected void writeToTransport(String message)
    {
        if (fOut != null) {
			// The PrintWriter autoflushes only on println, printf or format, so print needs the
			// explicit flush; appending "\n" fixes the line ending regardless of platform.
			fOut.print(message + "\n");
        	
        	fOut.flush();
        }
    }

    public String toString()
    {
        return "TcpArfCommandConnection " + (isClient() ? "Client" : "Server");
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
		// Nulling the fields turns later writeToTransport calls into no-ops; IOExceptions from
		// closing are ignored.
		fIn = null;
		fOut = null;
		fSocket = null;
	}
}
