/*
 * Checks the bag and character screens by comparing the client's arrays, read by field name, with
 * the hero that the server keeps and that begin creates anew for each test. Most tests change the
 * hero's items on the server first and then call openBag, which enters the world at the hero's own
 * position and waits until the client's item count equals the server bag's size before key 3 opens
 * the bag. menu walks the bag cursor to a slot and the item popup down to an entry: 0 use, 1
 * equip, 2 take off, 3 offer for sale, 4 cancel the offer, 5 drop and 6 sort. Client values are
 * asserted right after a key, while server values are polled with await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import server.Game;
import support.Flows;
import support.ClientTest;
import support.Host;

/** The bag and the character: inventory, item use, equipment, drop, sale offers, sort, stats. */
public class InventoryTest extends ClientTest {
    /**
     * Made on serve()'s account before each test; its bag is the list of items the client loads.
     */
    private Game.Hero hero;

    @Before
    public void begin() throws Exception {
        Game.Account account = serve();
        hero = server.game.createHero(account, "keeper", 0);
    }

    /** Enters the world in town and opens the bag with key 3. */
    private void openBag() throws Exception {
        enter(hero, hero.x, hero.y);
        // Waiting on the count makes sure every item has arrived before the bag opens. subState 10
        // is the open bag.
        assertTrue(host.await(() -> host.number("itemCount") == hero.bag.size(), 5000));
        host.press('3');
        assertEquals(10, host.number("subState"));
    }

    /**
     * Reads slot i of the client's inventory array, in the client's order, which sorting and
     * dropping change.
     */
    private Object bag(int i) throws Exception {
        return ((Object[]) host.get("inventory"))[i];
    }

    /**
     * Looks the server's item up by name in the hero's bag. It returns null once the item is gone,
     * which the drop test relies on.
     */
    private Game.Item item(String name) {
        for (Game.Item item : hero.bag)
            if (item.name.equals(name)) return item;
        return null;
    }

    /** Moves to the bag slot and opens its item menu on the given entry. */
    private void menu(int slot, int entry) throws Exception {
        while (host.number("bagSelectedIndex") < slot) host.pressGame(Canvas.RIGHT);
        // FIRE opens the popup (subState 11). The loop below stops after eight presses, so a
        // missing or hidden entry fails the assert instead of looping forever.
        host.pressGame(Canvas.FIRE);
        assertEquals(11, host.number("subState"));
        Object popup = host.get("itemMenu");
        for (int i = 0; i < 8 && (Integer) Host.get(popup, "selectedIndex") != entry; i++) host.pressGame(Canvas.DOWN);
        assertEquals(entry, Host.get(popup, "selectedIndex"));
    }

    /**
     * Joins the non-null detail lines, trimmed, with runs of spaces squeezed to one and each line
     * ended by '|', so column padding does not affect the comparison.
     */
    private String info() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (char[] line : (char[][]) host.get("lineTexts"))
            if (line != null) lines.append(new String(line).trim().replaceAll(" +", " ")).append('|');
        return lines.toString();
    }

    @Test
    public void showsTheItemsTheServerSentWithTheirStats() throws Exception {
        openBag();
        assertEquals("Health potion", Host.get(bag(0), "name"));
        assertEquals("Short sword", Host.get(bag(1), "name"));
        assertEquals("Oak staff", Host.get(bag(3), "name"));
        assertTrue(host.await(() -> host.get("selectedItem") == bag(0), 2000));
        // The potion shows two units left and a health bonus with one decimal, which gives 'units
        // left 2|health +20.0|'.
        assertEquals("units left 2|health +20.0|", info());
        host.pressGame(Canvas.RIGHT);
        assertTrue(host.await(() -> host.get("selectedItem") == bag(1), 2000));
        assertEquals("req. skill 5|attackrate 3|range 30|damage +3.0|attack +2.0|", info());
    }

    @Test
    public void usesAnItem() throws Exception {
        // Health is set low so the potion's effect can be seen. One use raises it from 100 to 300
        // on the server and lowers the count from 2 to 1 on both sides.
        hero.health = 100;
        openBag();
        menu(0, 0);
        host.pressGame(Canvas.FIRE);
        assertTrue(host.await(() -> item("Health potion").count == 1, 3000));
        assertEquals(1, Host.get(bag(0), "count"));
        assertEquals(300, hero.health);
        assertTrue(host.await(() -> host.text("messageBar").equals("You casted 'heal' on yourself!"), 3000));
    }

    @Test
    public void equipsAndTakesOffAndTheStatsFollow() throws Exception {
        openBag();
        int health = host.number("totalHealth");
        int defense = host.number("totalDefense");
        // The helmet is in slot 2 and entry 1 equips it. The totals rise by 50 health and 20
        // defense at once, before the server marks the item equipped.
        menu(2, 1);
        host.pressGame(Canvas.FIRE);
        assertEquals(health + 50, host.number("totalHealth"));
        assertEquals(defense + 20, host.number("totalDefense"));
        assertTrue(host.await(() -> item("Iron helmet").equipped, 3000));

        // Entry 2 takes the helmet off, and the totals must return exactly to their starting
        // values.
        menu(2, 2);
        host.pressGame(Canvas.FIRE);
        assertEquals(health, host.number("totalHealth"));
        assertEquals(defense, host.number("totalDefense"));
        assertTrue(host.await(() -> !item("Iron helmet").equipped, 3000));
    }

    @Test
    public void refusesWhatTheCharacterMayNotUse() throws Exception {
        // The axe is the server's sword with skill -20 and a skill need of 9. Added last, it sits
        // in slot 4.
        Game.Item axe = server.game.sword();
        axe.name = "Cursed axe";
        axe.skill = -20;
        axe.requiredSkill = 9;
        hero.bag.add(axe);
        openBag();
        // the staff needs magic the character lacks: no use, no equip
        while (host.number("bagSelectedIndex") < 3) host.pressGame(Canvas.RIGHT);
        host.pressGame(Canvas.FIRE);
        // The popup's children are its entries. For the staff, use and equip are hidden rather
        // than failing when picked.
        Object[] entries = (Object[]) Host.get(host.get("itemMenu"), "children");
        assertFalse((Boolean) Host.get(entries[0], "visible"));
        assertFalse((Boolean) Host.get(entries[1], "visible"));
        // The right soft key closes the popup before menu opens it again on the axe.
        host.press(Host.RIGHT_SOFT);
        // the axe lowers the skill it needs below what it asks for
        menu(4, 1);
        int damage = host.number("totalDamage");
        host.pressGame(Canvas.FIRE);
        // The refusal dialog shows right after the key. Total damage is unchanged and the server's
        // axe stays unequipped.
        assertEquals(1, host.number("cursorState"));
        assertEquals("Item could not be equipped!", host.text("dialogText"));
        assertEquals(damage, host.number("totalDamage"));
        assertFalse(axe.equipped);
    }

    @Test
    public void aSecondWeaponTakesTheFirstOnesSlot() throws Exception {
        Game.Item bow = server.game.sword();
        bow.name = "Hunting bow";
        // The bow has type 3 and damage 50, and it needs no skill, so it can be equipped.
        bow.type = 3;
        bow.damage = 50;
        bow.requiredSkill = 0;
        hero.bag.add(bow);
        openBag();
        int damage = host.number("totalDamage");
        menu(4, 1);
        host.pressGame(Canvas.FIRE);
        // The sword's 30 damage is removed and the bow's 50 added, so the total becomes damage -
        // 30 + 50. The sword's equipState drops to 0 and equipped[0] now holds the bow.
        assertEquals(damage - 30 + 50, host.number("totalDamage"));
        assertEquals(0, Host.get(bag(1), "equipState"));
        assertEquals(bag(4), ((Object[]) host.get("equipped"))[0]);
    }

    @Test
    public void dropsAnAmountOrTheWholeItem() throws Exception {
        // With twelve potions the drop field starts at 12. One DOWN changes it to 10, so ten go to
        // the ground and two stay in slot 0.
        item("Health potion").count = 12;
        openBag();
        menu(0, 5);
        host.pressGame(Canvas.FIRE);
        assertEquals(94, host.number("subState"));
        assertEquals("12", host.text("dropField"));
        host.pressGame(Canvas.DOWN);
        assertEquals("10", host.text("dropField"));
        host.pressGame(Canvas.FIRE);
        assertEquals(2, Host.get(bag(0), "count"));
        assertTrue(host.await(() -> item("Health potion").count == 2, 3000));
        Game.Item lying = null;
        // The dropped stack must lie on world 1's ground with exactly 10 units.
        for (Game.Item item : server.game.worlds.get(1).ground.values())
            if (item.name.equals("Health potion") && item.count == 10) lying = item;
        assertTrue(lying != null);

        // Dropping the helmet whole moves the staff up into slot 2 and leaves three items.
        menu(2, 5);
        host.pressGame(Canvas.FIRE);
        assertEquals("Oak staff", Host.get(bag(2), "name"));
        assertEquals(3, host.number("itemCount"));
        assertTrue(host.await(() -> item("Iron helmet") == null, 3000));
    }

    @Test
    public void offersForSaleAndCancelsTheOffer() throws Exception {
        openBag();
        menu(0, 3);
        host.pressGame(Canvas.FIRE);
        assertEquals(90, host.number("subState"));
        // The sale amount starts at the potion's full count of 2. FIRE offers that many and
        // returns to the bag (subState 10).
        assertEquals("2", host.text("saleAmountField"));
        host.pressGame(Canvas.FIRE);
        assertEquals(10, host.number("subState"));
        assertTrue(host.await(() -> item("Health potion").saleQuantity == 2, 3000));
        assertEquals(2, Host.get(bag(0), "saleQuantity"));

        menu(0, 4);
        host.pressGame(Canvas.FIRE);
        // Entry 4 clears the offer to 0 on the client at once, and the server follows.
        assertEquals(0, Host.get(bag(0), "saleQuantity"));
        assertTrue(host.await(() -> item("Health potion").saleQuantity == 0, 3000));
    }

    @Test
    public void sortsTheBag() throws Exception {
        // With the staff's quality set to 2 and the helmet's level to 3, sorting must put the
        // staff first and the helmet second.
        item("Oak staff").quality = 2;
        item("Iron helmet").level = 3;
        openBag();
        menu(0, 6);
        host.pressGame(Canvas.FIRE);
        assertEquals("Oak staff", Host.get(bag(0), "name"));
        assertEquals("Iron helmet", Host.get(bag(1), "name"));
    }

    @Test
    public void spendsAnAttributePointInTheServersNumbering() throws Exception {
        hero.points = 1;
        host = Host.start("host|127.0.0.1");
        Flows.toWorld(host, "alice", "wonder");
        // Key 7 opens the attribute view (subState 77). Two DOWN presses select the row the client
        // maps to the server's index 6, whose Game.POINT_VALUES entry is added to damage.
        host.press('7');
        assertEquals(77, host.number("subState"));
        host.pressGame(Canvas.DOWN);
        host.pressGame(Canvas.DOWN);
        int damage = host.number("totalDamage");
        int serverDamage = hero.damage;
        host.pressGame(Canvas.FIRE);
        assertEquals(damage + Game.POINT_VALUES[6], host.number("totalDamage"));
        assertEquals(0, Host.get(host.get("player"), "points"));
        assertTrue(host.await(() -> hero.points == 0, 3000));
        // The server raises its own damage by the same value, so both sides agree on what the row
        // means.
        assertEquals(serverDamage + Game.POINT_VALUES[6], hero.damage);

        // with no points left the key does nothing
        long sent = host.bytesSent();
        host.pressGame(Canvas.FIRE);
        // The 300 ms wait leaves time for any send to show in the byte count.
        Thread.sleep(300);
        assertEquals(sent, host.bytesSent());
        assertEquals(damage + Game.POINT_VALUES[6], host.number("totalDamage"));
    }
}
