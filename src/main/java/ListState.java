/**
 * A unit: the player, another character or an NPC on the map, or an entry of the character list.
 */
public final class ListState extends Effect
{
}
