/**
 * An item: in the bag, in a shop list or lying on the map.
 */
public final class GridState extends Effect
{
}
