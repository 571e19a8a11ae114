package net;

import java.util.Vector;

/**
 * Synchronized FIFO of packets; a packet's first byte holds its length.
 */
public final class PacketQueue 
{ 
	private Vector items;
	private byte[] current;

	// constructor
	public PacketQueue() 
	{
		this.items = new Vector();
		this.current = null;
	}
	
	// add a packet
	public final synchronized void enqueue(byte[] packet) 
	{
		this.items.addElement(packet);
	}
	// put a packet back in front of the others
	public final synchronized void requeue(byte[] packet) 
	{
		this.items.insertElementAt(packet, 0);
	}
	// remove a packet
	public final synchronized byte[] dequeue() 
	{
		if (this.items.size() > 0) 
		{
			this.current = (byte[])this.items.firstElement();
			this.items.removeElement(this.current);
        
			return this.current;
		}
    
		return null;
	}
	// remove a packet if it fits in a message batch
	public final synchronized byte[] dequeueIfFits(int batchSize, int maxSize) {
		if (this.items.size() > 0) { 
			this.current = (byte[])this.items.firstElement();
	
			// can we fit a unit record in given buffer ?
			if (batchSize + 2*this.current[0] <= maxSize) {
				this.items.removeElement(this.current);
	
				return this.current; 
			}
		}
	
		// no record fitting in the buffer
		return null;
	}
	// return size of queue
	public final synchronized int size() 
	{
		return this.items.size();
	}
}
