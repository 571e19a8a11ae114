/*
 * Drives the client from its first screen with simulated fire presses, then checks which screen
 * and which menu items follow. One test runs with a game server listening on the local address and
 * one runs with none. Each test sets the server and host fields it inherits from ClientTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import server.GameServer;
import support.ClientTest;
import support.Host;

/** The start job: the MIDlet as the host starts it, against the stand-in server. */
public class StartTest extends ClientTest {
    @Test
    public void reachesTheLoginMenuThroughServerListAndVersionCheck() throws Exception {
        // The server is started before the client so that the first fire press finds something
        // listening; the second test leaves this out to get the failure dialog.
        server = new GameServer(1, 2);
        server.start();
        host = Host.start("host|127.0.0.1");
        assertEquals(0, host.number("screen"));

        host.pressGame(Canvas.FIRE);
        assertTrue("server list", host.awaitScreen(6, 0, 10000));
        // The menu list is read by reflection, and it must hold exactly one entry.
        assertTrue(host.await(() -> ((java.util.Vector<?>) Host.get(host.get("menuList"), "items")).size() == 1, 3000));
        assertEquals("127.0.0.1", host.setting("host"));

        host.pressGame(Canvas.FIRE);
        assertTrue("login or register", host.awaitScreen(1, 0, 5000));
        Object list = host.get("menuList");
        // Menu items are held as char arrays, so each one is wrapped in a String before the
        // comparison.
        assertEquals("Login", new String((char[]) ((java.util.Vector<?>) Host.get(list, "items")).get(0)));
        assertEquals("Register", new String((char[]) ((java.util.Vector<?>) Host.get(list, "items")).get(1)));
    }

    @Test
    public void showsConnectionFailedWhenNoServerListens() throws Exception {
        host = Host.start("host|127.0.0.1");
        host.pressGame(Canvas.FIRE);
        // Only the start of the dialog text is checked, so any wording after that sentence does
        // not affect the test.
        assertTrue(host.awaitScreen(7, 50, 10000));
        assertTrue(host.text("dialogText").startsWith("Connection to start server failed! Networking could not be started."));
    }
}
