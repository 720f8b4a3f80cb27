/*
 * Supplies the TCP socket layer for ARF. initServer opens a listening socket, optionally bound to
 * the loopback address only. waitForNextConnection accepts one client, reads its handshake line
 * and wraps the socket in a command or data connection, while createArfCommandConnection and
 * createArfDataConnection dial out to a host:port address. Failures are logged through fFeedback
 * and turned into false or null results; the only checked exception let through is SocketException
 * from accept, which a blocked accept throws once closeServer closes the socket. initServer must
 * succeed before waitForNextConnection or closeServer are called.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A Socket based implementation of {@link AArfTransport}. TCPArfTransport
 * relies on a ServerSocket to accept new connections and on Sockets
 * to create new connections.
 * Creation of Sockets can be limited to the local host only by instantiating
 * TCPArfTransport with fLocalHostOnly set to <code>true</code>.  
 *
 */
public class TCPArfTransport extends AArfTransport
{
	private final int fServerPort;
	private final boolean fLocalHostOnly;

	private ServerSocket fServerSocket;

	
	
	/**
	 * With no port given, fServerPort is -1 and connections are limited to the local host.
	 */
	public TCPArfTransport(IAgent agent)
	{
		super(agent);
		fServerPort = -1;
		fLocalHostOnly = true;
	}

	/**
	 * Remote connections stay refused unless the three-argument constructor is used with true.
	 */
	public TCPArfTransport(IAgent agent, int port)
	{
		this(agent, port, false);
	}

	
	
	public TCPArfTransport(IAgent agent, int port, boolean acceptRemoteConnections)
	{
		super(agent);
		fServerPort = port;
		fLocalHostOnly = !acceptRemoteConnections;
	}

	
	public boolean initServer()
	{
		try
		{
        	// InetAddress.getByName(null) yields the loopback address, so binding to it admits
        	// only local clients; a backlog of 0 makes ServerSocket use its default queue length.
        	if (! fLocalHostOnly)
				fServerSocket = new ServerSocket(fServerPort);
	    	else // setting inet address accepts connections from local machine only
	    		fServerSocket = new ServerSocket(fServerPort, 0, InetAddress.getByName(null));
			return true;
		}
		catch (IOException e)
		{
			fFeedback.error(kModule, "Cannot create server socket on port " + fServerPort + ": " + e.getMessage());
			fFeedback.debug(kModule, "ServerSocket(): ", e);
		}
		
		return false;
	}

	
	
	
	protected AArfConnection waitForNextConnection() throws SocketException
	{
		try
		{
			Socket clientSocket = fServerSocket.accept();
			// This reader is handed to the new connection, so any bytes it has already buffered
			// past the handshake line remain available there.
			BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			String inputLine;

			AArfConnection conn = null;
			// Lines are read until one identifies the connection type; blank lines are skipped,
			// and a client that closes before sending a handshake ends the loop with null.
			while ((inputLine = in.readLine()) != null)
			{
				try
				{
					if (isCommandConnection(inputLine))
					{
						conn = new TcpArfCommandConnection(fAgent, clientSocket, in, inputLine);
						fFeedback.debug(kModule, "New tcp ARF command connection: " + inputLine);
					}
					else if (isDataConnection(inputLine))
					{
						conn = new TcpArfDataConnection(fAgent, clientSocket, in, inputLine);
						fFeedback.debug(kModule, "New tcp ARF data connection: " + inputLine);
					}
					else 
					{
						// ignore empty input lines
						if (inputLine.trim().length() == 0)
							continue;
						fFeedback.debug(kModule, "Attempted tcp connection on ARF port, but invalid handshake. ");
						clientSocket.close();
						return null;
					}
					
				}
				catch (ArfException ae)
				{
					// A connection constructor rejected the handshake, so the socket is closed and
					// null is returned.
					fFeedback.error(kModule, "Failed to accept ARF connection: " + ae.getMessage());
					fFeedback.debug(kModule, "Invalid handshake message: ", ae);
					clientSocket.close();
					return null;
				}
				
				if (conn != null)
					return conn;
			}
		} 
		catch (IOException e)
		{
			// SocketException is rethrown, e.g. when closeServer closes the socket during accept;
			// other IO errors are logged and give null.
			if (e instanceof SocketException)
				throw (SocketException)e;
			
			fFeedback.error(kModule, "Failed to accept ARF connection: " + e.getMessage());
			fFeedback.debug(kModule, "accept(): ", e);
		}
		return null;
	}


	/**
	 * Expects "host:port", e.g. "localhost:5001" gives host localhost and port 5001; a missing
	 * colon or non-numeric port throws an unchecked exception that the callers below do not catch.
	 * The Socket constructor connects at once, so connection failures surface here as IOException.
	 */
	private Socket getSocket(String address) throws UnknownHostException, IOException
	{
    	String[] args = address.split(":");
        String hostName = args[0];
        int portNumber = Integer.parseInt(args[1]);
		Socket socket = new Socket(hostName, portNumber);
		return socket;
	}


	/**
	 * Logs and returns null when the host is unknown or the socket cannot be created.
	 */
	protected ArfDataConnection createArfDataConnection(String address)
	{
		Socket socket = null;
		TcpArfDataConnection dataConn = null;
		
		try
		{
			socket = getSocket(address);
	        dataConn = new TcpArfDataConnection(fAgent, socket);
			return dataConn;
		}
		catch (UnknownHostException e)
		{
			fFeedback.error(kModule, "Failed to create socket to unknown host " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		}
		catch (IOException e)
		{
			fFeedback.error(kModule, "Failed to create socket to " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		}
	}

	
	
	
	protected ArfCommandConnection createArfCommandConnection(String address)
	{
		Socket socket = null;
		TcpArfCommandConnection commandConn = null;

		try
		{
			socket = getSocket(address);
			commandConn = new TcpArfCommandConnection(fAgent, socket);
			return commandConn;
		}
		catch (UnknownHostException e)
		{
			fFeedback.error(kModule, "Failed to create socket to unknown host " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		}
		catch (ConnectException e)
		{
			// ConnectException is a subclass of IOException and must be caught before it; it
			// typically means the connection was refused at that address.
			fFeedback.error(kModule, "Failed to connect socket to " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		}
		catch (IOException e)
		{
			fFeedback.error(kModule, "Failed to create socket to " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		}
	}


	/**
	 * Closing the server socket makes a thread blocked in accept throw SocketException; returns
	 * false if the close itself fails.
	 */
	public boolean closeServer()
	{
		try
		{
			fServerSocket.close();
			return true;
		}
		catch (IOException e)
		{
			fFeedback.error(kModule, "Failed to close server socket: " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return false;
		}
	}
}
