/*
 * Part of the stand-in game server (see GameServer): one client's session, which reads the
 * client's packets and answers them in the layouts that the client's handlePacket reads.
 * A packet is a length byte counting itself, three type letters and the data; numbers are
 * big-endian and text is ISO-8859-1. Images go out in the long form: a 0 byte, a 15-bit length
 * and 'aci'.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Session {
    private static final byte MASK_HIGH = (byte) 0xAC;
    private static final byte MASK_LOW = (byte) 0xB9;

    private final Game game;
    private final Socket toClient;
    private final OutputStream out;
    private Socket fromClient;
    private DataInputStream in;
    Game.Account account;
    Game.Hero hero;

    Session(Game game, Socket toClient) throws IOException {
        this.game = game;
        this.toClient = toClient;
        this.out = toClient.getOutputStream();
    }

    void attach(Socket fromClient) throws IOException {
        this.fromClient = fromClient;
        this.in = new DataInputStream(fromClient.getInputStream());
        game.add(this);
    }

    void run() {
        try {
            while (true) {
                int length = in.read();
                if (length <= 0) break;
                byte[] packet = new byte[length];
                packet[0] = (byte) length;
                in.readFully(packet, 1, length - 1);
                synchronized (game) {
                    handle(packet);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (game) {
                leaveWorld();
                if (account != null && account.session == this) account.session = null;
                game.remove(this);
            }
            close();
        }
    }

    void close() {
        GameServer.closeQuietly(fromClient);
        GameServer.closeQuietly(toClient);
    }

    // ---------------------------------------------------------------------------------------
    // packets

    /** Builds one packet: length byte, type letters, data. */
    static final class Out {
        private final byte[] bytes = new byte[127];
        private int length;

        Out(String type) {
            for (int i = 0; i < type.length(); i++) bytes[1 + i] = (byte) type.charAt(i);
            length = 1 + type.length();
        }

        Out b(int v) {
            bytes[length++] = (byte) v;
            return this;
        }

        Out s(int v) {
            return b(v >> 8).b(v);
        }

        Out i(int v) {
            return b(v >> 24).b(v >> 16).b(v >> 8).b(v);
        }

        Out text(String text) {
            byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(t, 0, bytes, length, t.length);
            length += t.length;
            return this;
        }

        byte[] done() {
            bytes[0] = (byte) length;
            return Arrays.copyOf(bytes, length);
        }
    }

    static int len(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1).length;
    }

    static int readShort(byte[] p, int at) {
        return (short) ((p[at] & 0xff) << 8 | (p[at + 1] & 0xff));
    }

    static int readInt(byte[] p, int at) {
        return (p[at] & 0xff) << 24 | (p[at + 1] & 0xff) << 16 | (p[at + 2] & 0xff) << 8 | (p[at + 3] & 0xff);
    }

    static String readText(byte[] p, int at, int length) {
        return new String(p, at, Math.max(0, Math.min(length, p.length - at)), StandardCharsets.ISO_8859_1);
    }

    synchronized void send(byte[] packet) {
        try {
            out.write(packet);
            out.flush();
        } catch (IOException e) {
            // the client went away; its reader ends the session
        }
    }

    void send(Out packet) {
        send(packet.done());
    }

    private void sendImage(String name) throws IOException {
        String file = name.startsWith("back") ? "back.png" : "enemy.png";
        InputStream stream = GameServer.class.getResourceAsStream(file);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        stream.close();
        byte[] image = game.missingImages.contains(name) ? new byte[0] : bytes.toByteArray();
        send(new Out("ail").s(image.length));
        for (int at = 0; at < image.length; at += 1000) {
            int n = Math.min(1000, image.length - at);
            byte[] chunk = new byte[6 + n];
            chunk[1] = (byte) ((6 + n) >> 8);
            chunk[2] = (byte) (6 + n);
            chunk[3] = 'a';
            chunk[4] = 'c';
            chunk[5] = 'i';
            System.arraycopy(image, at, chunk, 6, n);
            send(chunk);
        }
    }

    private static String unmask(byte[] p, int at, int length) {
        byte[] t = Arrays.copyOfRange(p, at, at + length);
        for (int i = 0; i < t.length; i++) t[i] ^= (i % 2 == 0) ? MASK_HIGH : MASK_LOW;
        return new String(t, StandardCharsets.ISO_8859_1);
    }

    void handle(byte[] p) throws IOException {
        String type = new String(p, 1, Math.min(3, p.length - 1), StandardCharsets.ISO_8859_1);
        switch (type) {
            case "sgs":
                send(new Out("sgs").b(127).b(0).b(0).b(1).b(len("Local server")).text("Local server"));
                break;
            case "sgg":
                send(new Out("sgi").i(0).b(game.versionMajor).b(game.versionMinor));
                break;
            case "sli":
                send(new Out("slg"));
                break;
            case "gjg":
                send(new Out("gjo"));
                break;
            case "glg":
                send(new Out("glg"));
                break;
            case "spi":
                send(new Out("spi"));
                break;
            case "slo":
                leaveWorld();
                break;
            case "frp":
                register(readText(p, 6, p[4]), readText(p, 6 + p[4], p[5]));
                break;
            case "flp":
                login(unmask(p, 6, p[4]), unmask(p, 6 + p[4], p[5]));
                break;
            case "fcg":
                listCharacters();
                break;
            case "fcp":
                if (account != null && account.heroes.size() < Game.MAX_CHARACTERS) send(new Out("fco"));
                else send(new Out("fcf").b(Game.MAX_CHARACTERS));
                break;
            case "fcn":
                createCharacter(p[8], readText(p, 10, p[9]));
                break;
            case "fcr": {
                Game.Hero h = own(readInt(p, 4));
                String name = readText(p, 9, p[8]);
                if (h != null && !name.isEmpty()) h.name = name;
                break;
            }
            case "fcd": {
                Game.Hero h = own(readInt(p, 4));
                if (h != null && h != hero) account.heroes.remove(h);
                send(new Out("fcd"));
                break;
            }
            case "fcc":
                select(own(readInt(p, 4)));
                break;
            case "fhr":
                ranking(p[4], p[5]);
                break;
            case "ais":
                sendImage(readText(p, 5, p[4]));
                break;
            case "apr":
                mapRows();
                break;
            case "fam":
                enterWorld();
                break;
            case "fri":
                if (hero != null) for (Game.Item item : hero.bag) sendItem(item, false);
                break;
            case "fgo":
                describe(readInt(p, 4));
                break;
            case "fmo":
                move(p[8], readShort(p, 9), readShort(p, 11));
                break;
            case "fap":
                attack(readInt(p, 8));
                break;
            case "frr":
                revive();
                break;
            case "frt":
                if (p[4] == 'p') event(p[5], p[6]);
                else if (p[4] == 'i') useItem(readInt(p, 9));
                break;
            case "fta":
                if (hero != null)
                    for (Session s : game.inWorld(hero.world, this)) s.sendSpeech(hero, readText(p, 10, p[9]));
                break;
            case "fts":
                whisper(readInt(p, 8), p);
                break;
            case "fti":
                take(p[4], readInt(p, 5));
                break;
            case "fdi":
                drop(readInt(p, 4), readShort(p, 8), readShort(p, 10), readShort(p, 12));
                break;
            case "fqa":
            case "fqr": {
                Game.Item item = bagItem(readInt(p, 4));
                if (item != null) item.equipped = type.equals("fqa");
                break;
            }
            case "fqc":
                if (hero != null) for (Game.Item item : hero.bag) item.equipped = false;
                break;
            case "fia":
                attribute(p[4], p[5]);
                break;
            case "fio":
                offer(readInt(p, 8), readInt(p, 12));
                break;
            case "foc": {
                Game.Item item = bagItem(readInt(p, 4));
                if (item != null) item.saleQuantity = 0;
                break;
            }
            case "fbr":
                wares(readInt(p, 4));
                break;
            case "fbo":
                buy(readInt(p, 4), readInt(p, 8), readInt(p, 12), readInt(p, 16));
                break;
            case "fdg":
                talk(readInt(p, 4), readInt(p, 8));
                break;
            case "fqg":
                if (hero != null) for (Game.Quest quest : hero.quests) sendQuest(quest, false);
                break;
            case "fqd":
                questDetails(readInt(p, 4));
                break;
            case "fql":
                deleteQuest(readInt(p, 4));
                break;
            case "fgc": {
                int page = p[4] % game.credits.length + 1;
                String text = game.credits[page - 1];
                send(new Out("fsc").b(page).b(len(text)).text(text));
                break;
            }
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // accounts and characters

    static boolean validName(String name) {
        if (name.length() < 4 || name.length() > 10) return false;
        for (char c : name.toCharArray())
            if (!(Character.isLetterOrDigit(c) && c < 128) && c != '_') return false;
        return true;
    }

    private void register(String name, String password) {
        if (game.account(name) != null || !validName(name) || !validName(password)) {
            send(new Out("frf"));
            return;
        }
        game.addAccount(name, password, false);
        send(new Out("frs"));
    }

    private void login(String name, String password) {
        Game.Account found = game.account(name);
        if (found == null || !found.password.equals(password)) {
            send(new Out("fld").b(-1));
            return;
        }
        if (found.expired) {
            send(new Out("fld").b(-2));
            return;
        }
        if (found.session != null && found.session != this) found.session.send(new Out("fll"));
        found.session = this;
        account = found;
        send(new Out("flg").i(found.id));
    }

    private Game.Hero own(int id) {
        if (account == null) return null;
        for (Game.Hero h : account.heroes)
            if (h.id == id) return h;
        return null;
    }

    private void listCharacters() {
        if (account == null) return;
        for (Game.Hero h : account.heroes) {
            Out p = new Out("fca").i(h.id).b(h.characterClass).b(0).b(0).s(h.x).s(h.y).b(h.iconColumn).b(h.iconRow)
                .s(h.health).s(h.maxHealth).b(h.healthRegen).s(h.mana).s(h.maxMana).b(h.manaRegen)
                .s(h.attack).s(h.defense).s(h.skill).s(h.magic).s(h.damage).i(h.gold).b(h.level).s(h.points)
                .i(h.experience).b(len(h.name)).b(len(h.description)).text(h.name).text(h.description);
            send(p);
        }
        send(new Out("fcd"));
    }

    private void createCharacter(int characterClass, String name) {
        if (account == null || account.heroes.size() >= Game.MAX_CHARACTERS || characterClass < 0
                || characterClass > 3 || !validName(name)) return;
        game.createHero(account, name, characterClass);
    }

    private void ranking(int kind, int count) {
        List<Game.Hero> all = new ArrayList<Game.Hero>();
        for (Game.Account a : game.accounts.values()) all.addAll(a.heroes);
        all.sort((a, b) -> b.experience - a.experience);
        for (int i = 0; i < Math.min(count, all.size()); i++) {
            Game.Hero h = all.get(i);
            send(new Out("fhl").b(kind).b(i).b(i + 1).i(h.experience).b(len(h.name)).text(h.name));
        }
    }

    // ---------------------------------------------------------------------------------------
    // worlds

    private void select(Game.Hero selected) {
        if (selected == null) return;
        leaveWorld();
        hero = selected;
        hero.session = this;
        sendWorld(game.worlds.get(hero.worldId));
    }

    private void sendWorld(Game.WorldMap world) {
        Out p = new Out("apc").b('i').s(world.id).b(world.back1).b(world.back2).b(world.width).b(world.height)
            .s(hero.x).s(hero.y).b(len(world.name)).text(world.name).b(len(world.address)).text(world.address)
            .b(world.enemyImages.length);
        for (byte image : world.enemyImages) p.b(image);
        send(p);
    }

    private void mapRows() {
        if (hero == null) return;
        Game.WorldMap world = game.worlds.get(hero.worldId);
        for (int row = 0; row < world.height; row++) {
            Out p = new Out("apd").b(row);
            for (int col = 0; col < world.width; col++) p.b(world.tiles[col][row]);
            send(p);
        }
    }

    private void enterWorld() {
        if (hero == null) return;
        Game.WorldMap world = game.worlds.get(hero.worldId);
        if (hero.world != world) {
            hero.world = world;
            for (Session s : game.inWorld(world, this)) s.sendUnit(hero);
        }
        sendUnit(hero);
        for (Game.Npc unit : world.units)
            if (unit.alive) sendUnit(unit);
        for (Session s : game.inWorld(world, this)) sendUnit(s.hero);
        for (Game.Item item : world.ground.values()) sendGround(item);
        int[] v = Game.POINT_VALUES;
        send(new Out("fma").b(v[0]).b(v[1]).b(v[2]).b(v[3]).b(v[4]).b(v[5]).b(v[6]));
    }

    void leaveWorld() {
        if (hero != null && hero.world != null) {
            for (Session s : game.inWorld(hero.world, this)) s.send(new Out("fro").i(hero.id).b(0));
            hero.world = null;
        }
    }

    void sendUnit(Game.Unit u) {
        send(new Out("fao").i(u.id).b(u.type).b(u.image).i(0).b(0).b(u.iconColumn).b(u.iconRow).b(u.size)
            .s(u.x).s(u.y).b(u.level).b(len(u.name)).b(len(u.description)).text(u.name).text(u.description));
    }

    private void sendGround(Game.Item item) {
        send(new Out("fao").i(item.id).b(item.type).b(0).i(0).b(0).b(0).b(0).b(3)
            .s(item.x).s(item.y).b(0).b(len(item.name)).b(len(item.description)).text(item.name).text(item.description));
    }

    void sendSpeech(Game.Unit u, String text) {
        send(new Out("fta").i(u.id).b(1).b(len(text)).text(text));
    }

    void sendMove(Game.Unit u) {
        send(new Out("fmo").i(u.id).b(u.direction).s(u.x).s(u.y));
    }

    private void describe(int id) {
        if (hero == null || hero.world == null) return;
        for (Game.Npc unit : hero.world.units)
            if (unit.id == id && unit.alive) sendUnit(unit);
        for (Session s : game.inWorld(hero.world, this))
            if (s.hero.id == id) sendUnit(s.hero);
        Game.Item item = hero.world.ground.get(id);
        if (item != null) sendGround(item);
    }

    private void move(int direction, int x, int y) {
        if (hero == null || hero.world == null || !hero.alive) return;
        hero.direction = direction;
        hero.x = x;
        hero.y = y;
        for (Session s : game.inWorld(hero.world, this)) s.sendMove(hero);
    }

    // ---------------------------------------------------------------------------------------
    // fighting

    void sendHit(Game.Unit attacker, Game.Unit victim, int damage) {
        send(new Out("fhp").i(attacker.id).i(victim.id).s(damage).s(victim.health).s(victim.maxHealth));
    }

    void sendKilled(Game.Unit unit) {
        send(new Out("fck").i(unit.id));
    }

    private void attack(int targetId) {
        if (hero == null || hero.world == null) return;
        for (Game.Npc unit : hero.world.units)
            if (unit.id == targetId) game.attack(hero, unit);
    }

    /** Experience for a kill, levels and points when it crosses a level, and quest progress. */
    void reward(Game.Npc killed) {
        int before = Game.levelFor(hero.experience);
        hero.experience += killed.experienceReward;
        send(new Out("fpi").s(killed.experienceReward).s(0).s(0).b(0));
        int gained = Game.levelFor(hero.experience) - before;
        if (gained > 0) {
            hero.level += gained;
            hero.points += gained * Game.POINTS_PER_LEVEL;
            send(new Out("fil").b(gained).b(gained * Game.POINTS_PER_LEVEL).b(1));
        }
        progress(killed.name);
    }

    private void progress(String target) {
        for (Game.Quest quest : new ArrayList<Game.Quest>(hero.quests)) {
            if (!target.equals(quest.target)) continue;
            quest.done++;
            if (quest.done >= quest.needed) {
                hero.quests.remove(quest);
                send(new Out("fqc").i(quest.id));
                hero.gold += 50;
                send(new Out("fug").i(50).b(0));
            }
        }
    }

    private void revive() {
        if (hero == null || hero.alive) return;
        hero.alive = true;
        hero.health = hero.maxHealth / 2;
        hero.experience = Math.max(hero.experience - 20, hero.level * (hero.level + 1) * 50);
        Game.WorldMap world = game.worlds.get(hero.worldId);
        hero.x = world.startX;
        hero.y = world.startY;
        send(new Out("fpr").i(hero.experience).s(hero.health).s(hero.mana));
    }

    // ---------------------------------------------------------------------------------------
    // events and items

    private void event(int col, int row) {
        if (hero == null || hero.world == null) return;
        String event = hero.world.events.get((col & 0xff) * 256 + (row & 0xff));
        if (event == null) {
            send(new Out("ftt").s(8));
        } else if (event.equals("shrine")) {
            int gain = hero.maxHealth - hero.health;
            hero.health = hero.maxHealth;
            send(new Out("ftt").s(501));
            if (gain > 0) send(new Out("fpi").s(0).s(gain).s(0).b(0));
        } else if (event.equals("lever")) {
            send(new Out("ftt").s(500));
        } else if (event.startsWith("portal")) {
            send(new Out("ftt").s(512));
            Game.WorldMap target = game.worlds.get(Integer.parseInt(event.substring(7)));
            progress("portal");
            leaveWorld();
            hero.worldId = target.id;
            hero.x = target.startX;
            hero.y = target.startY;
            sendWorld(target);
        }
    }

    private Game.Item bagItem(int id) {
        if (hero == null) return null;
        for (Game.Item item : hero.bag)
            if (item.id == id) return item;
        return null;
    }

    void sendItem(Game.Item item, boolean announce) {
        Out p = new Out("fai");
        itemFields(p, item, item.price);
        send(p.b(item.equipped ? 1 : 0).b(announce ? 1 : 0).b(len(item.name)).b(len(item.description))
            .text(item.name).text(item.description));
    }

    private static void itemFields(Out p, Game.Item item, int price) {
        p.i(item.id).b(item.type).b(item.actionId).i(item.count).b(item.level).b(item.quality)
            .s(item.healthRestore).s(item.healthBonus).b(item.healthFill).s(item.manaRestore).s(item.manaBonus)
            .b(item.manaFill).s(item.attack).s(item.defense).s(item.skill).s(item.magic).s(item.damage).i(price)
            .s(item.range).s(item.saleQuantity).b(item.attackRate).s(item.requiredSkill).s(item.requiredMagic)
            .b(item.durability);
    }

    private void useItem(int id) {
        Game.Item item = bagItem(id);
        if (item == null || item.actionId == 0 || item.count == 0) {
            send(new Out("ftt").s(8));
            return;
        }
        if (item.count > 0 && --item.count == 0) hero.bag.remove(item);
        int gain = Math.min(item.healthRestore, hero.maxHealth - hero.health);
        hero.health += gain;
        send(new Out("ftt").s(item.actionId));
        if (gain > 0) send(new Out("fpi").s(0).s(gain).s(0).b(0));
    }

    private void take(int bagFull, int id) {
        if (hero == null || hero.world == null) return;
        Game.Item item = hero.world.ground.get(id);
        if (item == null) return;
        if (item.type != 14 && (bagFull == 1 || hero.bag.size() >= Game.BAG_SIZE)) {
            send(new Out("faf").i(id).b(1));
            return;
        }
        hero.world.ground.remove(id);
        for (Session s : game.inWorld(hero.world, null)) s.send(new Out("fro").i(id).b(item.type));
        if (item.type == 14) {
            hero.gold += item.count;
            send(new Out("fug").i(item.count).b(0));
            return;
        }
        for (Game.Item own : hero.bag) {
            if (own.stackable() && item.stackable() && own.name.equals(item.name)) {
                own.count += item.count;
                send(new Out("fui").b('c').i(own.id).s(item.count));
                return;
            }
        }
        hero.bag.add(item);
        sendItem(item, true);
    }

    private void drop(int id, int x, int y, int quantity) {
        Game.Item item = bagItem(id);
        if (item == null || hero.world == null) return;
        Game.Item lying;
        if (item.stackable() && quantity < item.count) {
            item.count -= quantity;
            lying = item.copy(game.newId(), quantity);
        } else {
            hero.bag.remove(item);
            item.equipped = false;
            item.saleQuantity = 0;
            lying = item;
        }
        lying.x = x;
        lying.y = y;
        hero.world.ground.put(lying.id, lying);
        for (Session s : game.inWorld(hero.world, null)) s.sendGround(lying);
    }

    private void attribute(int stat, int value) {
        if (hero == null || hero.points <= 0 || stat < 0 || stat > 6) return;
        hero.points--;
        switch (stat) {
            case 0: hero.maxHealth += value; break;
            case 1: hero.maxMana += value; break;
            case 2: hero.attack += value; break;
            case 3: hero.defense += value; break;
            case 4: hero.skill += value; break;
            case 5: hero.magic += value; break;
            default: hero.damage += value; break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // trade

    private void offer(int id, int count) {
        Game.Item item = bagItem(id);
        if (item == null) return;
        int have = item.stackable() ? item.count : 1;
        if (item.price < 0 || count < 1 || count > have) {
            send(new Out("fof").i(id).s(item.count));
            return;
        }
        item.saleQuantity = count;
    }

    private void wares(int sellerId) {
        if (hero == null || hero.world == null) return;
        for (Game.Npc unit : hero.world.units)
            if (unit.id == sellerId) for (Game.Item item : unit.wares) sendWare(item, item.price);
        Game.Hero seller = game.findHero(sellerId);
        if (seller != null && seller.world == hero.world)
            for (Game.Item item : seller.bag)
                if (item.saleQuantity > 0) sendWare(item, item.value * item.saleQuantity);
        send(new Out("fle"));
    }

    private void sendWare(Game.Item item, int price) {
        Out p = new Out("fbl");
        itemFields(p, item, price);
        send(p.b(len(item.name)).b(len(item.description)).text(item.name).text(item.description));
    }

    private void buy(int itemId, int sellerId, int price, int quantity) {
        if (hero == null || hero.world == null) return;
        if (hero.gold < price) {
            send(new Out("fbs").b(1).i(price));
            return;
        }
        Game.Item bought = null;
        for (Game.Npc unit : hero.world.units)
            if (unit.id == sellerId)
                for (Game.Item item : unit.wares)
                    if (item.id == itemId && item.price == price) bought = item.copy(game.newId(), item.count > 0 ? quantity : item.count);
        Game.Hero seller = game.findHero(sellerId);
        if (bought == null && seller != null) {
            Game.Item sold = null;
            for (Game.Item item : seller.bag)
                if (item.id == itemId && item.saleQuantity == quantity && item.saleQuantity > 0) sold = item;
            if (sold == null || seller.world != hero.world || seller.session == null) {
                send(new Out("fbs").b(2).i(price));
                return;
            }
            bought = sold.copy(game.newId(), sold.stackable() ? quantity : sold.count);
            int left = sold.stackable() ? Math.max(sold.count - quantity, 0) : 0;
            sold.saleQuantity = 0;
            if (!sold.stackable() || (sold.count -= quantity) <= 0) seller.bag.remove(sold);
            seller.gold += price;
            seller.session.send(new Out("fci").i(sold.id).i(price).s(left));
        }
        if (bought == null) {
            send(new Out("fbs").b(3).i(price));
            return;
        }
        hero.gold -= price;
        bought.price = 0;
        hero.bag.add(bought);
        sendItem(bought, true);
    }

    // ---------------------------------------------------------------------------------------
    // talk and quests

    private void whisper(int to, byte[] packet) {
        Game.Hero target = game.findHero(to);
        if (target != null && target.session != null && target.session.hero == target) target.session.send(packet);
    }

    private void talk(int npcId, int choice) {
        if (hero == null || hero.world == null) return;
        Game.Npc npc = null;
        for (Game.Npc unit : hero.world.units)
            if (unit.id == npcId) npc = unit;
        if (npc == null || !npc.talks || !Game.near(npc, hero, 60)) {
            send(new Out("fdf"));
            return;
        }
        Game.Quest goblins = null;
        for (Game.Quest quest : hero.quests)
            if ("Goblin".equals(quest.target)) goblins = quest;
        if (choice == 1 && goblins == null) {
            goblins = new Game.Quest();
            goblins.id = game.newId();
            goblins.name = "Goblin trouble";
            goblins.text = "Slay the goblin in the east field. Goblins slain: \u00a7 of \u00a7";
            goblins.place = "Greenvale, east field";
            goblins.kind = 11;
            goblins.needed = 1;
            goblins.deletable = true;
            goblins.target = "Goblin";
            hero.quests.add(goblins);
            sendQuest(goblins, true);
            say("Slay the goblin in the east field, then come back.", new int[] {-1}, new String[] {"I will."});
        } else if (choice == 1) {
            say("Is the goblin gone yet?", new int[] {-1}, new String[] {"Not yet."});
        } else {
            say("Welcome, " + hero.name + ". How can I help?", new int[] {1, -5, -1},
                new String[] {"Any work for me?", "Tell me of the dragon.", "Bye."});
        }
    }

    private void say(String text, int[] values, String[] choices) {
        send(new Out("fbp").b(len(text)).text(text));
        for (int i = 0; i < choices.length; i++)
            send(new Out("fcp").b(choices.length).b(i).i(values[i]).b(len(choices[i])).text(choices[i]));
    }

    private void sendQuest(Game.Quest quest, boolean announce) {
        send(new Out("fqo").i(quest.id).b(announce ? 1 : 0).b(len(quest.name)).text(quest.name));
    }

    private void questDetails(int id) {
        if (hero == null) return;
        for (Game.Quest q : hero.quests)
            if (q.id == id)
                send(new Out("fqd").i(q.id).b(q.kind).i(q.done).i(q.needed).b(len(q.text)).b(len(q.place))
                    .text(q.text).text(q.place));
    }

    private void deleteQuest(int id) {
        if (hero == null) return;
        for (Game.Quest q : hero.quests) {
            if (q.id == id) {
                if (q.deletable) hero.quests.remove(q);
                send(new Out("fql").i(id).b(q.deletable ? 1 : 0));
                return;
            }
        }
        send(new Out("fql").i(id).b(2));
    }
}
