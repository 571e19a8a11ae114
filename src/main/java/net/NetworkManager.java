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
	
	protected static long retryDelay = 30;
	
	protected static long timeoutMillis = 3000;
	
	// message throttling settings
	public static int maxRecordsPerBatch = 6;
	public static int maxAttempts = 4;
	public static int maxPayloadBytes = 120;

	// connection objects
	private static DatagramConnection datagramConn;
	private static StreamConnection inputConn;
	private static StreamConnection outputConn;

	private static PacketQueue sendQueue;
	private static PacketQueue receiveQueue;

	private static ConnectionThread sender;
	private static MessageConnection receiver;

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
			receiver.send(packet);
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
			packet = sendQueue.dequeue();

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
	public static final synchronized void connect(String hostIP, int preference) 
	{
		// disconnect if already connected
		if (isConnected()) 
		{
				NetworkManager.disconnect();
		}
	
		// launch connection thread
		NetworkManager.connectThread = new NetworkManager();
		NetworkManager.host = hostIP;
		NetworkManager.transportMask = preference;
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
				sendQueue    = new PacketQueue();
				receiver     = new MessageConnection(datagramConn, NetworkManager.host, 15172);
				sender       = new ConnectionThread(sendQueue, datagramConn);
				sender.start();
				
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
				sendQueue = new PacketQueue();
				// Stream mode reads and writes over separate sockets on different ports.
				inputConn = (StreamConnection)Connector.open("socket://" + NetworkManager.host + ":" + 15171, Connector.READ);
				sender = new ConnectionThread(sendQueue, inputConn);
				
				// socket to write to server
				outputConn = (StreamConnection)Connector.open("socket://" + NetworkManager.host + ":" + 15169, Connector.WRITE);
				receiver = new MessageConnection(outputConn, NetworkManager.host, 15170);

				// start incoming
				sender.start();
				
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
			sendQueue = new PacketQueue();
			receiveQueue = new PacketQueue();

			// receiver puts outgoing messages into the queue
			receiver = new MessageConnection(receiveQueue);

			// sender polls the server with queued messages and queues the replies
			sender = new ConnectionThread(sendQueue, receiveQueue, NetworkManager.host);
			
			// start polling
			sender.start();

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

		// stop sending thread
		if (sender != null)
		{
			sender.requestStop();
			
			while (sender.isAlive()) 
			{
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
			
			sender = null;
		}
		
		// stop receiving thread
		if (receiver != null)
		{
			receiver.close();
			receiver = null;
		}

		// close queues
		sendQueue = null;
		receiveQueue = null;
		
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
		if (sender != null && receiver != null && sender.isHealthy() && receiver.isOpen()) 
		{
			return true;
		}
		
		return false;
	}
}
