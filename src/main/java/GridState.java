/**
 * Holds grid selection and cell position; cellSize starts at 6.
 */
public final class GridState extends Effect
{
    public int selectedRow;
    public int selectedColumn;
    public int column;
    public int row;
    public int cellSize;
    
    public GridState()
    {
        super();
        this.cellSize = 6;
    }
}
