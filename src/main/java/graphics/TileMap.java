package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Tile grid state: tiles per row and column, scroll position and the first visible row and column.
 */
public final class TileMap extends Component 
{
	public Vector children = new Vector();
	public Vector pending = new Vector();
	protected int tileWidth;
	protected int tileHeight;
	protected int tileSpacing;
	public int columns;
	public int rows;
	protected int scrollX;
	protected int scrollY;
	protected BitmapFont font;
	public int selectedIndex;
	protected boolean dirty = false;

	protected int[][] tiles = null;
	protected int[] tileIds = null;
	protected Image[] tileImages = null;

	protected int firstVisibleRow;
	protected int firstVisibleColumn;
	public boolean highlightSelected = true;
}
