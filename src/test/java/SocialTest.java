/*
 * Exercises the social features between the client, the server and a second connection, Peer,
 * which logs in bobby as the hero bobo and sends and awaits packets named by three letters. begin
 * gives the client's account the hero walker and adds bobby's account and hero; closePeer closes
 * any peer a test opened. Packets the peer receives are checked byte by byte: readInt takes a
 * big-endian int at an offset, and text reads an ISO-8859-1 string whose length is the byte before
 * it. The positions passed to enter choose what is near: 70,72 is by the Trader and 110,40 by the
 * Guard, while 200,120 with bobo at 222,120 puts the two players 22 pixels apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.Game;
import support.Flows;
import support.ClientTest;
import support.Host;
import support.Peer;

/** Trade, chat, messages, NPC dialogue and quests. */
public class SocialTest extends ClientTest {
    /**
     * Stays null unless otherPlayerAt ran, which is why closePeer checks it.
     */
    private Peer peer;
    private Game.Hero hero;
    private Game.Hero other;

    @Before
    public void begin() throws Exception {
        Game.Account account = serve();
        hero = server.game.createHero(account, "walker", 0);
        server.game.addAccount("bobby", "secret", false);
        other = server.game.createHero(server.game.account("bobby"), "bobo", 1);
    }

    @After
    public void closePeer() throws Exception {
        if (peer != null) peer.close();
    }

    private void enter(int x, int y) throws Exception {
        enter(hero, x, y);
    }

    /** The other player comes into the world next to the client's character. */
    private void otherPlayerAt(int x, int y) throws Exception {
        // The position is set on the server before the peer logs in, so bobo appears there. The
        // wait ends when the client's units table holds bobo's id as a string key.
        other.x = x;
        other.y = y;
        peer = new Peer();
        peer.enter("bobby", "secret", other.id);
        assertTrue(host.await(() -> ((java.util.Hashtable<?, ?>) host.get("units")).containsKey("" + other.id), 3000));
    }

    /** Opens the main menu and picks a slot of it: 3 talk, 4 trade, 5 quests. */
    private void mainMenu(int slot) throws Exception {
        host.press(Host.LEFT_SOFT);
        // subState 9 is the main menu, and slot counts RIGHT presses from its first slot.
        assertEquals(9, host.number("subState"));
        for (int i = 0; i < slot; i++) host.pressGame(Canvas.RIGHT);
        host.pressGame(Canvas.FIRE);
    }

    /** Talks to the nearby unit, picked with key 9, and waits for its first words. */
    private void talkTo(String target) throws Exception {
        host.press('9');
        host.pressGame(Canvas.FIRE);
        assertEquals(target, host.text("targetLabel"));
        host.pressGame(Canvas.FIRE);
        // subState 21 on the game screen is the talk view.
        assertTrue(host.awaitScreen(17, 21, 3000));
    }

    /** Opens the list of messages received: key 9's menu, third entry. */
    private void openMessages() throws Exception {
        host.press('9');
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
    }

    private static String text(byte[] packet, int at) {
        // The byte at the offset is the length and the characters follow it. For example, a 2 at
        // offset 9 reads 'hi' from offsets 10 and 11.
        return new String(packet, at + 1, packet[at], StandardCharsets.ISO_8859_1);
    }

    private Vector<?> shop() throws Exception {
        // Copies the shopItems array into a Vector so the tests can index it with get.
        return new Vector<Object>(java.util.Arrays.asList((Object[]) host.get("shopItems")));
    }

    @Test
    public void buysFromTheMerchantWhileTheGoldLasts() throws Exception {
        enter(70, 72);
        mainMenu(4);
        // Main slot 4 targets the Trader (subState 80), and FIRE opens his list (81), which holds
        // three items once loaded.
        assertEquals(80, host.number("subState"));
        assertEquals("Trader (L.1)", host.text("targetLabel"));
        host.pressGame(Canvas.FIRE);
        assertEquals(81, host.number("subState"));
        assertTrue(host.await(() -> host.number("shopItemCount") == 3, 3000));
        assertEquals("Health potion", Host.get(shop().get(0), "name"));
        int items = host.number("itemCount");
        // Buying the first item, the potion, lowers gold to 50 on the client at once and adds one
        // item. The server's gold must also be 50.
        host.pressGame(Canvas.FIRE);
        assertEquals(50, Host.get(host.get("player"), "gold"));
        assertTrue(host.await(() -> host.number("itemCount") == items + 1, 3000));
        assertEquals(50, hero.gold);

        // the staff costs more than is left
        host.pressGame(Canvas.RIGHT);
        assertEquals("Oak staff", Host.get(shop().get(1), "name"));
        // The refusal happens on the client: no bytes are sent, and the server's gold stays 50.
        long sent = host.bytesSent();
        host.pressGame(Canvas.FIRE);
        assertEquals(1, host.number("cursorState"));
        assertEquals("You don't have enough gold!", host.text("dialogText"));
        assertEquals(sent, host.bytesSent());
        assertEquals(50, hero.gold);
    }

    @Test
    public void buysWhatAnotherPlayerOffers() throws Exception {
        enter(200, 120);
        otherPlayerAt(222, 120);
        Game.Item potion = other.bag.get(0);
        // fio carries bobo's id, the potion's id and a quantity of 2. The client lists one offer,
        // priced at the item value times 2.
        peer.send("fio", other.id, potion.id, 2);
        mainMenu(4);
        assertEquals("bobo (L.1)", host.text("targetLabel"));
        host.pressGame(Canvas.FIRE);
        assertTrue(host.await(() -> host.number("shopItemCount") == 1, 3000));
        assertEquals(potion.value * 2, Host.get(shop().get(0), "price"));
        host.pressGame(Canvas.FIRE);
        // The peer must receive fci after the purchase. bobo then has three items and 100 plus the
        // price in gold, and walker has five items.
        byte[] sold = peer.await("fci", 3000);
        assertNotNull(sold);
        assertEquals(other.bag.size(), 3);
        assertEquals(100 + potion.value * 2, other.gold);
        assertTrue(host.await(() -> hero.bag.size() == 5, 3000));
    }

    @Test
    public void sellsPartOfAStackToAnotherPlayer() throws Exception {
        Game.Item potion = hero.bag.get(0);
        potion.count = 5;
        // walker offers 2 of 5 potions before entering, and bobo's fbo buys exactly those 2 at the
        // item value times 2.
        potion.saleQuantity = 2;
        enter(200, 120);
        otherPlayerAt(222, 120);
        peer.send("fbo", potion.id, hero.id, potion.value * 2, 2);
        // The seller's gold rises from 100 by the price. Three potions remain, and the offer drops
        // to 0 on both sides.
        assertTrue(host.await(() -> (Integer) Host.get(host.get("player"), "gold") == 100 + potion.value * 2, 3000));
        Object sold = ((Object[]) host.get("inventory"))[0];
        assertEquals("the seller keeps the units left", 3, Host.get(sold, "count"));
        assertEquals(0, Host.get(sold, "saleQuantity"));
        assertEquals(3, potion.count);
    }

    @Test
    public void talksToAllAndToOnePlayer() throws Exception {
        enter(200, 120);
        otherPlayerAt(222, 120);
        Object panel = host.get("chatInput");
        // The chat input's height and top are recorded so the test can check that the panel
        // returns to them after each chat.
        int height = (Integer) Host.get(panel, "height");
        int top = (Integer) Host.get(panel, "y");

        // Key 9 opens the menu in subState 15, and its second entry chats to all (subState 14).
        host.press('9');
        assertEquals(15, host.number("subState"));
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
        assertEquals(14, host.number("subState"));
        host.type("hi");
        host.press(Host.LEFT_SOFT);
        assertEquals("hi", new String((char[]) Host.get(host.get("player"), "speech")));
        // In the fta packet the sender's id starts at offset 4 and the text's length byte is at
        // offset 9.
        byte[] said = peer.await("fta", 3000);
        assertEquals(hero.id, readInt(said, 4));
        assertEquals("hi", text(said, 9));
        assertEquals("the panel is back", height, Host.get(panel, "height"));
        assertEquals(top, Host.get(panel, "y"));

        // The first entry targets bobo, and FIRE starts a private chat (subState 13).
        host.press('9');
        host.pressGame(Canvas.FIRE);
        assertEquals(12, host.number("subState"));
        assertEquals("bobo (L.1)", host.text("targetLabel"));
        host.pressGame(Canvas.FIRE);
        assertEquals(13, host.number("subState"));
        // the apostrophe's key '#' follows the 't' at once
        host.type("it's");
        host.press(Host.LEFT_SOFT);
        // In the fts packet the receiver's id is at offset 8 and the text's length byte at offset
        // 12.
        byte[] whispered = peer.await("fts", 3000);
        assertEquals(other.id, readInt(whispered, 8));
        assertEquals("it's", text(whispered, 12));
        assertEquals("walker: it's", host.text("chatArea"));
        // The length byte 3 matches 'hey'. The chat area joins its lines with single spaces.
        peer.send("fts", other.id, hero.id, (byte) 3, "hey");
        assertTrue(host.await(() -> host.text("chatArea").equals("walker: it's bobo: hey"), 3000));

        // leaving puts the chat panel back as it was
        host.press(Host.RIGHT_SOFT);
        assertEquals(0, host.number("subState"));
        // Leaving also empties the chat area and resets selectedId to -1.
        assertEquals("", host.text("chatArea"));
        assertEquals(-1, host.number("selectedId"));
        assertEquals(height, Host.get(panel, "height"));
        assertEquals(top, Host.get(panel, "y"));
    }

    private static int readInt(byte[] p, int at) {
        return (p[at] & 0xff) << 24 | (p[at + 1] & 0xff) << 16 | (p[at + 2] & 0xff) << 8 | (p[at + 3] & 0xff);
    }

    @Test
    public void showsRepliesToAndDeletesMessages() throws Exception {
        enter(200, 120);
        otherPlayerAt(222, 120);
        // The length bytes 5 and 4 match 'hello' and 'spam', and both messages are listed before
        // the list is opened (subState 32).
        peer.send("fts", other.id, hero.id, (byte) 5, "hello");
        peer.send("fts", other.id, hero.id, (byte) 4, "spam");
        Object messages = host.get("menuList");
        assertTrue(host.await(() -> ((Vector<?>) Host.get(messages, "items")).size() == 2, 3000));
        openMessages();
        assertEquals(32, host.number("subState"));

        // delete the second message
        host.pressGame(Canvas.DOWN);
        // The left soft key opens the message popup (33), and its second entry deletes the
        // selected message, leaving one.
        host.press(Host.LEFT_SOFT);
        assertEquals(33, host.number("subState"));
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
        assertEquals(32, host.number("subState"));
        assertEquals(1, ((Vector<?>) Host.get(messages, "items")).size());

        // show the first and reply
        host.pressGame(Canvas.UP);
        host.pressGame(Canvas.FIRE);
        assertEquals(13, host.number("subState"));
        assertEquals("bobo: hello", host.text("chatArea"));
        host.type("ok");
        host.press(Host.LEFT_SOFT);
        byte[] reply = peer.await("fts", 3000);
        assertEquals("ok", text(reply, 12));
        // Replying removes the message that was read from the list.
        assertEquals(0, ((Vector<?>) Host.get(messages, "items")).size());

        // a message from someone out of sight, then one from bobo: once the first is read, the
        // reply to the second goes to bobo
        host.press(Host.RIGHT_SOFT);
        peer.send("fts", 4321, hero.id, (byte) 3, "far");
        peer.send("fts", other.id, hero.id, (byte) 4, "near");
        assertTrue(host.await(() -> ((Vector<?>) Host.get(messages, "items")).size() == 2, 3000));
        openMessages();
        host.pressGame(Canvas.FIRE);
        assertEquals(13, host.number("subState"));
        host.press(Host.RIGHT_SOFT);
        openMessages();
        host.pressGame(Canvas.FIRE);
        assertEquals("bobo: near", host.text("chatArea"));
        host.type("hi");
        host.press(Host.LEFT_SOFT);
        reply = peer.await("fts", 3000);
        assertNotNull(reply);
        assertEquals("hi", text(reply, 12));
    }

    @Test
    public void findsNoOneInRange() throws Exception {
        // Clearing world 1's units on the server means the search on key 9 finds nobody. The
        // client answers with a dialog and stays in subState 0.
        server.game.worlds.get(1).units.clear();
        enter(200, 120);
        host.press('9');
        host.pressGame(Canvas.FIRE);
        assertEquals(1, host.number("cursorState"));
        assertEquals("No one in range.", host.text("dialogText"));
        assertEquals(0, host.number("subState"));
    }

    @Test
    public void talksWithAnNpcWhoseChoicesMayNeedAHigherLevel() throws Exception {
        enter(70, 72);
        talkTo("Trader (L.1)");
        assertEquals("Welcome, walker. How can I help?", host.text("talkText"));
        Object[] choices = (Object[]) host.get("talkChoices");
        // the choices come one packet each, after the first has opened the menu
        assertTrue(host.await(() -> Host.shown(choices[2]).equals("Bye."), 3000));
        // The second choice needs level 5, so it shows that prefix and cannot take focus. DOWN
        // from the first row goes straight to the third, and UP comes back.
        assertEquals("Quest requires level 5: Tell me of the dragon.", Host.shown(choices[1]));
        assertFalse((Boolean) Host.get(choices[1], "focusable"));
        Object menu = host.get("talkMenu");
        host.pressGame(Canvas.DOWN);
        assertEquals("the level-bound choice is skipped", 2, Host.get(menu, "selectedIndex"));
        host.pressGame(Canvas.UP);
        assertEquals(0, Host.get(menu, "selectedIndex"));
        // Picking the first choice gives the hero a second quest on the server, and the client
        // announces it in a dialog (cursorState 1).
        host.pressGame(Canvas.FIRE);
        assertTrue(host.await(() -> host.text("talkText").equals("Slay the goblin in the east field, then come back."), 3000));
        assertEquals(2, hero.quests.size());
        assertEquals(1, host.number("cursorState"));
        assertEquals("A new quest was added to your quest book!", host.text("dialogText"));

        // a step with one choice: the rows the last step filled can no longer be picked
        assertTrue(host.await(() -> Host.shown(choices[0]).equals("I will."), 3000));
        // The first FIRE dismisses the quest dialog. DOWN then stays on row 0, and FIRE on it ends
        // the talk (subState 0).
        host.pressGame(Canvas.FIRE);
        host.pressGame(Canvas.DOWN);
        assertEquals(0, Host.get(menu, "selectedIndex"));
        host.pressGame(Canvas.FIRE);
        assertEquals(0, host.number("subState"));
    }

    @Test
    public void anNpcThatWillNotTalkSaysSo() throws Exception {
        enter(110, 40);
        talkTo("Guard (L.1)");
        // The Guard answers with the fixed refusal, and FIRE leaves the talk.
        assertEquals("Cannot talk now.", host.text("talkText"));
        host.pressGame(Canvas.FIRE);
        assertEquals(0, host.number("subState"));
    }

    private Vector<?> quests() throws Exception {
        return (Vector<?>) Host.get(host.get("questList"), "items");
    }

    @Test
    public void keepsTheQuestBook() throws Exception {
        Game.Quest goblins = new Game.Quest();
        goblins.id = 77;
        goblins.name = "Goblin trouble";
        // Each § is filled in turn with done and then needed, so 'Goblins slain: § of §' shows as
        // 'Goblins slain: 1 of 2'.
        goblins.text = "Goblins slain: \u00a7 of \u00a7";
        goblins.place = "Greenvale";
        goblins.needed = 2;
        goblins.done = 1;
        goblins.deletable = true;
        goblins.target = "Goblin";
        hero.quests.add(goblins);
        enter(70, 72);
        assertTrue("entries asked for at entry", host.await(() -> quests().size() == 2, 3000));
        mainMenu(5);
        assertEquals(23, host.number("subState"));
        assertEquals("The old mine", new String((char[]) quests().get(0)));

        // details of the second entry
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
        // subState 26 on the game screen is the quest detail view.
        assertTrue(host.awaitScreen(17, 26, 3000));
        assertEquals("Goblins slain: 1 of 2", host.text("questText"));
        assertEquals("Loc.: Greenvale", host.text("questLocation"));
        host.press(Host.RIGHT_SOFT);
        assertEquals(23, host.number("subState"));

        // delete, first cancelled, then confirmed
        host.press(Host.LEFT_SOFT);
        assertEquals(24, host.number("subState"));
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
        assertEquals(27, host.number("subState"));
        assertEquals("Delete Quest?", host.text("dialogText"));
        // Cancelling returns to the list, and both quests stay on the server.
        host.press(Host.RIGHT_SOFT);
        assertEquals(23, host.number("subState"));
        assertEquals(2, hero.quests.size());
        // DOWN selects the goblin quest again. The confirmed delete removes it on both sides, and
        // the dialog names it.
        host.pressGame(Canvas.DOWN);
        host.press(Host.LEFT_SOFT);
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
        host.press(Host.LEFT_SOFT);
        assertTrue(host.await(() -> quests().size() == 1 && host.number("subState") == 23, 3000));
        assertEquals("Quest deleted! Goblin trouble", host.text("dialogText"));
        assertEquals(1, hero.quests.size());

        // the main quest cannot be deleted
        host.press(Host.LEFT_SOFT);
        assertEquals(0, host.number("cursorState"));
        host.press(Host.LEFT_SOFT);
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.FIRE);
        host.press(Host.LEFT_SOFT);
        assertTrue(host.await(() -> host.text("dialogText").startsWith("You have to fulfill the quest!"), 3000));
        assertEquals(1, quests().size());
    }

    @Test
    public void announcesASolvedQuest() throws Exception {
        Game.Quest goblins = new Game.Quest();
        goblins.id = 78;
        goblins.name = "Goblin trouble";
        goblins.text = "-";
        goblins.place = "-";
        // needed is 1, so one kill solves the quest. The goblin's health is cut to 10, and walker
        // enters 26 pixels west of it before key 1 and two FIRE presses strike it.
        goblins.needed = 1;
        goblins.target = "Goblin";
        hero.quests.add(goblins);
        Game.Npc goblin = npc("Goblin");
        goblin.health = 10;
        enter(goblin.x - 26, goblin.y);
        assertTrue(host.await(() -> quests().size() == 2, 3000));
        host.press('1');
        host.pressGame(Canvas.FIRE);
        host.pressGame(Canvas.FIRE);
        assertTrue(host.await(() -> quests().size() == 1, 5000));
        assertEquals("Quest solved! Goblin trouble", host.text("dialogText"));
    }
}
