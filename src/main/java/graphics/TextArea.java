package graphics;

/**
 * Text buffer with its length, row count and scrolling state; maxChars starts at 256.
 */
public class TextArea extends Component 
{
	protected int topRow;
	protected int topChar;

	public char[] text = null;
	public int maxChars = 256;
	protected int visibleRows;
	protected int rowLength;	
	public int textLength;
	int column;
	public int rows;
	
	public boolean masked;
  
	public boolean splitWords;
	public boolean followEnd;
	protected BitmapFont font = null;
	
	protected boolean activated = false;
	public boolean centerRows;
	public boolean centerVertically;
	// id of what the text stands for, -1 for none
	public int itemId;
}
