package graphics;

/**
 * Input field: a text area with an edit position, multi-tap state and a key help popup.
 */
public final class ThemedTextArea extends TextArea 
{
	int editPosition;
	int cursorRow;
	
	int cursorColor;
	int lastKey; 
	int tapCount;

	boolean charPending;
	boolean showKeyHelp;
	int keyHelpColor;
	
	int highlightColor;
	int keyHelpPadding;
	int keyHelpSpacing;

	// internal properties
	protected static long lastKeyTime = 0;
	protected static long blinkTime = 0;
	protected boolean cursorOn = true;

	protected boolean tapping = false;
	protected boolean showCursor = true;
	public boolean digitsOnly = false;
	
	public ThemedTextArea() 
	{
		super();
		
		this.cursorColor = 0xa0a0a0;  // light gray
		this.lastKey =  -1;
		this.editPosition = 0;
		this.cursorRow = 0;
    
		// text area style
		this.charPending = false;

		this.tapCount = 0;

		this.keyHelpColor = 0x99;
		this.showKeyHelp = true;
		this.highlightColor = 0xcc9900;   // yellow
		this.keyHelpPadding = 4;
		this.keyHelpSpacing = 1;
	}
}
