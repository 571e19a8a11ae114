/*
 * Runs NetworkManager's HTTP polling against an in-process HttpServer on an ephemeral port. The
 * handler decodes each request's msg query into records and logs them in requests. It then replies
 * with the next queued string from answers, or with an empty answer built by answer(). Two flags
 * change the peer. holding, with the hold latch, stalls the first poll until records are queued.
 * down refuses every request with 503 and counts the refused requests that carried records. The
 * tests then check batch limits, retries, and the dropping of malformed answers.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import support.Host;

/**
 * HTTP polling against a peer that decodes the client's request (length, session header,
 * sequence, record count and records, every byte as two letters 'a' to 'p') and answers in kind.
 */
public class NetworkManagerHttpTest {
    private HttpServer peer;
    /**
     * Holds the records of each accepted request in arrival order; it and answers are guarded by
     * synchronizing on requests, because the server thread writes to both.
     */
    private final List<List<byte[]>> requests = new ArrayList<List<byte[]>>();
    private final LinkedList<String> answers = new LinkedList<String>();
    /**
     * The latch is released once and never reset, so a test can stall polls only once.
     */
    private final java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
    /**
     * Volatile because the test thread sets these flags and the handler thread reads them.
     */
    private volatile boolean holding;
    private volatile boolean down;
    /**
     * Counts only refused requests that carried at least one record.
     */
    private final java.util.concurrent.atomic.AtomicInteger refused = new java.util.concurrent.atomic.AtomicInteger();
    private String host;

    @Before
    public void start() throws Exception {
        new Host();
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext(NetworkManager.servletPath, exchange -> {
            if (holding) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Strips "msg=" (4 characters) from the raw query; the rest is two letters per byte.
            String msg = exchange.getRequestURI().getRawQuery().substring(4);
            List<byte[]> records = new ArrayList<byte[]>();
            // Offsets count letters: the length takes letters 0-3, the header 4-11 and the
            // sequence 12-13, so the record count sits at 14 and the records start at 16.
            int count = pair(msg, 14);
            for (int i = 0, at = 16; i < count; i++) {
                // A record's first byte is its length, shifted by 128 like every record byte and
                // kept in the record; for example 'i','f' gives 8*16+5 = 133, and 133 - 128 = 5.
                int size = (pair(msg, at) - 128) & 0xff;
                byte[] record = new byte[size];
                for (int k = 0; k < size; k++) record[k] = (byte) (pair(msg, at + 2 * k) - 128);
                records.add(record);
                at += 2 * size;
            }
            // A refused request is decoded but not logged, so its records never appear in
            // sentRecords.
            if (down) {
                if (!records.isEmpty()) refused.incrementAndGet();
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            String answer;
            synchronized (requests) {
                requests.add(records);
                // With nothing queued, the reply is an empty answer of length 8 with no packets.
                answer = answers.isEmpty() ? answer() : answers.removeFirst();
            }
            byte[] body = answer.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        peer.start();
        host = "127.0.0.1:" + peer.getAddress().getPort();
    }

    @After
    public void stop() {
        NetworkManager.disconnect();
        peer.stop(0);
    }

    /**
     * Decodes one byte from two letters, high nibble first; the letters are not checked to lie
     * between 'a' and 'p'.
     */
    private static int pair(String hex, int at) {
        return (hex.charAt(at) - 'a') * 16 + (hex.charAt(at + 1) - 'a');
    }

    /**
     * Encodes the low 8 bits of value as two letters; for example 200 is 0xC8, which becomes
     * 'm','i'.
     */
    private static void hex(StringBuilder out, int value) {
        out.append((char) ('a' + (value >> 4 & 15))).append((char) ('a' + (value & 15)));
    }

    /** An answer: length, session header, sequence and count as they are, packets shifted by 128. */
    private static String answer(byte[]... packets) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : packets) body.write(p, 0, p.length);
        // The 8 covers the length, header, sequence and count bytes: 2 + 4 + 1 + 1.
        int length = 8 + body.size();
        StringBuilder out = new StringBuilder();
        hex(out, length >> 8);
        hex(out, length);
        for (int i = 0; i < 4; i++) hex(out, 0x41 + i);
        hex(out, 7);
        hex(out, packets.length);
        // Adding 128 maps signed bytes from -128..127 onto 0..255.
        for (byte b : body.toByteArray()) hex(out, b + 128);
        return out.toString();
    }

    /**
     * Polls 150 times, 20 ms apart (about three seconds), and returns null if nothing arrives.
     */
    private byte[] receive() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            byte[] packet = NetworkManager.receive();
            if (packet != null) return packet;
            Thread.sleep(20);
        }
        return null;
    }

    private List<byte[]> sentRecords() {
        List<byte[]> all = new ArrayList<byte[]>();
        synchronized (requests) {
            for (List<byte[]> r : requests) all.addAll(r);
        }
        return all;
    }

    private void connect() throws Exception {
        NetworkManager.connect(host, 4);
        // Waits up to a second for the connect state to leave 0, then requires it to be 1.
        for (int i = 0; i < 50 && NetworkManager.getConnectState() == 0; i++) Thread.sleep(20);
        assertEquals(1, NetworkManager.getConnectState());
    }

    @Test
    public void sendsRecordsWithItsPollsAndQueuesTheAnswers() throws Exception {
        synchronized (requests) {
            // The answer is queued before connect so that the first poll delivers both packets.
            answers.add(answer(new byte[] {5, 's', 'p', 'i', 9}, new byte[] {4, 'f', 'l', 'e'}));
        }
        connect();
        assertArrayEquals(new byte[] {5, 's', 'p', 'i', 9}, receive());
        assertArrayEquals(new byte[] {4, 'f', 'l', 'e'}, receive());
        assertTrue(NetworkManager.isReady());

        NetworkManager.send(new byte[] {6, 'f', 'a', 'p', 1, 2});
        // The record travels with a later poll, so sentRecords is polled instead of being read
        // once.
        for (int i = 0; i < 100 && sentRecords().isEmpty(); i++) Thread.sleep(20);
        assertArrayEquals(new byte[] {6, 'f', 'a', 'p', 1, 2}, sentRecords().get(0));

        Field field = NetworkManager.class.getDeclaredField("receiver");
        field.setAccessible(true);
        Thread poller = (Thread) field.get(null);
        NetworkManager.disconnect();
        assertFalse(poller.isAlive());
        assertFalse(NetworkManager.isReady());
    }

    /** Holds the first poll until the records are queued, then lets the polls take them. */
    private void queueWhileAPollWaits(byte[]... records) throws Exception {
        // With holding set before connect, the first poll blocks in the handler; the 200 ms sleep
        // gives it time to reach the server, so the sends queue behind it.
        holding = true;
        connect();
        Thread.sleep(200);
        for (byte[] record : records) NetworkManager.send(record);
        // holding is cleared before the latch is released, so later polls go straight through.
        holding = false;
        hold.countDown();
        for (int i = 0; i < 100 && sentRecords().size() < records.length; i++) Thread.sleep(20);
        assertEquals(records.length, sentRecords().size());
    }

    @Test
    public void limitsABatchToMaxRecordsPerBatch() throws Exception {
        // records small enough that six fit the length of a request
        byte[][] records = new byte[8][];
        for (int i = 0; i < 8; i++) records[i] = new byte[] {4, 'f', 'x', (byte) ('a' + i)};
        queueWhileAPollWaits(records);
        synchronized (requests) {
            int most = 0;
            for (List<byte[]> r : requests) most = Math.max(most, r.size());
            // No request may exceed maxRecordsPerBatch, and at least one must reach it.
            assertEquals(NetworkManager.maxRecordsPerBatch, most);
        }
        // Order is kept across batches: the eighth record ends in 'h'.
        assertEquals('h', sentRecords().get(7)[3]);
    }

    @Test
    public void keepsARequestWithinMaxPayloadBytes() throws Exception {
        // the second record fits a request alone, but not beside the first
        int room = NetworkManager.maxPayloadBytes - ("http://" + host + NetworkManager.servletPath + "?msg=").length() - 16;
        byte[] big = new byte[room / 2 - 4];
        // The length byte is set so that the big record is framed like any other.
        big[0] = (byte) big.length;
        byte[] small = {5, 'f', 'x', 'y', 1};
        queueWhileAPollWaits(small, big);
        synchronized (requests) {
            for (List<byte[]> r : requests) assertTrue(r.size() <= 1);
        }
        assertArrayEquals(small, sentRecords().get(0));
        assertArrayEquals(big, sentRecords().get(1));
    }

    @Test
    public void keepsTheRecordsOfARequestThatNoAttemptDelivered() throws Exception {
        connect();
        // down is set only after connecting, so that the connect itself succeeds.
        down = true;
        NetworkManager.send(new byte[] {5, 'f', 'x', 'y', 1});
        // the first attempt and every retry fail; a poll that went out before the record may
        // fail its own attempts first
        for (int i = 0; i < 600 && refused.get() <= NetworkManager.maxAttempts; i++) Thread.sleep(20);
        assertEquals(NetworkManager.maxAttempts + 1, refused.get());
        assertTrue(sentRecords().isEmpty());
        down = false;
        // Once the peer answers again, the kept record must still arrive.
        for (int i = 0; i < 150 && sentRecords().isEmpty(); i++) Thread.sleep(20);
        assertArrayEquals(new byte[] {5, 'f', 'x', 'y', 1}, sentRecords().get(0));
    }

    @Test
    public void dropsAnAnswerWithABadLetterOrABadPacketSize() throws Exception {
        synchronized (requests) {
            // Replacing 'a' with 'z' puts a letter outside 'a' to 'p' into the answer.
            answers.add(answer(new byte[] {5, 's', 'p', 'i', 1}).replace('a', 'z'));
            // The packet declares 9 bytes but carries only 5.
            answers.add(answer(new byte[] {9, 's', 'p', 'i', 2}));
            answers.add(answer(new byte[] {5, 's', 'p', 'i', 3}));
        }
        connect();
        // Only the third answer's packet reaches the client.
        assertArrayEquals(new byte[] {5, 's', 'p', 'i', 3}, receive());
        assertNull(NetworkManager.receive());
    }
}
