package graphics;

/**
 * Text area with theme values for border, shadow, alpha and highlight timing.
 */
public final class ThemedTextArea extends TextArea 
{
	int paddingX;
	int paddingY;
	
	int borderColor;
	int textColor; 
	int shadowOffset;

	boolean shadowEnabled;
	boolean animated;
	int alpha;
	
	int highlightColor;
	int tickInterval;
	int stepSize;

	// internal properties
	protected static long lastTickTime = 0;
	protected static long startTime = 0;
	protected boolean visibleFlag = true;

	protected boolean locked = false;
	protected boolean scrollable = true;
	public boolean clipped = false;
	
	public ThemedTextArea() 
	{
		super();
		
		this.borderColor = 0xa0a0a0;  // light gray
		this.textColor =  -1;           // white
		this.paddingX = 0;
		this.paddingY = 0;
    
		// text area style
		this.shadowEnabled = false;

		this.shadowOffset = 0;

		this.alpha = 0x99;
		this.animated = true;
		this.highlightColor = 0xcc9900;   // yellow
		this.tickInterval = 4;
		this.stepSize = 1;
	}
}
