/*
 * Acts as a second client over two sockets. The constructor reads the six-byte header on port
 * 15171 and writes it back on port 15169. It then starts a daemon thread that splits the incoming
 * stream into packets and queues them. send builds a packet with a leading length byte, and await
 * takes the first queued packet of a given type. enter chains three requests, each waiting on its
 * reply. The queue is shared between the reader thread and await, and both lock on it.
 */
package support;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A second player for the tests: speaks the client's protocol to the stand-in server directly. */
public final class Peer {
    private final Socket fromServer;
    private final Socket toServer;
    private final OutputStream out;
    /**
     * Packets read but not yet taken by await, in arrival order; guarded by synchronizing on the
     * list itself.
     */
    private final List<byte[]> received = new ArrayList<byte[]>();

    public Peer() throws IOException {
        fromServer = new Socket("127.0.0.1", 15171);
        final DataInputStream in = new DataInputStream(fromServer.getInputStream());
        byte[] header = new byte[6];
        in.readFully(header);
        toServer = new Socket("127.0.0.1", 15169);
        out = toServer.getOutputStream();
        // Echoing the header on the second socket is what opens the session.
        out.write(header);
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        int length = in.read();
                        // End of stream ends the reader quietly.
                        if (length < 0) return;
                        // A length byte of 0 marks the long form: the next two bytes give the
                        // length, with the top bit of the first dropped; for example 0, 0x01, 0x2C
                        // reads as 300.
                        if (length == 0) length = (in.read() & 0x7f) << 8 | in.read();
                        byte[] packet = new byte[length];
                        // Index 0 holds one length byte so that the type letters always start at
                        // index 1; for a long packet it keeps only the low 8 bits (300 becomes
                        // 44).
                        packet[0] = (byte) length;
                        in.readFully(packet, 1, length - 1);
                        synchronized (received) {
                            received.add(packet);
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // Daemon, so a Peer that is never closed does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a packet: the type letters, then bytes, 4-byte ints (Integer) and text (String). */
    public void send(String type, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Placeholder for the length byte, filled in once the size is known.
        bytes.write(0);
        bytes.write(type.getBytes(StandardCharsets.ISO_8859_1));
        for (Object field : fields) {
            if (field instanceof Integer) {
                int v = (Integer) field;
                // Big-endian, high byte first.
                bytes.write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
            } else if (field instanceof Byte) {
                // Writes the low 8 bits of the Byte.
                bytes.write((Byte) field);
            } else {
                // Any field that is not an Integer or a Byte is cast to String; other types throw
                // ClassCastException.
                bytes.write(((String) field).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        byte[] packet = bytes.toByteArray();
        // The length counts itself, so the whole packet has to fit in one byte; send never uses
        // the long form the reader understands.
        packet[0] = (byte) packet.length;
        out.write(packet);
        out.flush();
    }

    /** Logs in and brings the account's character into its world. */
    public void enter(String name, String password, int heroId) throws Exception {
        // Login: name length, password length, then both masked; each reply is awaited before the
        // next step because each request depends on the one before.
        send("flp", (byte) name.length(), (byte) password.length(), mask(name), mask(password));
        await("flg", 3000);
        send("fcc", heroId);
        await("apc", 3000);
        send("fam", heroId);
        await("fma", 3000);
    }

    private static String mask(String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        // XOR with one of two bytes chosen by even or odd position; running it again gives back
        // the text.
        for (int i = 0; i < t.length; i++) t[i] ^= (i % 2 == 0) ? (byte) 0xAC : (byte) 0xB9;
        return new String(t, StandardCharsets.ISO_8859_1);
    }

    /** The first packet of the type received since the last call, waiting up to the given time. */
    public byte[] await(String type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            synchronized (received) {
                for (byte[] packet : received) {
                    // Matches on the three letters after the length byte, so packets of three
                    // bytes or fewer never match. Removing an element inside the loop is only safe
                    // because the method returns right after.
                    if (packet.length > 3 && new String(packet, 1, 3, StandardCharsets.ISO_8859_1).equals(type)) {
                        received.remove(packet);
                        return packet;
                    }
                }
            }
            // The do-while checks at least once, even with a wait of 0.
            Thread.sleep(30);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void close() throws IOException {
        toServer.close();
        fromServer.close();
    }
}
