/*
 * Tests NetworkManager against a local server made of two listening sockets. The client reads from
 * port 15171 and writes to port 15169. The session opens only after the server sends a six-byte
 * header and the client writes the same six bytes back on its other socket. The state then moves
 * from 0 to 1. Outgoing packets are cut to the length in their first byte, and incoming ones are
 * handed up whole. The second test checks that a connect with no listener ends in state -1.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import support.Host;

public class NetworkManagerStreamTest {
    /**
     * Arbitrary bytes sent by the server; the client has to echo exactly these six on its write
     * socket.
     */
    private static final byte[] HEADER = {1, 2, 3, 4, 5, 6};

    @After
    public void disconnect() {
        // The session is static, so it is closed after each test to keep one test's connection out
        // of the next.
        NetworkManager.disconnect();
    }

    /**
     * Polls up to 100 times, 20 ms apart (about two seconds), and gives null if no packet came in
     * that time.
     */
    private static byte[] receive() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            byte[] packet = NetworkManager.receive();
            if (packet != null) return packet;
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Waits about two seconds at most while the state is still 0, then returns it: 1 once open, or
     * -1 on failure, as both tests expect.
     */
    private static int awaitConnectState() throws InterruptedException {
        for (int i = 0; i < 100 && NetworkManager.getConnectState() == 0; i++) Thread.sleep(20);
        return NetworkManager.getConnectState();
    }

    @Test
    public void exchangesPacketsOverTheTwoSockets() throws Exception {
        new Host();
        try (ServerSocket readSide = new ServerSocket(15171);
             ServerSocket writeSide = new ServerSocket(15169)) {
            NetworkManager.connect("127.0.0.1", 2);
            // Blocks until the client has opened its read-side connection.
            Socket toClient = readSide.accept();
            // the session is not open until the server has sent its header
            assertEquals(0, NetworkManager.getConnectState());
            OutputStream out = toClient.getOutputStream();
            out.write(HEADER);
            out.flush();

            Socket fromClient = writeSide.accept();
            DataInputStream in = new DataInputStream(fromClient.getInputStream());
            byte[] header = new byte[6];
            in.readFully(header);
            assertArrayEquals(HEADER, header);
            assertEquals(1, awaitConnectState());

            // The first byte says 7, so only seven bytes go out and are counted; the two trailing
            // 99s are never sent.
            byte[] sent = {7, 'f', 'm', 'o', 1, 2, 3, 99, 99};
            NetworkManager.send(sent);
            byte[] arrived = new byte[7];
            in.readFully(arrived);
            assertArrayEquals(new byte[] {7, 'f', 'm', 'o', 1, 2, 3}, arrived);
            assertEquals(7, NetworkManager.getBytesSent());

            // A five-byte packet led by its length 5; receive returns it whole, length byte
            // included.
            out.write(new byte[] {5, 's', 'p', 'i', 42});
            out.flush();
            assertArrayEquals(new byte[] {5, 's', 'p', 'i', 42}, receive());
            toClient.close();
            fromClient.close();
        }
    }

    @Test
    public void failsWhenNothingListens() throws Exception {
        new Host();
        NetworkManager.connect("127.0.0.1", 2);
        // With nothing listening on either port, the connect fails and the state settles at -1.
        assertEquals(-1, awaitConnectState());
        assertEquals(false, NetworkManager.isConnected());
    }
}
