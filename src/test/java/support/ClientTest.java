package support;

import org.junit.After;

import server.Game;
import server.GameServer;

/** What the client's job tests share: the stand-in server, the MIDlet on its host, and their end. */
public abstract class ClientTest {
    protected Host host;
    protected GameServer server;

    /** Starts the stand-in server at the client's version, knowing the account alice / wonder. */
    protected Game.Account serve() throws Exception {
        // 1, 2 is the version the flows expect the client's version check to accept.
        server = new GameServer(1, 2);
        server.start();
        server.game.addAccount("alice", "wonder", false);
        return server.game.account("alice");
    }

    /** Starts the MIDlet and goes into the world, the account's first character standing at the point. */
    protected void enter(Game.Hero hero, int x, int y) throws Exception {
        // Set before the MIDlet logs in, so the character is already there when it enters the
        // world.
        hero.x = x;
        hero.y = y;
        host = Host.start("host|127.0.0.1");
        Flows.toWorld(host, "alice", "wonder");
    }

    /** A unit of the first world, by name. */
    protected Game.Npc npc(String name) {
        // null if no unit of the first world has that name.
        for (Game.Npc unit : server.game.worlds.get(1).units)
            if (unit.name.equals(name)) return unit;
        return null;
    }

    @After
    public void end() throws Exception {
        // The host goes first so its disconnect reaches a running server; the finally still stops
        // the server if that throws.
        try {
            if (host != null) host.stop();
        } finally {
            if (server != null) server.stop();
        }
    }
}
