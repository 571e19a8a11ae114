/*
 * Drives the client's account screens through a Host against a GameServer that each test starts
 * with its own version pair, then checks both what the client shows or stores and what the
 * server's game recorded. The start helper fills the inherited server and host fields, and the
 * strings passed to it seed the client's stored settings as name|value pairs. Waits poll with
 * await or awaitScreen under a millisecond limit, so the tests do not depend on when the server
 * replies. The refused helper shares one setup among the three rejected-login cases and picks the
 * form from the expected message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import server.GameServer;
import support.Flows;
import support.ClientTest;
import support.Host;

/** The account jobs: connect, choose a server, register, log in, remember the login. */
public class AccountTest extends ClientTest {
    /**
     * The server is started before the client so that the client's first connection finds it
     * listening. The major and minor values set the version the server reports: 1.2 is accepted,
     * while 1.3 makes the client refuse, as the last test checks.
     */
    private void start(int major, int minor, String... settings) throws Exception {
        server = new GameServer(major, minor);
        server.start();
        host = Host.start(settings);
    }

    @Test
    public void reconnectsToAnotherServerPickedFromTheList() throws Exception {
        // The client starts on localhost. It shows the server list on screen 6, and picking the
        // entry makes it connect again, this time to 127.0.0.1.
        start(1, 2, "host|localhost");
        host.pressGame(Canvas.FIRE);
        // Screen 6 alone is not enough here: the wait also needs the list to hold at least one
        // item before FIRE picks one.
        assertTrue(host.await(() -> host.number("screen") == 6
            && ((java.util.Vector<?>) Host.get(host.get("menuList"), "items")).size() > 0, 10000));
        assertEquals("localhost", host.get("serverAddress"));
        host.pressGame(Canvas.FIRE);
        // Screen 2 must appear within two seconds, which shows that a fresh connection is being
        // made, and only then the login menu on screen 1.
        assertTrue("connecting again", host.awaitScreen(2, 0, 2000));
        assertTrue("login menu", host.awaitScreen(1, 0, 10000));
        assertEquals("127.0.0.1", host.get("serverAddress"));
        assertEquals("127.0.0.1", host.setting("host"));
    }

    @Test
    public void registersAndIsLoggedIn() throws Exception {
        start(1, 2, "host|127.0.0.1");
        Flows.toLoginMenu(host);
        // Form kind 1 is the one used for registering. The refused helper chooses 1 for the 'User
        // name' message and 0 for the login messages.
        Flows.fillForm(host, 1, "hero_1", "secret");
        host.press(Host.LEFT_SOFT);
        assertTrue("character list", host.awaitScreen(11, 0, 8000));
        // The account must exist on the server with the typed password, and the client must have
        // saved the name.
        assertNotNull(server.game.accounts.get("hero_1"));
        assertEquals("secret", server.game.accounts.get("hero_1").password);
        assertEquals("hero_1", host.setting("clientname"));
    }

    @Test
    public void logsInAndRemembersTheLogin() throws Exception {
        start(1, 2, "host|127.0.0.1");
        server.game.addAccount("alice", "wonder", false);
        Flows.toCharacterList(host, "alice", "wonder");
        // The client's userId has to equal the id the server gave the account.
        assertEquals(server.game.accounts.get("alice").id, host.number("userId"));
        assertEquals("alice", host.setting("clientname"));
        assertEquals("wonder", host.setting("clientpass"));

        // the next start fills the login form from the record store
        host.stop();
        // The second launch gets the name and password as settings, as if they came from the
        // record store.
        host = Host.start("host|127.0.0.1", "clientname|alice", "clientpass|wonder");
        Flows.toLoginMenu(host);
        // FIRE on the login menu opens screen 9, the form, which must already show the stored name
        // so that the left soft key logs in without any typing.
        host.pressGame(Canvas.FIRE);
        assertTrue(host.awaitScreen(9, 0, 3000));
        assertEquals("alice", host.text("usernameField"));
        host.press(Host.LEFT_SOFT);
        assertTrue(host.awaitScreen(11, 0, 8000));
    }

    @Test
    public void refusesABadNameOnTheFormAndSendsNothing() throws Exception {
        start(1, 2, "host|127.0.0.1");
        Flows.toLoginMenu(host);
        Flows.fillForm(host, 1, "ab", "secret");
        // The byte count taken before the key lets the test prove nothing reached the server. 'ab'
        // has two characters, under the minimum of four, so the client refuses it itself.
        long sent = host.bytesSent();
        host.press(Host.LEFT_SOFT);
        assertEquals(50, host.number("subState"));
        assertEquals("Username too short Min. 4 characters", host.text("dialogText"));
        // Half a second gives any late send time to show up in the count.
        Thread.sleep(500);
        assertEquals(sent, host.bytesSent());
        assertEquals(12, host.number("screen"));
    }

    /**
     * Sets up alice with password wonder and an expired olduser, then submits the given name and
     * password. The server's answer must show as a dialog over the login menu, no login may be
     * stored, and the left soft key must return to screen 1.
     */
    private void refused(String name, String password, String message) throws Exception {
        start(1, 2, "host|127.0.0.1");
        server.game.addAccount("alice", "wonder", false);
        server.game.addAccount("olduser", "wonder", true);
        Flows.toLoginMenu(host);
        // Messages that start with 'User name' come from registering, so form 1 is used for them
        // and form 0 for logging in.
        Flows.fillForm(host, message.startsWith("User name") ? 1 : 0, name, password);
        host.press(Host.LEFT_SOFT);
        assertTrue(host.await(() -> host.number("subState") == 50 && host.number("screen") == 1, 5000));
        // The dialog text is passed as the failure message, so a mismatch reports what the client
        // actually showed.
        assertTrue(host.text("dialogText"), host.text("dialogText").startsWith(message));
        assertNull(host.setting("clientname"));
        host.press(Host.LEFT_SOFT);
        assertTrue("back to the menu", host.awaitScreen(1, 0, 2000));
    }

    @Test
    public void showsLoginFailedForAWrongPassword() throws Exception {
        refused("alice", "wrong", "Login failed.");
    }

    @Test
    public void showsThatANameIsTaken() throws Exception {
        refused("alice", "other", "User name already taken.");
    }

    @Test
    public void goesNoFurtherForAnExpiredAccount() throws Exception {
        refused("olduser", "wonder", "Your account has expired!");
    }

    @Test
    public void asksForANewVersionWhenTheServerIsNewer() throws Exception {
        start(1, 3, "host|127.0.0.1");
        host.pressGame(Canvas.FIRE);
        assertTrue(host.await(() -> host.number("screen") == 6
            && ((java.util.Vector<?>) Host.get(host.get("menuList"), "items")).size() > 0, 10000));
        host.pressGame(Canvas.FIRE);
        assertTrue(host.await(() -> host.number("subState") == 50, 5000));
        assertTrue(host.text("dialogText").startsWith("Server requires version: 1.2.0"));
        // NetworkManager is loaded through the canvas's class loader so that its static
        // isConnected is read from the class the client runs. It must be false after the version
        // refusal.
        assertEquals(false, host.canvas().getClass().getClassLoader().loadClass("net.NetworkManager")
            .getMethod("isConnected").invoke(null));
    }
}
