package net;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Reads incoming packets from datagram, stream or HTTP and puts them in sink; for HTTP it also
 * sends queued packets with each poll.
 */
public final class ConnectionThread extends Thread 
{
	private PacketQueue sink;
	private PacketQueue sendQueue;
	
	private DatagramConnection datagramConn;
	private StreamConnection streamConn;
	private HttpConnection httpConn;
	
	private DataInputStream input;
	
	private Datagram datagram;
	
	private boolean stopped;				// to stop the socket on demand 
	private boolean failed;
	
	private byte[] packet;
	private byte[] responseBuffer;
	private byte[] chunkBuffer;
	private Vector pending;
	private StringBuffer url;
	private int baseUrlLength;
	
	/**
	 * Bytes are sent as two letters 'a' to 'p', one per 4-bit half, after adding 128.
	 */
	private static char[] hexAlphabet = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p'};
	
	/**
	 * '0' in the first byte means no server header has been received yet.
	 */
	private static byte[] serverHeader = {'0', '0', '0', '0'};
	public static byte[] sessionHeader;
	private int sequence;
	private StringBuffer requestBody;
	private StringBuffer responseHex;
	
	// temporary variables for looping - used to reduce instantiations
	private int packetOffset;
	private int index;
	private int index2;
	private int readByte;
	private int charCode;
	private int charCode2;
	private int length;
	private int count;
	private int value;
	private int retries;
	private byte sizeByte;
		
	// constructor
	public ConnectionThread(PacketQueue sink, DatagramConnection datagramConn) 
	{
		// set queue where received packets will be added for further processing
		this.sink = sink;
		this.datagramConn = datagramConn;
		this.failed = false;
		this.stopped = false;
	}
	public ConnectionThread(PacketQueue sink, StreamConnection streamConn) 
	{
		// set queue where received packets will be added for further processing
		this.sink = sink;
		this.streamConn = streamConn;
		this.stopped = false;

		try {
			// open input stream for reading
			this.input = streamConn.openDataInputStream();
			
            // read 6-byte session header sent by the server
            sessionHeader = new byte[6];
            // The stream constructor blocks until the server sends 6 header bytes.
            for (int i = 0; i < 6; i++) sessionHeader[i] = (byte)this.input.read();

            // socket opened successfully
            this.failed = false;
		} catch (Exception e) { this.failed = true; }
	}
	public ConnectionThread(PacketQueue sink, PacketQueue sendQueue, String host) 
	{
		// sink contains parsed records
		this.sink = sink;

		// queue contains unsent records
        this.sendQueue = sendQueue;

		// initialize reusable buffers
		this.requestBody  = new StringBuffer();
		this.responseHex = new StringBuffer();
		this.pending      = new Vector();

		// construct base url
		this.url = new StringBuffer();
		this.url.append("http://" + host + NetworkManager.servletPath + "?msg=");
		this.baseUrlLength = this.url.length();
		
		// set starting sequence number
		this.sequence = 0;
	}
	// continuously poll
	public final void run() 
	{
		this.setPriority(MAX_PRIORITY);
		
		try {
			// read from connection as long as thread is running
			while (Thread.currentThread() == this && !this.stopped) 
			{
				
				if      (this.datagramConn != null) this.packet = this.readDatagram();
				else if (this.streamConn != null) this.packet = this.readStream();
				else
				// HTTP connection
				this.packet = this.pollHttp();

				// repeat if we couldn't get a packet
				if (this.packet == null) { continue; }
			
				// add received packet to receive queue
				this.sink.enqueue(this.packet);
			}
        
			// close datagram connection
			if      (this.datagramConn != null) this.datagramConn.close();
			// close stream connection
			else if (this.streamConn != null) this.streamConn.close();
			// poll as long as there are packets left in queue
			else
			{
				// send pending packets
				if (this.sendQueue != null)
					while (this.sendQueue.size() > 0) { this.pollHttp(); }
				
				// re-initialize server header
				serverHeader[0] = '0';
				serverHeader[1] = '0';
				serverHeader[2] = '0';
				serverHeader[3] = '0';
			}
		} catch (Exception e) {	/* ignore errors */ }
     } // run()
     // read UDP packet from socket
     private synchronized byte[] readDatagram() 
     {
		try {
			// Each datagram buffer is 128 bytes and is returned whole, not trimmed to the received
			// length.
			this.datagram = this.datagramConn.newDatagram(128);
			this.datagramConn.receive(this.datagram);
     
			return this.datagram.getData();
		} catch (Exception e) { this.failed = true; }

		return null;
	}
	// read one packet from the stream socket
	private synchronized byte[] readStream() 
    {
		this.responseBuffer = null;

		try {
			// read first byte to determine packet size
			this.sizeByte = (byte)this.input.read();
			int headerSize = 1;
			int packetSize = 0;
			
			// size stored in single byte
			if (this.sizeByte > 0)
			{
				packetSize = this.sizeByte;
				this.responseBuffer = new byte[packetSize];

                // copy size byte into the packet
                this.responseBuffer[0] = this.sizeByte;
			}
			// size stored in next two bytes
			else
			{
				byte lengthHigh = (byte)this.input.read();
				byte lengthLow  = (byte)this.input.read();
				
				// e.g. bytes 0x01 0x2c give 300.
				packetSize = ((lengthHigh & 0x7f) << 8 | lengthLow & 0xff);

				// packet must at least hold its marker and size bytes
				if (packetSize < 3)
					throw new Exception("Invalid packet size: " + packetSize);

				this.responseBuffer = new byte[packetSize];

                // copy marker and size bytes into the packet
                this.responseBuffer[0] = 0;
                this.responseBuffer[1] = lengthHigh;
                this.responseBuffer[2] = lengthLow;

				headerSize = 3;
			}
		
			// read rest of packet
			this.input.readFully(this.responseBuffer, headerSize, packetSize - headerSize);
			
			return this.responseBuffer;
		
		} catch (Exception e) { if (!this.stopped) this.failed = true; }
		
		// failed to create a packet
		return null;
     }
	// send queued packets via HTTP and queue the packets in the response
	private synchronized byte[] pollHttp() 
	{
		// measure retries
		this.retries = 0;

		// clean old packets
		this.responseBuffer = null;
		this.chunkBuffer = null;

		this.requestBody.delete(0, this.requestBody.length());

		try {
			// request layout (all bytes as two chars 'a'-'p'):
			// 4 chars total length, 4 header bytes, sequence byte, record count byte, records

			// choose maximum units to combine
			this.count = this.sendQueue.size();

			// restrict records per batch if applicable (less than queue length)
			if (this.count > NetworkManager.maxRecordsPerBatch)
				this.count = NetworkManager.maxRecordsPerBatch;
		
			// 8 bytes header
			this.length = 8;

			// collect packets while they fit into the url
			for (this.index = 0; this.index<this.count; this.index++) 
			{
				// add unit record if it will not exceed max batch size
				// (every byte is transmitted as two chars)
				this.chunkBuffer =
				this.sendQueue.dequeueIfFits(this.baseUrlLength + 2*this.length, NetworkManager.maxPayloadBytes);
			
				// don't append packet if it doesn't fit
				if (this.chunkBuffer == null) { break; }

				this.pending.addElement(this.chunkBuffer);
			
				// update size
				this.length += this.chunkBuffer[0];
			}
			// a packet that did not fit waits for the next request
			this.count = this.pending.size();

			// create data length header
			this.requestBody.append(hexAlphabet[this.length/256/16]);				// L1
			this.requestBody.append(hexAlphabet[this.length/256%16]);				// L2
			this.requestBody.append(hexAlphabet[this.length%256/16]);				// L3
			this.requestBody.append(hexAlphabet[this.length%256%16]);				// L4

			// server header
			appendHex(this.requestBody, serverHeader, 0, 4);

			// sequence number
			this.requestBody.append(hexAlphabet[this.sequence%256/16]);
			this.requestBody.append(hexAlphabet[this.sequence%256%16]);

			// record count
	   		this.requestBody.append(hexAlphabet[this.count%256/16]);
	   		this.requestBody.append(hexAlphabet[this.count%256%16]);

			// create body from packets
			for (this.index2 = 0; this.index2<this.count; this.index2++) 
			{
				this.chunkBuffer = (byte[])this.pending.elementAt(this.index2);
				appendHex(this.requestBody, this.chunkBuffer, 0, this.chunkBuffer[0]);
			}
			
			// add body
			this.url.delete(this.baseUrlLength, this.url.length());
			this.url.append(this.requestBody.toString());
			this.url.append(NetworkManager.queryString);
     	
		} catch (Exception e) 
		// the previous request is not sent again, and the records of one that could not be built
		// are dropped
		{
			this.url.delete(this.baseUrlLength, this.url.length());
			this.pending.removeAllElements();
		}
     	
		// send HTTP request
		do 
		{
			try 
			{
				// open HTTP connection
				this.httpConn = (HttpConnection)Connector.open(this.url.toString());
				this.httpConn.setRequestMethod(HttpConnection.GET);
		        
				// open out-reading stream
				this.input = this.httpConn.openDataInputStream();

				// response buffer for fast access
				this.responseHex.delete(0, this.responseHex.length());
				
				// read out response in hex
				this.charCode = this.input.read();
				if ((char)this.charCode < 'a' || (char)this.charCode > 'p')
					throw new Exception("Invalid character error: " + (char)this.charCode);
				this.responseHex.append((char)this.charCode);
				this.charCode2 = this.input.read();
				if ((char)this.charCode2 < 'a' || (char)this.charCode2 > 'p')
					throw new Exception("Invalid character error: " + (char)this.charCode2);
				this.responseHex.append((char)this.charCode2);
				
				// The first two response bytes form the length in bytes; reading stops at twice
				// that many letters, with 4 already read.
				this.length = ((char)this.charCode - 'a')*16 + ((char)this.charCode2 - 'a');
				this.length *= 256;
				
				this.charCode = this.input.read();
				if ((char)this.charCode < 'a' || (char)this.charCode > 'p')
					throw new Exception("Invalid character error: " + (char)this.charCode);
				this.responseHex.append((char)this.charCode);
				this.charCode2 = this.input.read();
				if ((char)this.charCode2 < 'a' || (char)this.charCode2 > 'p')
					throw new Exception("Invalid character error: " + (char)this.charCode2);
				this.responseHex.append((char)this.charCode2);

				this.length += ((char)this.charCode - 'a')*16 + ((char)this.charCode2 - 'a');

				// receive data if the length indicates it
				if (this.length > 1) 
				{
					for (this.index = 4; this.index<this.length*2; this.index++) 
					{
						this.readByte = this.input.read();
						if ((char)this.readByte < 'a' || (char)this.readByte > 'p')
							throw new Exception("Invalid character error: " + (char)this.readByte);
			        	this.responseHex.append((char)this.readByte);
					}
					
					// create response packets (if there is something to work with)
				    if (this.responseHex.length() > 0) {
						this.responseBuffer = new byte[this.responseHex.length()/2];
						parseHex(this.responseHex, this.responseBuffer);
					} else { this.responseBuffer = null; }
				} else { this.responseBuffer = null; }
			    
				// close read stream and network connection (we're finished transferring data)
				this.input.close();            
				this.httpConn.close();

				// reset error-indicator
				this.failed = false;
			} catch (Exception e) 
			{
				this.retries++; this.responseBuffer = null; this.failed = true;

				// close the stream and connection of the failed attempt
				try { if (this.input != null) this.input.close(); } catch (Exception closeError) { /* ignore errors */ }
				try { if (this.httpConn != null) this.httpConn.close(); } catch (Exception closeError) { /* ignore errors */ }
				this.input = null;
				this.httpConn = null;
			} 
		
			// wait before retrying
			if (this.failed) 
			{
				System.gc(); try { Thread.sleep(500); } catch (Exception exception) { /* ignore errors */ } 
			}
		}
		while (this.failed && !this.stopped && this.retries <= NetworkManager.maxAttempts);
		
		try {
			// take over server header on first response
			if (serverHeader[0] == '0' &&
                this.responseBuffer != null) 
				for (index=0; index<4; index++) 
					serverHeader[index] = (byte)(this.responseBuffer[2+index] + 128);

			// parse response packet by packet
			packetOffset = 8;

			if (this.responseBuffer != null)
			for (index = 0; index < this.responseBuffer[7] + 128; index++) 
			{
				// packet size must be positive and the packet must lie within the response
				if (this.responseBuffer[packetOffset] <= 0 ||
				    packetOffset + this.responseBuffer[packetOffset] > this.responseBuffer.length)
					throw new Exception("Invalid packet size: " + this.responseBuffer[packetOffset]);

				// allocate memory for packet
				this.packet = new byte[this.responseBuffer[packetOffset]];

				// copy data to packet (size is the packet's first byte)
				System.arraycopy(this.responseBuffer, packetOffset, this.packet, 0, this.responseBuffer[packetOffset]);
				this.sink.enqueue(this.packet);

				// increase offset for next packet
				packetOffset += this.responseBuffer[packetOffset];
			}

			// update sequence number
			this.sequence = this.responseBuffer[6] + 128;
			this.sequence = (this.sequence + 1)%256;
				
		}  catch (Exception e) {
			this.responseBuffer = null;
			this.failed = true;
		}
			
		// packets that no attempt delivered go back to the front of the queue for the next request
		if (this.retries > NetworkManager.maxAttempts && !this.stopped)
			for (this.index2 = this.pending.size() - 1; this.index2 >= 0; this.index2--)
				this.sendQueue.requeue((byte[])this.pending.elementAt(this.index2));

		// free sent packets
		this.pending.removeAllElements();
		this.packet = null;
		this.chunkBuffer = null;
		
		// free memory for replies
		this.responseBuffer = null;

		// free connection resources
		this.input = null;
		this.httpConn = null;
		
		// free memory
		System.gc();
     	
		// received packets have already been queued
		return null;
     }
	
    public final boolean isHealthy() 
	{
		if (!this.failed) return true;

		return false;
	}
	public final void requestStop() 
	{
		// stop packet receiving
		this.stopped = true;
		
		// close input stream 
		if (this.input != null)
		{
			try {
				this.input.close();
			} catch (Exception e)
			{	/* ignore errors */ }
			
			this.input = null;
		} // if (input != null)

		// close socket
		if (this.datagramConn != null)
		{
			try {
				this.datagramConn.close();
			} catch (Exception e) 
			{	/* ignore errors */ }
		
			this.datagramConn = null;
		} // if (socket != null)
	} // requestStop()

	// hexadecimal converter
	private void appendHex(StringBuffer hex, byte[] packet, int offset, int length)
	{
		for (this.index = offset; this.index < offset + length; this.index++)
		{
			this.value = packet[this.index] + 128;

			hex.append(hexAlphabet[this.value/16]);
			hex.append(hexAlphabet[this.value%16]);
		}
	}
	/**
	 * Decodes two letters per byte and undoes the 128 shift; a trailing odd letter is ignored.
	 */
	private void parseHex(StringBuffer hex, byte[] packet)
	{
		for (index = 0; index<hex.length()/2; index++) 
			packet[index] = (byte)((hex.charAt(2*index)-'a')*16 + (hex.charAt(2*index+1)-'a') - 128);
	}
}
