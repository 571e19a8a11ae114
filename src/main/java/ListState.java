/**
 * Holds list index, visible window and selection for a scrolling list.
 */
public final class ListState extends Effect
{
    public int index;
    public int visibleCount;
    public int count;
    public int scrollOffset;
    public int selectedIndex;
}
