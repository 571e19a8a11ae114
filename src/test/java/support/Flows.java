package support;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

/** Ways through the client that several jobs start with, by key as a user goes. */
public final class Flows {
    private Flows() {
    }

    /** Splash, connect, server list and version check, up to the Login / Register menu. */
    public static void toLoginMenu(Host host) throws Exception {
        host.pressGame(Canvas.FIRE);
        // The list fills in after the screen changes, so waiting for screen 6 alone could press
        // FIRE on an empty list.
        assertTrue("server list", host.await(() -> host.number("screen") == 6
            && ((java.util.Vector<?>) Host.get(host.get("menuList"), "items")).size() > 0, 10000));
        host.pressGame(Canvas.FIRE);
        assertTrue("login menu", host.awaitScreen(1, 0, 5000));
    }

    /** Picks Login (0) or Register (1) and fills the form. */
    public static void fillForm(Host host, int entry, String name, String password) throws Exception {
        // Login is the first entry and Register the second, so one DOWN moves to Register.
        if (entry == 1) host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
        // Screen 9 is reached from Login and 12 from Register.
        assertTrue(host.awaitScreen(entry == 0 ? 9 : 12, 0, 3000));
        host.type(name);
        // DOWN moves from the name field to the password field.
        host.pressGame(Canvas.DOWN);
        host.type(password);
    }

    /** From the start into the world with the account's first character, ready for input. */
    public static void toWorld(Host host, String name, String password) throws Exception {
        toCharacterList(host, name, password);
        // The first entry must hold its data, not only exist, before FIRE picks it.
        assertTrue("entries", host.await(() -> ((java.util.Vector<?>) Host.get(host.get("menuList"), "itemData")).size() > 0
            && ((java.util.Vector<?>) Host.get(host.get("menuList"), "itemData")).get(0) != null, 5000));
        host.pressGame(Canvas.FIRE);
        assertTrue("game screen", host.awaitScreen(17, 0, 20000));
        assertTrue("own unit", host.await(() -> (Boolean) host.get("inputEnabled") && host.number("mapRowCount") == 0
            && (Integer) Host.get(host.get("player"), "posX") > 0, 5000));
        Thread.sleep(300);
    }

    /** From the start to the character list, logged in with an account the server knows. */
    public static void toCharacterList(Host host, String name, String password) throws Exception {
        toLoginMenu(host);
        fillForm(host, 0, name, password);
        host.press(Host.LEFT_SOFT);
        assertTrue("character list", host.awaitScreen(11, 0, 8000));
    }
}
