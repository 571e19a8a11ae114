/*
 * Exercises the client's in-world behaviour against a running game server. Before each test,
 * serve() supplies an account and a hero named walker is created for it. Each test places the hero
 * with enter, then drives the client with key presses and holds. It checks both the client's
 * fields, read by reflection through Host, and the server's Game objects. Most assertions pair a
 * server-side change with an await on the matching client field, because the two sides update on
 * their own schedules. Some tests set hero or NPC fields directly before entering, to force a
 * state such as low health or an experience total close to a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import server.Game;
import support.Flows;
import support.ClientTest;
import support.Host;

/** The in-world jobs: walk, event tiles, pick up, fight, die and revive. */
public class WorldTest extends ClientTest {
    /**
     * A new hero is made before every test, and tests change its health and experience directly on
     * this server object.
     */
    private Game.Hero hero;

    @Before
    public void begin() throws Exception {
        Game.Account account = serve();
        hero = server.game.createHero(account, "walker", 0);
    }

    private void enter(int x, int y) throws Exception {
        enter(hero, x, y);
    }

    /**
     * Host.get returns an Object, so posX is cast to Integer and unboxed.
     */
    private int playerX() throws Exception {
        return (Integer) Host.get(host.get("player"), "posX");
    }

    /**
     * Client units are keyed by the decimal string of the server unit id, so a unit the client has
     * removed gives null; the tests use that to detect removal.
     */
    private Object unit(Game.Unit unit) throws Exception {
        return ((Hashtable<?, ?>) host.get("units")).get("" + unit.id);
    }

    @Test
    public void walksWhereTheMapLetsAndTheViewFollows() throws Exception {
        enter(24, 48);
        host.hold(Canvas.LEFT, 600);
        assertEquals("the border blocks", 24, playerX());
        host.hold(Canvas.RIGHT, 8000);
        assertTrue("walked to " + playerX(), playerX() > 110);
        assertTrue("the view scrolls", host.number("cameraX") > 0);
        // The server's hero x must come to match the client's position, which shows that movement
        // is reported to the server.
        assertTrue("the server is told", host.await(() -> hero.x == playerX(), 2000));

        // units the server announces and moves are where it says, with their speech
        Game.Npc guard = npc("Guard");
        // The guard's speech can arrive late, so this waits up to twelve seconds. Line breaks in
        // the stored text are then turned into spaces so the comparison ignores where the text is
        // split.
        assertTrue(host.await(() -> Host.get(unit(guard), "speech") != null, 12000));
        assertEquals("Halt! Who goes there?", new String((char[]) Host.get(unit(guard), "speech")).replace('\n', ' '));
        assertEquals(true, Host.get(unit(guard), "showName"));
        Game.Npc rat = npc("Rat");
        // First waits for the server to move the rat off its spawn point, then waits for the
        // client's copy to reach the same coordinates.
        assertTrue(host.await(() -> rat.x != rat.spawnX || rat.y != rat.spawnY, 20000));
        assertTrue(host.await(() -> Host.get(unit(rat), "posX").equals(rat.x) && Host.get(unit(rat), "posY").equals(rat.y), 3000));
    }

    @Test
    public void stepsOnAnEventTileAndTheAnswerIsApplied() throws Exception {
        // Health is set to 100 so that the shrine's restore to maxHealth can be checked on both
        // the server and the client.
        hero.health = 100;
        enter(40, 50);
        host.hold(Canvas.RIGHT, 1500);
        assertTrue(host.await(() -> host.number("cursorState") == 1, 3000));
        assertEquals("You received maximum health from a shrine.", host.text("dialogText"));
        assertEquals(hero.maxHealth, hero.health);
        assertTrue(host.await(() -> Host.get(host.get("player"), "health").equals(hero.maxHealth), 2000));
    }

    @Test
    public void picksUpAnItemNearby() throws Exception {
        // Finds the health potion lying in world 1; if there is none, potion stays null and the
        // next line throws NullPointerException.
        Game.Item potion = null;
        for (Game.Item item : server.game.worlds.get(1).ground.values())
            if (item.name.equals("Health potion")) potion = item;
        // The hero is placed 4 px up and 4 px left of the item so that the fire press can reach
        // it.
        enter(potion.x - 4, potion.y - 4);
        assertTrue(((Hashtable<?, ?>) host.get("mapObjects")).containsKey("" + potion.id));
        host.pressGame(Canvas.FIRE);
        // potion is reassigned inside the loop, so it is copied into a variable the lambda is able
        // to capture.
        Game.Item taken = potion;
        assertTrue(host.await(() -> !((Hashtable<?, ?>) host.get("mapObjects")).containsKey("" + taken.id), 3000));
        Object[] bag = (Object[]) host.get("inventory");
        assertEquals("Health potion", Host.get(bag[0], "name"));
        assertTrue(host.await(() -> Host.get(bag[0], "count").equals(3), 2000));
    }

    @Test
    public void fightsAndKillsAnEnemyInRangeWhenTheCooldownHasRunOut() throws Exception {
        Game.Npc goblin = npc("Goblin");
        // Goblin health is fixed at 100 so that one hit leaves it alive and the hit after the
        // cooldown kills it.
        goblin.health = goblin.maxHealth = 100;
        // Starting at 290, the experience plus the goblin's reward must reach the next level,
        // which shows as the counter reading 02.
        hero.experience = 290;
        // At 26 px to the left, the goblin is inside the weapon's 30 px range that the last test
        // checks.
        enter(goblin.x - 26, goblin.y);
        int experience = hero.experience;
        // Pressing '1' sets subState to 29, the first fire moves it to 30, and the second fire
        // attacks.
        host.press('1');
        assertEquals(29, host.number("subState"));
        host.pressGame(Canvas.FIRE);
        assertEquals(30, host.number("subState"));
        host.pressGame(Canvas.FIRE);
        assertTrue("hit", host.await(() -> goblin.health < 100, 3000));
        assertTrue(host.await(() -> Host.get(unit(goblin), "health").equals(goblin.health), 2000));
        // This press falls within the cooldown, so the goblin must still be alive 500 ms later;
        // the further 2.5 s wait lets the next press land.
        host.pressGame(Canvas.FIRE);
        Thread.sleep(500);
        assertTrue("cooldown", goblin.health > 0);
        Thread.sleep(2500);
        host.pressGame(Canvas.FIRE);
        assertTrue("killed", host.await(() -> !goblin.alive, 3000));
        assertTrue(host.await(() -> unit(goblin) == null, 3000));
        // The killed unit leaves units but is still counted as fading.
        assertEquals(1, host.number("fadingUnitCount"));
        assertTrue(host.await(() -> Host.get(host.get("player"), "experience").equals(experience + goblin.experienceReward), 2000));
        assertTrue("level gained", host.await(() -> host.text("levelCounter").equals("02"), 2000));
        // After the level gain, the player's points equal exactly one level's POINTS_PER_LEVEL.
        assertEquals(Game.POINTS_PER_LEVEL, Host.get(host.get("player"), "points"));
    }

    @Test
    public void refusesToFightInAPeacefulArea() throws Exception {
        // Point (100, 60) lies inside the town, whose column 6 ends at x 167 and whose row 5 ends
        // at y 143.
        enter(100, 60);
        host.press('1');
        assertEquals(29, host.number("subState"));
        host.pressGame(Canvas.FIRE);
        // The attack is refused, so subState stays at 29 and the refusal is shown as a dialog.
        assertEquals(29, host.number("subState"));
        assertEquals(1, host.number("cursorState"));
        assertEquals("Cannot fight in peaceful area!", host.text("dialogText"));
    }

    @Test
    public void diesAndRevives() throws Exception {
        Game.Npc goblin = npc("Goblin");
        // With health at 10 and the goblin 22 px away, the goblin must kill the hero within six
        // seconds.
        hero.health = 10;
        enter(goblin.x - 22, goblin.y);
        assertTrue("you died", host.await(() -> host.number("cursorState") == 5, 6000));
        // the notice is opened before its text is set
        assertTrue(host.await(() -> host.text("dialogText").equals("You died"), 3000));
        assertEquals(24, host.number("screen"));
        host.pressGame(Canvas.FIRE);
        assertTrue(host.awaitScreen(17, 0, 5000));
        assertTrue(hero.alive);
        // After reviving, the client's player has half of maxHealth.
        assertTrue(host.await(() -> Host.get(host.get("player"), "health").equals(hero.maxHealth / 2), 3000));
        assertTrue(host.await(() -> (Boolean) host.get("inputEnabled"), 3000));
    }

    @Test
    public void checksTileEdgesAndTheAttackRange() throws Exception {
        Game.Npc goblin = npc("Goblin");
        enter(goblin.x - 30, goblin.y);
        // a weapon reaches its range between the units' centres, bare hands 45
        Object player = host.get("player");
        Object target = unit(goblin);
        Object weapon = ((Object[]) host.get("equipped"))[0];
        assertEquals(30, Host.get(weapon, "range"));
        assertTrue((Boolean) host.call("isInRangeAndClear", target, weapon));
        // Positions are set directly on the client's player rather than by walking, so each call
        // tests distance alone.
        Host.set(player, "posX", goblin.x - 31);
        assertFalse((Boolean) host.call("isInRangeAndClear", target, weapon));
        Host.set(player, "posX", goblin.x - 45);
        assertTrue((Boolean) host.call("isInRangeAndClear", target, null));
        Host.set(player, "posX", goblin.x - 46);
        assertFalse((Boolean) host.call("isInRangeAndClear", target, null));

        // the border tiles (column and row 0) block; a 20 px box needs 1 px clear of them
        assertTrue((Boolean) host.call("isWalkable", 23, 23));
        assertFalse((Boolean) host.call("isWalkable", 22, 30));
        assertFalse((Boolean) host.call("isWalkable", 30, 22));
        // 15 * 24 = 360 is the first pixel past column 14; at y 30, x 341 is walkable and x 342 is
        // not.
        assertFalse((Boolean) host.call("isWalkable", 15 * 24 - 20 + 2, 30));
        assertTrue((Boolean) host.call("isWalkable", 15 * 24 - 20 + 1, 30));
        // the town covers columns 1 to 6 and rows 1 to 5
        assertTrue((Boolean) host.call("isPeacefulArea", 7 * 24 - 1, 30));
        assertFalse((Boolean) host.call("isPeacefulArea", 7 * 24, 30));
        assertTrue((Boolean) host.call("isPeacefulArea", 30, 6 * 24 - 1));
        assertFalse((Boolean) host.call("isPeacefulArea", 30, 6 * 24));
    }
}
