/*
 * Part of the stand-in game server (see GameServer): what the server keeps in memory, that is
 * accounts, their characters with bags and quests, and two small worlds with their units and the
 * items lying on the ground, plus a clock that lets enemies wander, attack and come back.
 * Stats are kept in tenths, as the client shows them.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Game {
    public static final int MAX_CHARACTERS = 4;
    public static final int BAG_SIZE = 22;
    public static final int POINTS_PER_LEVEL = 3;
    // what one attribute point adds, in the server's numbering: health, mana, attack, defense,
    // skill, magic, damage
    public static final int[] POINT_VALUES = {50, 30, 10, 10, 10, 10, 5};

    public static final class Account {
        public int id;
        public String name;
        public String password;
        public boolean expired;
        public Session session;
        public final List<Hero> heroes = new ArrayList<Hero>();
    }

    public static final class Quest {
        public int id;
        public String name;
        public String text;
        public String place;
        public int kind;
        public int done;
        public int needed;
        public boolean deletable;
        public String target;
    }

    public static final class Item {
        public int id;
        public String name;
        public String description = "";
        public int type;
        public int actionId;
        public int count;
        public int level;
        public int quality;
        public int healthRestore, healthBonus, healthFill, manaRestore, manaBonus, manaFill;
        public int attack, defense, skill, magic, damage;
        public int price;
        public int value;
        public int range;
        public int saleQuantity;
        public int attackRate;
        public int requiredSkill;
        public int requiredMagic;
        public int durability;
        public boolean equipped;
        public int x, y;

        Item copy(int newId, int newCount) {
            Item item = new Item();
            item.id = newId;
            item.name = name;
            item.description = description;
            item.type = type;
            item.actionId = actionId;
            item.count = newCount;
            item.level = level;
            item.quality = quality;
            item.healthRestore = healthRestore;
            item.healthBonus = healthBonus;
            item.healthFill = healthFill;
            item.manaRestore = manaRestore;
            item.manaBonus = manaBonus;
            item.manaFill = manaFill;
            item.attack = attack;
            item.defense = defense;
            item.skill = skill;
            item.magic = magic;
            item.damage = damage;
            item.price = price;
            item.value = value;
            item.range = range;
            item.attackRate = attackRate;
            item.requiredSkill = requiredSkill;
            item.requiredMagic = requiredMagic;
            item.durability = durability;
            return item;
        }

        public boolean stackable() {
            return count > 0;
        }
    }

    /** A character of an account, or a unit of a world (NPC or enemy). */
    public static class Unit {
        public int id;
        public String name;
        public String description = "";
        public int type;
        public int image = -1;
        public int iconColumn;
        public int iconRow;
        public int size = 4;
        public int x, y;
        public int direction = 2;
        public int level = 1;
        public int health, maxHealth;
        public int mana, maxMana;
        public int attack, defense, skill, magic, damage;
        public WorldMap world;
        public boolean alive = true;
    }

    public static final class Hero extends Unit {
        public Account account;
        public int characterClass;
        public int healthRegen = 2, manaRegen = 1;
        public int gold;
        public int points;
        public int experience;
        public int worldId = 1;
        public final List<Item> bag = new ArrayList<Item>();
        public final List<Quest> quests = new ArrayList<Quest>();
        public Session session;
    }

    public static final class Npc extends Unit {
        public boolean talks;
        public boolean hostile;
        public String greeting;
        public long nextGreeting;
        public int spawnX, spawnY;
        public long nextAttack;
        public long respawnAt;
        public int experienceReward;
        public final List<Item> wares = new ArrayList<Item>();
    }

    public static final class WorldMap {
        public int id;
        public String name;
        public String address;
        public int back1, back2;
        public int width, height;
        public byte[][] tiles;
        public int startX, startY;
        public byte[] enemyImages;
        public final List<Npc> units = new ArrayList<Npc>();
        public final Map<Integer, Item> ground = new LinkedHashMap<Integer, Item>();
        // event tiles: column * 256 + row -> what happens
        final Map<Integer, String> events = new LinkedHashMap<Integer, String>();

        public boolean peaceful(int px, int py) {
            int col = px / 24, row = py / 24;
            return col >= 0 && row >= 0 && col < width && row < height && (tiles[col][row] & 0x10) != 0;
        }

        public boolean open(int px, int py, int size) {
            if (px < 0 || py < 0 || px + size * 5 > width * 24 || py + size * 5 > height * 24) return false;
            int[] xs = {px + 1, px + size * 5 - 2};
            int[] ys = {py + 1, py + size * 5 - 2};
            for (int cx : xs)
                for (int cy : ys)
                    if ((tiles[cx / 24][cy / 24] & 0x20) != 0) return false;
            return true;
        }
    }

    public final int versionMajor;
    public final int versionMinor;
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public final Map<Integer, WorldMap> worlds = new LinkedHashMap<Integer, WorldMap>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final Random random = new Random(7);
    private int nextId = 1000;
    // an image named here goes out with a total size of 0
    public final List<String> missingImages = new ArrayList<String>();
    private Thread clock;
    private volatile boolean ticking;
    final String[] credits = {
        "Fantasy Worlds\n\nlocal stand-in\ngame server\n\npage 1 of 3",
        "Worlds:\nGreenvale\nOld Mine\n\npage 2 of 3",
        "Thanks for\nplaying!\n\n\npage 3 of 3"};

    Game(int versionMajor, int versionMinor) {
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        buildWorlds();
    }

    synchronized int newId() {
        return nextId++;
    }

    synchronized List<Session> sessions() {
        return new ArrayList<Session>(sessions);
    }

    synchronized void add(Session session) {
        sessions.add(session);
    }

    synchronized void remove(Session session) {
        sessions.remove(session);
    }

    /** Sessions whose character is in the given world, but the one given. */
    synchronized List<Session> inWorld(WorldMap world, Session except) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions)
            if (s != except && s.hero != null && s.hero.world == world) list.add(s);
        return list;
    }

    public synchronized Hero findHero(int id) {
        for (Account account : accounts.values())
            for (Hero hero : account.heroes)
                if (hero.id == id) return hero;
        return null;
    }

    /** An account kept by a test's own call: a name, a password and whether it has expired. */
    public synchronized void addAccount(String name, String password, boolean expired) {
        Account account = new Account();
        account.id = newId();
        account.name = name;
        account.password = password;
        account.expired = expired;
        accounts.put(name.toLowerCase(), account);
    }

    public Account account(String name) {
        return accounts.get(name.toLowerCase());
    }

    public Hero createHero(Account account, String name, int characterClass) {
        Hero hero = new Hero();
        hero.id = newId();
        hero.account = account;
        hero.name = name;
        hero.characterClass = characterClass;
        hero.image = -1;
        hero.iconRow = 4 * characterClass;
        hero.level = 1;
        hero.experience = 100;
        hero.gold = 100;
        int[][] stats = {
            {500, 200, 100, 100, 100, 50, 50},
            {400, 300, 90, 80, 120, 120, 40},
            {600, 100, 110, 130, 80, 30, 60},
            {650, 80, 130, 90, 70, 20, 70}};
        int[] s = stats[characterClass];
        hero.maxHealth = hero.health = s[0];
        hero.maxMana = hero.mana = s[1];
        hero.attack = s[2];
        hero.defense = s[3];
        hero.skill = s[4];
        hero.magic = s[5];
        hero.damage = s[6];
        hero.description = new String[] {"Human", "Elf", "Dwarf", "Orc"}[characterClass];
        WorldMap world = worlds.get(1);
        hero.x = world.startX;
        hero.y = world.startY;
        hero.bag.add(potion(2));
        Item sword = sword();
        sword.equipped = true;
        hero.bag.add(sword);
        hero.bag.add(helmet());
        hero.bag.add(staff());
        Quest main = new Quest();
        main.id = newId();
        main.name = "The old mine";
        main.text = "Find the portal to the old mine. Portals found: \u00a7 of \u00a7";
        main.place = "Greenvale, south east";
        main.kind = 10;
        main.needed = 1;
        main.target = "portal";
        hero.quests.add(main);
        account.heroes.add(hero);
        return hero;
    }

    Item potion(int count) {
        Item item = new Item();
        item.id = newId();
        item.name = "Health potion";
        item.description = "Restores 20 health.";
        item.type = 10;
        item.actionId = 12;
        item.count = count;
        item.healthRestore = 200;
        item.value = 10;
        return item;
    }

    public Item sword() {
        Item item = new Item();
        item.id = newId();
        item.name = "Short sword";
        item.description = "A plain blade.";
        item.type = 2;
        item.count = -2;
        item.attack = 20;
        item.damage = 30;
        item.range = 30;
        item.attackRate = 3;
        item.requiredSkill = 5;
        item.value = 60;
        return item;
    }

    Item helmet() {
        Item item = new Item();
        item.id = newId();
        item.name = "Iron helmet";
        item.description = "Heavy but safe.";
        item.type = 5;
        item.count = -2;
        item.defense = 20;
        item.healthBonus = 50;
        item.value = 40;
        return item;
    }

    Item staff() {
        Item item = new Item();
        item.id = newId();
        item.name = "Oak staff";
        item.description = "For the learned only.";
        item.type = 2;
        item.count = -2;
        item.magic = 40;
        item.range = 60;
        item.attackRate = 1;
        item.requiredMagic = 30;
        item.value = 90;
        return item;
    }

    private void buildWorlds() {
        WorldMap vale = world(1, "Greenvale", "127.0.0.1", 0, 1, 16, 12);
        for (int x = 1; x <= 6; x++)
            for (int y = 1; y <= 5; y++)
                vale.tiles[x][y] = 0x10 | 2;
        vale.tiles[3][2] = 0x40 | 0x10 | 3;
        vale.events.put(3 * 256 + 2, "shrine");
        vale.tiles[10][2] = 0x40 | 0x20 | 5;
        vale.events.put(10 * 256 + 2, "lever");
        vale.tiles[14][10] = 0x40 | 4;
        vale.events.put(14 * 256 + 10, "portal 2");
        for (int x = 7; x < 15; x++) vale.tiles[x][8] = (byte) (0x80 | 1);
        vale.startX = 48;
        vale.startY = 48;
        vale.enemyImages = new byte[] {0, 1};
        Npc trader = npc(vale, "Trader", 1, -1, 96, 72);
        trader.talks = true;
        trader.iconRow = 0;
        trader.wares.add(potion(5));
        trader.wares.get(0).price = 50;
        trader.wares.get(0).saleQuantity = 5;
        Item sword = sword();
        sword.price = 100;
        sword.saleQuantity = 1;
        trader.wares.add(sword);
        Item staff = staff();
        staff.price = 900;
        staff.saleQuantity = 1;
        trader.wares.add(staff);
        Npc guard = npc(vale, "Guard", 1, -1, 120, 24);
        guard.iconRow = 8;
        guard.greeting = "Halt! Who goes there?";
        enemy(vale, "Goblin", 0, 240, 168, 300, 2);
        enemy(vale, "Rat", 1, 300, 216, 120, 1);
        Item gold = new Item();
        gold.id = newId();
        gold.name = "Gold coins";
        gold.type = 14;
        gold.count = 25;
        gold.x = 200;
        gold.y = 100;
        vale.ground.put(gold.id, gold);
        Item potion = potion(1);
        potion.x = 180;
        potion.y = 200;
        vale.ground.put(potion.id, potion);

        WorldMap mine = world(2, "Old Mine", "localhost", 2, -1, 12, 10);
        mine.startX = 40;
        mine.startY = 40;
        mine.tiles[10][8] = 0x40 | 4;
        mine.events.put(10 * 256 + 8, "portal 1");
        mine.enemyImages = new byte[] {2};
        enemy(mine, "Bat", 2, 150, 150, 80, 1);
    }

    private WorldMap world(int id, String name, String address, int back1, int back2, int width, int height) {
        WorldMap world = new WorldMap();
        world.id = id;
        world.name = name;
        world.address = address;
        world.back1 = back1;
        world.back2 = back2;
        world.width = width;
        world.height = height;
        world.tiles = new byte[width][height];
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                world.tiles[x][y] = (byte) ((x == 0 || y == 0 || x == width - 1 || y == height - 1) ? 0x20 | 1 : 0);
        worlds.put(id, world);
        return world;
    }

    private Npc npc(WorldMap world, String name, int type, int image, int x, int y) {
        Npc npc = new Npc();
        npc.id = newId();
        npc.name = name;
        npc.type = type;
        npc.image = image;
        npc.x = npc.spawnX = x;
        npc.y = npc.spawnY = y;
        npc.maxHealth = npc.health = 1000;
        npc.world = world;
        world.units.add(npc);
        return npc;
    }

    private void enemy(WorldMap world, String name, int image, int x, int y, int health, int level) {
        Npc enemy = npc(world, name, 0, image, x, y);
        enemy.hostile = true;
        enemy.maxHealth = enemy.health = health;
        enemy.level = level;
        enemy.defense = 20;
        enemy.damage = 30;
        enemy.experienceReward = 40 * level;
    }

    // ---------------------------------------------------------------------------------------
    // rules

    static int levelFor(int experience) {
        int level = 0;
        while ((level + 1) * (level + 2) * 50 <= experience) level++;
        return level;
    }

    int weaponBonus(Hero hero, boolean damage) {
        int bonus = 0;
        for (Item item : hero.bag)
            if (item.equipped) bonus += damage ? item.damage : item.defense;
        return bonus;
    }

    static boolean near(Unit a, Unit b, int distance) {
        int dx = (a.x + a.size * 5 / 2) - (b.x + b.size * 5 / 2);
        int dy = (a.y + a.size * 5 / 2) - (b.y + b.size * 5 / 2);
        return dx * dx + dy * dy <= distance * distance;
    }

    /** A hero hits a unit; the enemy dies at 0 health and comes back later. */
    synchronized void attack(Hero hero, Npc target) {
        if (!hero.alive || !target.alive || !target.hostile || target.world != hero.world) return;
        int damage = Math.max(10, hero.damage + weaponBonus(hero, true) + hero.attack / 10 - target.defense / 10);
        target.health = Math.max(0, target.health - damage);
        for (Session s : inWorld(hero.world, null)) s.sendHit(hero, target, damage);
        if (target.health == 0) {
            target.alive = false;
            target.respawnAt = System.currentTimeMillis() + 15000;
            for (Session s : inWorld(hero.world, null)) s.sendKilled(target);
            if (hero.session != null) hero.session.reward(target);
        }
    }

    void startClock() {
        ticking = true;
        clock = new Thread(new Runnable() {
            public void run() {
                while (ticking) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    tick(System.currentTimeMillis());
                }
            }
        }, "server-clock");
        clock.setDaemon(true);
        clock.start();
    }

    void stopClock() {
        ticking = false;
        if (clock != null) clock.interrupt();
    }

    /** Enemies come back, attack a hero nearby out of peaceful areas, or wander while heroes are in their world. */
    synchronized void tick(long now) {
        for (WorldMap world : worlds.values()) {
            for (Npc unit : world.units) {
                if (unit.greeting != null && now >= unit.nextGreeting) {
                    for (Session s : inWorld(world, null)) {
                        if (near(unit, s.hero, 48)) {
                            unit.nextGreeting = now + 10000;
                            for (Session to : inWorld(world, null)) to.sendSpeech(unit, unit.greeting);
                            break;
                        }
                    }
                }
                if (!unit.hostile) continue;
                if (!unit.alive) {
                    if (now >= unit.respawnAt) {
                        unit.alive = true;
                        unit.health = unit.maxHealth;
                        unit.x = unit.spawnX;
                        unit.y = unit.spawnY;
                        for (Session s : inWorld(world, null)) s.sendUnit(unit);
                    }
                    continue;
                }
                Hero victim = null;
                for (Session s : inWorld(world, null))
                    if (s.hero.alive && near(unit, s.hero, 40) && !world.peaceful(s.hero.x + 10, s.hero.y + 10))
                        victim = s.hero;
                if (victim != null) {
                    if (now >= unit.nextAttack) {
                        unit.nextAttack = now + 2000;
                        int damage = Math.max(10, unit.damage - (victim.defense + weaponBonus(victim, false)) / 10);
                        victim.health = Math.max(0, victim.health - damage);
                        for (Session s : inWorld(world, null)) s.sendHit(unit, victim, damage);
                        if (victim.health == 0) {
                            victim.alive = false;
                            for (Session s : inWorld(world, null)) s.sendKilled(victim);
                        }
                    }
                } else if (!inWorld(world, null).isEmpty() && random.nextInt(3) == 0) {
                    int direction = random.nextInt(4);
                    int nx = unit.x + (direction == 1 ? 6 : direction == 3 ? -6 : 0);
                    int ny = unit.y + (direction == 2 ? 6 : direction == 0 ? -6 : 0);
                    if (world.open(nx, ny, unit.size) && !world.peaceful(nx + 10, ny + 10)
                            && Math.abs(nx - unit.spawnX) < 60 && Math.abs(ny - unit.spawnY) < 60) {
                        unit.x = nx;
                        unit.y = ny;
                        unit.direction = direction;
                        for (Session s : inWorld(world, null)) s.sendMove(unit);
                    }
                }
            }
        }
    }
}
