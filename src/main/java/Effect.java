/**
 * A unit (the player, other characters, NPCs) or an item (in the bag, in a shop list, on the map)
 * as the server describes it; ListState and GridState extend it. Positions are map pixels, sprite
 * and icon cells count in 5 pixel steps, and times are milliseconds counted down per frame.
 */
public class Effect
{
    /**
     * Units are kept in the client's units table under this id written as a decimal string.
     */
    public int id;
    public String name;
    public String description;
    // units: 0 character, 1 NPC; items: the equipment slot kind
    public int type;
    public int state;
    public int level;
    public int model;
    // units: enemy sprite sheet, or -1 for the player sheet; character list: class
    public int image;

    public int posX;
    public int posY;
    // the unit is size * 5 pixels square
    public int size;
    // facing: 0 up, 1 right, 2 down, 3 left
    public int direction;
    public int animationFrame;
    public int iconColumn;
    public int iconRow;

    /**
     * Set to the text the unit last said in chat.
     */
    public char[] speech;
    public long speechTime;
    public boolean showName;

    public int health;
    public int maxHealth;
    public int healthRegen;
    public int mana;
    public int maxMana;
    public int manaRegen;
    public int attack;
    public int defense;
    public int skill;
    public int magic;
    public int damage;
    public int gold;
    /**
     * Attribute points left to spend; spending the last one sets this to 0, and after that the key
     * sends nothing.
     */
    public int points;
    public int experience;
    public int stamina;

    // hit mark: 0 frame, 1 health bar and blinking, 2 miss arrow, 3 fallen mark
    public long statusTime;
    public long statusBlinkTime;
    public boolean statusBlinkOn;
    public int statusType;
    // attack mark over the attacker: 5 arrow
    public long effectTime;
    public long effectBlinkTime;
    public boolean effectBlinkOn;
    public int effectType;
    public long projectileTime;

    // items: -2 equipment, -1 unlimited use, otherwise the units left
    public int count;
    // items: action sent on use
    public int actionId;
    /**
     * Equipping a second weapon resets the first weapon's equipState to 0.
     */
    public int equipState;
    // items: sale price (-1 not for sale, -2 not to be dropped either); saleQuantity units offered
    public int price;
    /**
     * 0 means no open offer. Selling 2 units of a stack of 5 to a player leaves count 3 and resets
     * this to 0.
     */
    public int saleQuantity;
    public int quality;
    public int durability;
    public int healthBonus;
    public int manaBonus;
    public int attackBonus;
    public int defenseBonus;
    public int skillBonus;
    public int magicBonus;
    public int damageBonus;
    public int healthFill;
    public int manaFill;
    public int healthRestore;
    public int manaRestore;
    public int range;
    public int attackRate;
    public int requiredSkill;
    public int magicReq;
    public int subtype;
    public int strength;
    public int dexterity;
    public int intelligence;
    public int vitality;
    public int minDamage;
    public int maxDamage;
    public int weight;
    public int requiredLevel;
    public int color;
}
