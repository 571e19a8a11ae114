/*
 * Stand-in for the game's server, which is not rebuilt here: a plain local server that answers
 * the client's own protocol (the layouts of GameCanvas's senders and handlePacket) so that the
 * client's jobs can run. It listens on 127.0.0.1: the client reads from port 15171, where the
 * server first sends a 6-byte session header, and writes to port 15169, where it first sends that
 * header back. Accounts, characters and the worlds are kept in memory (see Game).
 *
 * Run: java -cp target/classes server.GameServer [--version MAJOR.MINOR]
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class GameServer {
    public static final int READ_PORT = 15171;
    public static final int WRITE_PORT = 15169;

    public final Game game;
    private final Map<String, Session> waiting = new HashMap<String, Session>();
    private final Random random = new Random();
    private ServerSocket toClients;
    private ServerSocket fromClients;
    private volatile boolean running;
    private final java.util.List<Thread> acceptors = new java.util.ArrayList<Thread>();

    public GameServer(int versionMajor, int versionMinor) {
        game = new Game(versionMajor, versionMinor);
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        toClients = new ServerSocket(READ_PORT, 50, local);
        fromClients = new ServerSocket(WRITE_PORT, 50, local);
        running = true;
        acceptors.add(thread("server-read-side", new Runnable() {
            public void run() { acceptReadSides(); }
        }));
        acceptors.add(thread("server-write-side", new Runnable() {
            public void run() { acceptWriteSides(); }
        }));
        game.startClock();
    }

    public void stop() {
        running = false;
        game.stopClock();
        closeQuietly(toClients);
        closeQuietly(fromClients);
        for (Session session : game.sessions()) session.close();
        // the ports are free once the accepting threads have left accept
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void acceptReadSides() {
        while (running) {
            try {
                Socket socket = toClients.accept();
                byte[] header = new byte[6];
                random.nextBytes(header);
                Session session = new Session(game, socket);
                synchronized (waiting) {
                    waiting.put(key(header), session);
                }
                socket.getOutputStream().write(header);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                // the socket closed, or one client gave up
            }
        }
    }

    private void acceptWriteSides() {
        while (running) {
            try {
                final Socket socket = fromClients.accept();
                thread("server-pairing", new Runnable() {
                    public void run() { pair(socket); }
                });
            } catch (IOException e) {
                // the socket closed
            }
        }
    }

    private void pair(Socket socket) {
        try {
            byte[] header = new byte[6];
            new DataInputStream(socket.getInputStream()).readFully(header);
            Session session;
            synchronized (waiting) {
                session = waiting.remove(key(header));
            }
            if (session == null) {
                socket.close();
                return;
            }
            session.attach(socket);
            session.run();
        } catch (IOException e) {
            closeQuietly(socket);
        }
    }

    private static String key(byte[] header) {
        StringBuilder key = new StringBuilder();
        for (byte b : header) key.append(b).append(',');
        return key.toString();
    }

    static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static Thread thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void main(String[] args) throws Exception {
        int major = 1;
        int minor = 2;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--version")) {
                String[] parts = args[i + 1].split("\\.");
                major = Integer.parseInt(parts[0]);
                minor = Integer.parseInt(parts[1]);
            }
        }
        new GameServer(major, minor).start();
        System.out.println("Stand-in game server on 127.0.0.1:" + READ_PORT + "/" + WRITE_PORT);
        Thread.currentThread().join();
    }
}
