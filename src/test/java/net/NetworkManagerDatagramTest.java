/*
 * Runs NetworkManager against a local UDP socket bound to port 15172 and checks that one record
 * travels per datagram in each direction. It then checks that disconnect stops the reader thread.
 * A record's first byte is its length. A 7-byte array whose first byte is 6 becomes a 6-byte
 * datagram, and a received record is compared up to its first byte.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

import support.Host;

public class NetworkManagerDatagramTest {
    @Test
    public void exchangesOnePacketPerDatagram() throws Exception {
        new Host();
        try (DatagramSocket peer = new DatagramSocket(15172, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(3000);
            NetworkManager.connect("127.0.0.1", 1);
            // Connecting is asynchronous, so getConnectState is polled up to 50 times, 20 ms
            // apart, until it leaves 0.
            for (int i = 0; i < 50 && NetworkManager.getConnectState() == 0; i++) Thread.sleep(20);
            assertEquals(1, NetworkManager.getConnectState());
            assertTrue(NetworkManager.isReady());

            // The trailing 99 lies past the declared length of 6, so it must not be sent.
            NetworkManager.send(new byte[] {6, 'f', 'm', 'o', 7, 8, 99});
            DatagramPacket arrived = new DatagramPacket(new byte[128], 128);
            peer.receive(arrived);
            assertArrayEquals(new byte[] {6, 'f', 'm', 'o', 7, 8},
                Arrays.copyOf(arrived.getData(), arrived.getLength()));

            byte[] reply = {5, 's', 'p', 'i', 1};
            peer.send(new DatagramPacket(reply, reply.length, arrived.getSocketAddress()));
            byte[] received = null;
            // receive returns null until a datagram has been read, so it is polled for up to about
            // two seconds.
            for (int i = 0; i < 100 && received == null; i++) {
                received = NetworkManager.receive();
                Thread.sleep(20);
            }
            assertArrayEquals(reply, Arrays.copyOf(received, received[0]));

            // The private receiver thread is taken before disconnect, because it must no longer be
            // alive once disconnect has returned.
            Field field = NetworkManager.class.getDeclaredField("receiver");
            field.setAccessible(true);
            Thread reader = (Thread) field.get(null);
            NetworkManager.disconnect();
            assertFalse(reader.isAlive());
            assertFalse(NetworkManager.isConnected());
            assertFalse(NetworkManager.isReady());
        }
    }
}
