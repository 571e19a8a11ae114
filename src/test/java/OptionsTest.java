/*
 * Covers the options menu opened with the right soft key, and how the client handles a server that
 * stops or goes silent. Tests that need no server start the client alone; connect starts a
 * GameServer at version 1.2 first and walks to the login menu. option expects cursorState 2 for
 * the open menu and picks entry 0 sound, 1 traffic, 2 credits or 3 exit. Stored settings go in as
 * name|value strings to Host.start and come back through setting, which is how values kept across
 * a restart are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import server.Game;
import server.GameServer;
import support.Flows;
import support.ClientTest;
import support.Host;

/** The options: sound, network traffic, credits, exit; and a lost connection. */
public class OptionsTest extends ClientTest {
    /**
     * The server is up before Host.start so the client's first connection succeeds.
     */
    private void connect() throws Exception {
        server = new GameServer(1, 2);
        server.start();
        host = Host.start("host|127.0.0.1");
        Flows.toLoginMenu(host);
    }

    /** Opens the options with the right soft key and picks an entry. */
    private void option(int entry) throws Exception {
        host.press(Host.RIGHT_SOFT);
        assertEquals(2, host.number("cursorState"));
        Object menu = host.get("optionsMenu");
        // At most five presses, so a missing entry fails the checks that follow instead of
        // looping.
        for (int i = 0; i < 5 && (Integer) Host.get(menu, "selectedIndex") != entry; i++) host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
    }

    private int playerState() throws Exception {
        // Reads the state of the media Player held by the sound player, to compare it with
        // Player.STARTED.
        return ((Player) Host.get(host.get("soundPlayer"), "player")).getState();
    }

    @Test
    public void switchesTheMusicAndStepsTheVolumeAndKeepsBoth() throws Exception {
        host = Host.start();
        assertEquals(Player.STARTED, playerState());
        option(0);
        // cursorState 3 is the sound panel. FIRE on its first row toggles the music and stops or
        // restarts the player.
        assertEquals(3, host.number("cursorState"));
        host.pressGame(Canvas.FIRE);
        assertFalse((Boolean) host.get("musicOn"));
        assertEquals("Music: OFF", host.text("musicLabel"));
        assertTrue(Player.STARTED != playerState());
        host.pressGame(Canvas.FIRE);
        assertTrue((Boolean) host.get("musicOn"));
        assertEquals(Player.STARTED, playerState());
        // DOWN moves to the volume row. LEFT from the default 30 gives 20, so each step is 10, and
        // nine RIGHT steps would reach 110 but stop at 100.
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.LEFT);
        assertEquals(20, host.number("soundVolume"));
        for (int i = 0; i < 9; i++) host.pressGame(Canvas.RIGHT);
        assertEquals("at most 100", 100, host.number("soundVolume"));
        // UP goes back to the music row, and FIRE turns the music off before saving.
        host.pressGame(Canvas.UP);
        host.pressGame(Canvas.FIRE);
        assertFalse((Boolean) host.get("musicOn"));

        // saveSettings stores the volume and the music switch as text under soundvolume and sound,
        // and the next start reads them back.
        host.call("saveSettings");
        assertEquals("100", host.setting("soundvolume"));
        assertEquals("OFF", host.setting("sound"));
        host.stop();
        host = Host.start("soundvolume|100", "sound|OFF");
        assertEquals(100, host.number("soundVolume"));
        assertFalse((Boolean) host.get("musicOn"));
    }

    @Test
    public void keepsTheDefaultsForStoredValuesOutOfRange() throws Exception {
        // Out-of-range volumes such as 55 and 110 fall back to the default 30, and an unknown
        // sound word leaves the music on. -1 is kept, since it mutes.
        host = Host.start("soundvolume|55", "sound|LOUD");
        assertEquals(30, host.number("soundVolume"));
        assertTrue((Boolean) host.get("musicOn"));
        host.stop();
        host = Host.start("soundvolume|-1", "sound|ON");
        assertEquals("-1 mutes", -1, host.number("soundVolume"));
        host.stop();
        host = Host.start("soundvolume|110");
        assertEquals(30, host.number("soundVolume"));
    }

    @Test
    public void showsTheNetworkTrafficInKilobytes() throws Exception {
        connect();
        option(1);
        assertEquals(1, host.number("cursorState"));
        // Traffic is bytes read plus bytes sent, shown in whole kilobytes of 1000 by integer
        // division; 2500 bytes, for example, show as 2 KB.
        long total = ((Long) host.get("bytesRead")) + host.bytesSent();
        assertTrue(total > 0);
        assertEquals("Total Network Traffic: " + total / 1000 + " KB", host.text("dialogText"));
    }

    @Test
    public void showsTheCreditsFromTheServerOrItsOwn() throws Exception {
        host = Host.start();
        // Without a server the client shows its own credits text.
        option(2);
        assertEquals(4, host.number("cursorState"));
        assertTrue(host.text("creditsLabel").startsWith("Fantasy Worlds: Rhynn by Example Studio"));
        host.stop();

        connect();
        option(2);
        // Once connected, the credits come from the server. FIRE shows the next text, which starts
        // with the world names, and the right soft key returns to the options (cursorState 2).
        assertTrue(host.await(() -> host.text("creditsLabel").startsWith("Fantasy Worlds local stand-in"), 3000));
        host.pressGame(Canvas.FIRE);
        assertTrue(host.await(() -> host.text("creditsLabel").startsWith("Worlds: Greenvale"), 3000));
        host.press(Host.RIGHT_SOFT);
        assertEquals(2, host.number("cursorState"));
    }

    @Test
    public void exitsOnlyWhenConfirmed() throws Exception {
        Game.Account account = serve();
        Game.Hero hero = server.game.createHero(account, "leaver", 0);
        // A hero in the world lets the test see the server log it out, with hero.world becoming
        // null.
        enter(hero, hero.x, hero.y);
        option(3);
        assertEquals("Really Exit?", host.text("dialogText"));
        host.press(Host.RIGHT_SOFT);
        // Cancelling with the right soft key leaves exitRequested false.
        assertFalse((Boolean) host.get("exitRequested"));
        option(3);
        host.press(Host.LEFT_SOFT);
        // Confirming ends the client loop, seen as a null canvas, and the default settings ON and
        // 30 are stored.
        assertTrue("the loop ends", host.await(() -> host.canvas() == null, 5000));
        assertTrue("logged out", host.await(() -> hero.world == null, 3000));
        assertEquals("ON", host.setting("sound"));
        assertEquals("30", host.setting("soundvolume"));
    }

    @Test
    public void showsTheExitDialogWhenTheServerGoesAway() throws Exception {
        connect();
        // Once the server stops, the exit dialog must appear on screen 24 within five seconds, and
        // FIRE then ends the client.
        server.stop();
        server = null;
        assertTrue(host.await(() -> host.text("dialogText").equals("Server connection failed. Exit."), 5000));
        assertEquals(24, host.number("screen"));
        host.pressGame(Canvas.FIRE);
        assertTrue(host.await(() -> host.canvas() == null, 5000));
    }

    @Test
    public void keepsAQuietSessionOpenAndEndsASilentOne() throws Exception {
        connect();
        long now = System.currentTimeMillis();
        long sent = host.bytesSent();
        // Moving both static timestamps 36 seconds back makes the session look idle. The client
        // then sends 4 bytes, and the server's answer moves lastReceivedTime past now.
        host.setStatic("net.NetworkManager", "lastReceivedTime", now - 36000);
        host.setStatic("net.NetworkManager", "lastSentTime", now - 36000);
        assertTrue("keep-alive", host.await(() -> host.bytesSent() == sent + 4, 3000));
        assertTrue("answered", host.await(() -> (Long) host.staticField("net.NetworkManager", "lastReceivedTime") > now, 3000));
        Thread.sleep(1000);
        // A second later the login menu (screen 1) is still shown, so the quiet session stayed
        // open.
        assertEquals(1, host.number("screen"));

        // With 61 seconds since anything was received, the client shows the timeout dialog on
        // screen 24.
        host.setStatic("net.NetworkManager", "lastReceivedTime", System.currentTimeMillis() - 61000);
        assertTrue(host.await(() -> host.text("dialogText").equals("Server connection timed out. Exit."), 3000));
        assertEquals(24, host.number("screen"));
    }
}
