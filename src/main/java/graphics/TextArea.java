package graphics;

/**
 * Character buffer with cursor, selection and scrolling state; maxChars starts at 256.
 */
public class TextArea extends Component 
{
	protected int firstRow;
	protected int rowCount;

	public char[] text = null;
	public int maxChars = 256;
	protected int scrollOffset;
	protected int lineCount;	
	public int cursor;
	int markerPos;
	public int selectionEnd;
	
	public boolean editable;
  
	public boolean wordWrap;
	public boolean multiline;
	protected BitmapFont font = null;
	
	protected boolean dirty = false;
	public boolean autoScroll;
	public boolean centered;
	// id of what the text stands for, -1 for none
	public int itemId;
}
