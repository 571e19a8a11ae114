package net;

import java.io.DataOutputStream;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.StreamConnection;

/**
 * Class for network connection that sends packets to its recipient through a
 * datagram connection, a stream connection, or, when neither is supplied,
 * directly into a local <code>PacketQueue</code>.
 */
public final class MessageConnection {
    // (class) attributes:

    /** Local queue receiving packets when no connection is used. */
    private PacketQueue queue;

    /** Wrapping outcoming data. */
    private Datagram datagram;

    /** Channel to send data through. */
    private DatagramConnection datagramConnection;

    /** If communication failed. */
    private boolean failed;

    /** Server address. */
    private String url;

    /** Stream connection. */
    private StreamConnection streamConnection;

    /** Output stream from stream connection. */
    private DataOutputStream outputStream;

    /** Data to be send (buffer). */
    private byte[] buffer;


    // constructors:

    /**
     * Inititialization of connection when client's datagram connection is used.
     *
     * @param datagramConnection datagram connection to be used
     * @param host server host address
     * @param port socket port to be send data through
     */
    public MessageConnection(final DatagramConnection datagramConnection,
                             final String host, final int port) {
        this.datagramConnection = datagramConnection;
        this.url = new StringBuffer().append("datagram://")
            .append(host).append(":").append(port).toString();
        // Failures in send are never recorded, so only a failed stream header or a failed close
        // can make isOpen return false.
        failed = false;
    }


    /**
     * Initialization of connection over a stream connection. The session
     * header is written to the stream first.
     *
     * @param connection stream connetion
     * @param host server host address (not used)
     * @param port socket port (not used)
     */
    public MessageConnection(final StreamConnection connection,
                             final String host, final int port) {
        streamConnection = connection;
        try {
            this.outputStream = connection.openDataOutputStream();

            // The six header bytes must come before any packet on the stream; if writing them
            // throws, the connection is marked failed.
            for (int i = 0; i < 6; i++) {
                this.outputStream.write(ConnectionThread.sessionHeader[i]);
            }
            outputStream.flush();
            failed = false;
        } catch (Exception e) {
            failed = true;
        }
    }


    /**
     * Inititialization of connection that puts the packets into a local queue.
     *
     * @param queue <code>PacketQueue</code> to be used
     */
    public MessageConnection(final PacketQueue queue) {
        // With no connection set, send falls through to the queue branch, so a null queue makes
        // every send fail silently.
        this.queue = queue;
    }


    // methods:

    /**
     * Method sends data using saved connection. Without a connection the data
     * is copied and put into the <code>queue</code>. The first byte
     * of the data holds its length.
     *
     * @param data <code>byte</code> array to be sent
     */
    public final synchronized void send(final byte[] data) {
        try {
            if (datagramConnection != null) {
                // The first byte is the length in bytes and counts itself, so it must lie between
                // 1 and 127; a negative value throws and the packet is dropped silently.
                // the connection's own address, the same as url; the host here reads an address
                // given with its scheme as a host name
                datagram = datagramConnection.newDatagram(data, data[0]);
                datagramConnection.send(datagram);
            } else if (streamConnection != null) {
                // Only the first data[0] bytes are written, so any trailing bytes in the array are
                // never sent.
                outputStream.write(data, 0, data[0]);
                outputStream.flush();
            } else {
                // A fresh array is made on each send, so the caller may reuse its own buffer once
                // this method returns.
                buffer = new byte[data[0]];
                System.arraycopy(data, 0, buffer, 0, data[0]);
                queue.enqueue(buffer);
            }
        } catch (Exception e) { // broken connection... ignored

        }
    }


    /**
     * Method closes active connections.
     */
    public final synchronized void close() {
        try {
            if (datagramConnection != null) {
                datagramConnection.close();
            } else if (streamConnection != null) {
                // The output stream is closed before its connection so buffered data is flushed
                // first; the connection is closed even when the stream never opened or fails to
                // close.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } finally {
                    streamConnection.close();
                }
            }
        } catch (Exception e) { // errors mark the connection as failed
            // Once set, failed is never cleared, so a connection that failed to close stays
            // reported as not open.
            failed = true;
        }
    }


    /**
     * Method tells you, whether connection is open (or it fails).
     *
     * @return true, if no communication failure occurred, false otherwise
     */
    public final boolean isOpen() {
        if (!failed) {
            return true;
        }
        return false;
    }
}
