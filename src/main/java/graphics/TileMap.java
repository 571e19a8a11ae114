package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A scrolling list of text items, each with its data and optionally an image: the server,
 * character, class, message and quest lists.
 */
public final class TileMap extends Component 
{
	public Vector items = new Vector();
	public Vector itemData = new Vector();
	protected int capacity;
	protected int selected;
	protected int maxItemChars;
	public int visibleRows;
	public int itemSpacing;
	protected int rowSpacing;
	protected int firstVisible;
	protected BitmapFont font;
	public int textIndent;
	protected boolean imagesOn = false;

	protected int[][] imageOffsets = null;
	protected int[] itemImages = null;
	protected Image[] images = null;

	protected int imageWidth;
	protected int imageHeight;
	public boolean highlightSelected = true;
}
