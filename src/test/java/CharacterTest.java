/*
 * Exercises the character list after logging in as alice with password wonder. begin keeps the
 * account that serve() returns, and heroes added to it directly in server.game are already there
 * when the client fetches the list. toList starts the client, logs in and waits for the expected
 * row count and, when there are rows, for the first row's data, since names and data are read by
 * reflection from the same menuList. option opens the character options with the left soft key and
 * moves down entry times, so entry 1 creates, 2 renames and 3 deletes. The last two tests enter
 * the world and compare what the client loaded with the server's world map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import server.Game;
import support.Flows;
import support.ClientTest;
import support.Host;

/** The character jobs: list, create, rename, delete, select and enter the world. */
public class CharacterTest extends ClientTest {
    /**
     * The server-side account the client logs into; the tests read its heroes to see what the
     * server stored.
     */
    private Game.Account account;

    @Before
    public void begin() throws Exception {
        account = serve();
    }

    /**
     * The menu list keeps its rows as char arrays, which is why row converts them with new String.
     */
    private Vector<?> list() throws Exception {
        return (Vector<?>) Host.get(host.get("menuList"), "items");
    }

    private String row(int i) throws Exception {
        return new String((char[]) list().get(i));
    }

    /**
     * Waits on both the row count and a non-null first itemData entry. Without the second check,
     * later reads of image and level could meet an empty slot.
     */
    private void toList(int expected) throws Exception {
        host = Host.start("host|127.0.0.1");
        Flows.toCharacterList(host, "alice", "wonder");
        assertTrue("entries", host.await(() -> list().size() == expected
            && (expected == 0 || ((Vector<?>) Host.get(host.get("menuList"), "itemData")).get(0) != null), 5000));
    }

    /** Opens the character options and picks an entry of them. */
    private void option(int entry) throws Exception {
        // The options popup must be open (subState 70) before moving. Entry 0 means no DOWN press
        // at all.
        host.press(Host.LEFT_SOFT);
        assertEquals(70, host.number("subState"));
        for (int i = 0; i < entry; i++) host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
    }

    @Test
    public void listsTheCharactersWithClassImageAndLevel() throws Exception {
        server.game.createHero(account, "knight", 0);
        // createHero returns the hero, so the archer's level is set to 7 before the client fetches
        // the list.
        server.game.createHero(account, "archer", 1).level = 7;
        toList(2);
        assertEquals("knight", row(0));
        assertEquals("archer", row(1));
        Object archer = Host.get(host.get("menuList"), "itemData");
        Object entry = ((Vector<?>) archer).get(1);
        // The hero's class, 1 for the archer, comes back as image in the row data and also at the
        // same index of itemImages.
        assertEquals(1, Host.get(entry, "image"));
        assertEquals(7, Host.get(entry, "level"));
        int[] images = (int[]) Host.get(host.get("menuList"), "itemImages");
        assertEquals(1, images[1]);
    }

    @Test
    public void createsACharacterOfTheChosenClass() throws Exception {
        toList(0);
        option(1);
        // Screen 11 with subState 71 is the class choice. Four classes arrive and the third is
        // Dwarf, so two DOWN presses pick class 2, which the server must store.
        assertTrue("class choice", host.awaitScreen(11, 71, 5000));
        assertTrue(host.await(() -> list().size() == 4, 3000));
        assertEquals("Dwarf", new String((char[]) list().get(2)));
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
        assertEquals(72, host.number("subState"));
        // The name is typed into the field that subState 72 opened.
        host.type("thorin");
        host.press(Host.LEFT_SOFT);
        // After creation the client fetches the list again, and it now has one row.
        assertTrue("list refreshed", host.await(() -> list().size() == 1, 5000));
        assertEquals("thorin", row(0));
        assertEquals(2, account.heroes.get(0).characterClass);
    }

    @Test
    public void refusesAnEmptyNameAndTheServerRefusesABadOne() throws Exception {
        toList(0);
        option(1);
        assertTrue(host.awaitScreen(11, 71, 5000));
        // FIRE picks the first class and opens an empty name field. The left soft key then gets a
        // dialog at once, and the byte count shows nothing was sent.
        host.pressGame(Canvas.FIRE);
        long sent = host.bytesSent();
        host.press(Host.LEFT_SOFT);
        assertEquals(50, host.number("subState"));
        assertEquals("Character name empty", host.text("dialogText"));
        assertEquals(sent, host.bytesSent());
        // Dismissing the dialog goes back to name entry (72), not to the list.
        host.press(Host.LEFT_SOFT);
        assertEquals(72, host.number("subState"));
        // A two-letter name is not refused on the client: it returns to the list. Yet after a
        // second neither the list nor the account holds a character.
        host.type("ab");
        host.press(Host.LEFT_SOFT);
        assertTrue(host.awaitScreen(11, 0, 3000));
        Thread.sleep(1000);
        assertEquals(0, list().size());
        assertEquals(0, account.heroes.size());
    }

    @Test
    public void showsTheMaximumOfCharacters() throws Exception {
        // Fills the account up to Game.MAX_CHARACTERS, so the create entry must bring a dialog
        // quoting that same limit.
        for (int i = 0; i < Game.MAX_CHARACTERS; i++) server.game.createHero(account, "hero" + i, 0);
        toList(Game.MAX_CHARACTERS);
        option(1);
        assertTrue(host.await(() -> host.number("subState") == 50, 5000));
        assertEquals("Action failed. Max. characters: " + Game.MAX_CHARACTERS, host.text("dialogText"));
        host.press(Host.LEFT_SOFT);
        assertTrue(host.awaitScreen(11, 0, 2000));
    }

    @Test
    public void renamesTheSelectedCharacter() throws Exception {
        server.game.createHero(account, "oldname", 0);
        toList(1);
        option(2);
        assertEquals(73, host.number("subState"));
        assertEquals("oldname", host.text("charNameField"));
        // The field starts with 'oldname', which is seven characters. Seven RIGHT presses reach
        // its end and seven '*' presses erase it before the new name is typed.
        for (int i = 0; i < 7; i++) host.pressGame(Canvas.RIGHT);
        for (int i = 0; i < 7; i++) host.press('*');
        host.type("newname");
        host.press(Host.LEFT_SOFT);
        assertTrue(host.awaitScreen(11, 0, 3000));
        assertEquals("newname", row(0));
        // The server's copy of the name is polled because it may change after the client's row
        // does.
        assertTrue(host.await(() -> account.heroes.get(0).name.equals("newname"), 3000));
    }

    @Test
    public void deletesOnlyWhenConfirmed() throws Exception {
        server.game.createHero(account, "keeper", 0);
        server.game.createHero(account, "goner", 0);
        toList(2);
        // DOWN first selects goner, so the delete applies to the second row and keeper stays.
        host.pressGame(Canvas.DOWN);
        option(3);
        assertEquals(75, host.number("subState"));
        assertEquals("Really Delete?", host.text("dialogText"));
        // The right soft key cancels: subState goes back to 0 and both heroes remain on the
        // server.
        host.press(Host.RIGHT_SOFT);
        assertEquals(0, host.number("subState"));
        assertEquals(2, account.heroes.size());

        // The second time the left soft key confirms, and the list is fetched again with one row.
        option(3);
        host.press(Host.LEFT_SOFT);
        assertTrue("list refreshed", host.await(() -> list().size() == 1 && host.number("subState") == 0, 5000));
        assertEquals("keeper", row(0));
        assertEquals(1, account.heroes.size());
    }

    @Test
    public void entersTheWorldOfTheSelectedCharacter() throws Exception {
        Game.Hero hero = server.game.createHero(account, "walker", 3);
        // the server has no image for the first enemy
        server.game.missingImages.add("enemy0.png");
        toList(1);
        host.pressGame(Canvas.FIRE);
        // Screen 15 with -1 comes first. The game screen 17 may take up to 15 seconds while the
        // map, tiles and images load.
        assertTrue("loading", host.awaitScreen(15, -1, 5000));
        assertTrue("game screen", host.awaitScreen(17, 0, 15000));
        Game.WorldMap world = server.game.worlds.get(1);
        // The client's tileMap is indexed by x first, like world.tiles, so each column is compared
        // as a whole array.
        byte[][] tiles = (byte[][]) host.get("tileMap");
        assertEquals(world.width, tiles.length);
        for (int x = 0; x < world.width; x++) assertArrayEquals(world.tiles[x], tiles[x]);
        assertNotNull(host.get("tileSheet"));
        // Enemy image 1 loads while image 0 stays null because the server lacks enemy0.png. The
        // missing image does not stop the entry.
        assertNotNull(((Object[]) host.get("enemyImages"))[1]);
        assertNull(((Object[]) host.get("enemyImages"))[0]);
        assertTrue(host.text("rankingText").contains("walker"));
        Object player = host.get("player");
        assertEquals(hero.id, host.number("selfId"));
        assertEquals(world.startX, Host.get(player, "posX"));
        // The level is shown in two digits and the gold in six, so a level 1 hero with 100 gold
        // reads '01' and 'G:000100'.
        assertTrue(host.await(() -> host.text("levelCounter").equals("01"), 3000));
        assertEquals("G:000100", host.text("goldLabel"));
    }

    @Test
    public void reconnectsWhenTheWorldIsOnAnotherServerAddress() throws Exception {
        Game.Hero hero = server.game.createHero(account, "miner", 2);
        // Setting worldId to 2 sends the client through a reconnect. It must still reach the game
        // screen, connected to localhost, in the world named Old Mine, with forceWorldReload
        // false.
        hero.worldId = 2;
        toList(1);
        host.pressGame(Canvas.FIRE);
        assertTrue("game screen", host.awaitScreen(17, 0, 20000));
        assertEquals("localhost", host.get("serverAddress"));
        assertEquals("Old Mine", host.get("worldName"));
        assertFalse((Boolean) host.get("forceWorldReload"));
    }
}
