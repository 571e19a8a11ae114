package net;

import javax.microedition.io.Connector;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.StreamConnection;

/**
 * Static network state shared by the whole program; one instance is used only as the thread that
 * opens a connection.
 */
public final class NetworkManager extends Thread 
{
	// HTTP Connection settings
	public static String servletPath  = "/GameBitsHTTPReadWrite";
	public static String queryString  = "";
	
	// message throttling settings
	public static int maxRecordsPerBatch = 6;
	public static int maxAttempts = 4;
	public static int maxPayloadBytes = 120;

	// connection objects
	private static DatagramConnection datagramConn;
	private static StreamConnection inputConn;
	private static StreamConnection outputConn;

	private static PacketQueue receiveQueue;
	private static PacketQueue sendQueue;

	private static ConnectionThread receiver;
	private static MessageConnection sender;

	// network state
	private static boolean connected;
	private static long lastSentTime;
	private static long lastReceivedTime;
	private static long lastActivityTime;
	
	// statistical information
	private static long bytesSent;

	// connection is opened by an extra thread
	private static Thread connectThread = null;
	private static String host = null;
	private static int transportMask = 0;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// core interface methods
	//------------------------
	// send data immediately
	public static final boolean send(byte[] packet) 
	{
		// send only if connection is open
		if (isConnected()) 
		{
			sender.send(packet);
			lastActivityTime = System.currentTimeMillis();
			lastSentTime = lastActivityTime;
			
			// statistical information
			bytesSent += packet[0];
		}
		
		return connected;
	}
	// number of bytes sent
	public static final synchronized long getBytesSent() 
	{
		return bytesSent;
	}
	// fetch data in receive queue
	public static final byte[] receive() 
	{
		byte[] packet;
		
		if (isConnected()) 
		{
			// get packet
			packet = receiveQueue.dequeue();

			if (packet != null) 
			{
				// update last-action
				lastActivityTime = System.currentTimeMillis();
				lastReceivedTime = lastActivityTime;
			}
        
			return packet;
		}
    
		return null;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// network connect
	//-----------------
	public static final synchronized void connect(String hostIP, int transports) 
	{
		// disconnect if already connected
		if (isConnected()) 
		{
				NetworkManager.disconnect();
		}
	
		// launch connection thread
		NetworkManager.connectThread = new NetworkManager();
		NetworkManager.host = hostIP;
		NetworkManager.transportMask = transports;
		NetworkManager.connectThread.start();

		try { Thread.sleep(100); } catch (Exception exception) {	/* ignore errors */ }
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// network status
	//----------------
	// check time of sent
	public static final synchronized long getLastSentTime() 
	{
		return lastSentTime;
	}
	// check time of last received
	public static final synchronized long getLastReceivedTime() 
	{
		return lastReceivedTime;
	}
	// check connect state
	public static final synchronized int getConnectState()
	{
		// returns -1 for error
		//          0 for busy
		//          1 for done
		if (connectThread == null && connected) return 1;
		if (connectThread != null) return 0;
		return -1;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// maintenance / control
	//----------------------
	public final void run() 
	{
		this.setPriority(MAX_PRIORITY);

		lastReceivedTime = System.currentTimeMillis();
		lastActivityTime = lastReceivedTime;
		lastSentTime     = lastReceivedTime;
		
		// Attempt to start a datagram connection
		if ((transportMask & 1) == 1) 
		{
			datagramConn = null;
			
			try 
			{
				// open Datagram connection
				datagramConn = (DatagramConnection)Connector.open(
				"datagram://" + NetworkManager.host + ":" + 15172);

				// open receiver and sender and start listener
				receiveQueue = new PacketQueue();
				sender       = new MessageConnection(datagramConn, NetworkManager.host, 15172);
				receiver     = new ConnectionThread(receiveQueue, datagramConn);
				receiver.start();
				
				// report success
				connected = true;
				
				// connection established - we can now send messages
				NetworkManager.host = null;
				NetworkManager.transportMask = 0;
				NetworkManager.connectThread = null;
				
				return;
			} catch (Exception e)
			// fall back to a stream connection
			{
				datagramConn = null;
			}
		} 
		// Attempt to start a stream connection
		if (datagramConn == null && (transportMask & 2) == 2) 
		{
			inputConn = null;
			outputConn = null;

			try 
			{
				// socket to read from server
				receiveQueue = new PacketQueue();
				// Stream mode reads and writes over separate sockets on different ports.
				inputConn = (StreamConnection)Connector.open("socket://" + NetworkManager.host + ":" + 15171, Connector.READ);
				receiver = new ConnectionThread(receiveQueue, inputConn);
				
				// socket to write to server
				outputConn = (StreamConnection)Connector.open("socket://" + NetworkManager.host + ":" + 15169, Connector.WRITE);
				sender = new MessageConnection(outputConn, NetworkManager.host, 15170);

				// start incoming
				receiver.start();
				
				// report success
				connected = true;
				
				// connection established - we can now send messages
				NetworkManager.host = null;
				NetworkManager.transportMask = 0;
				NetworkManager.connectThread = null;
				
				return;
			} catch (Exception e)
			// fall back to HTTP
			{
				System.out.println(e);
				
				// a read socket that did open is closed before it is dropped
				try { if (inputConn != null) inputConn.close(); } catch (Exception closeError) {	/* ignore errors */ }
				inputConn = null;
				outputConn = null;
			}
		} 
		// Use HTTP connections
		if (datagramConn == null && inputConn == null && (transportMask & 4) == 4) 
		{
			// open send and receive queue
			receiveQueue = new PacketQueue();
			sendQueue = new PacketQueue();

			// sender puts outgoing messages into the queue
			sender = new MessageConnection(sendQueue);

			// receiver polls the server with queued messages and queues the replies
			receiver = new ConnectionThread(receiveQueue, sendQueue, NetworkManager.host);
			
			// start polling
			receiver.start();

			// report success
			connected = true;
		}
		// network failure
		else 
		{
				connected = false;
		}

		// connection attempt finished
		NetworkManager.host = null;
		NetworkManager.transportMask = 0;
		NetworkManager.connectThread = null;
	}
	
	// disconnect from network
	public static final synchronized void disconnect() 
	{
		// suspend transmission and receive
		connected = false;

		// stop receiving thread
		if (receiver != null)
		{
			receiver.requestStop();
			
			while (receiver.isAlive()) 
			{
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
			
			receiver = null;
		}
		
		// close the sending connection
		if (sender != null)
		{
			sender.close();
			sender = null;
		}

		// close queues
		receiveQueue = null;
		sendQueue = null;
		
		// close connection
		datagramConn = null;
		inputConn = null;
		outputConn = null;

		// free resources
		System.gc();
	}
	// check connection
	public static final synchronized boolean isConnected() 
	{
		if (connected)
		{
			return true;
		}
    
		return false;
		
	}
	// check whether connection is usable
	public static final synchronized boolean isReady() 
	{
		if (receiver != null && sender != null && receiver.isHealthy() && sender.isOpen()) 
		{
			return true;
		}
		
		return false;
	}
}
