package graphics;

/**
 * Base component fields for position, size, colors, padding, focus and neighbours for key
 * navigation.
 */
public class Component
{
	// widget kind for WidgetKit: 0 container, 1 text box, 2 input field, 4 label, 5 menu, 6 list, 7 scroll arrow
	public int type;
	// slot in the parent menu, and the parent's offset last added to the position
	public int index;
	public int offsetX;
	public int offsetY;

	
	// scaling
	public int scaleX;
	public int scaleY;
	
	// colors
	public int foreColor;
	public int backColor;
	
	public int posX;
	public int posY;
	
	public int height; 				

	
	protected boolean hasFocusBorder;
	
	// padding
	public int paddingRight;
	public int paddingTop;
	public int paddingLeft;
	
	// state
	public boolean visible;
	public boolean enabled; 
	public boolean drawable; 
	public boolean focusable;
	
	// linking
	public Component parent;

	// update rectangle
	public int boundsLeft;
	public int boundsTop;
	public int boundsRight;
	public int boundsBottom;

	// unset value for update rectangle
	public static int UNSET_POSITION = -200;
	
	// neighbours
	public Component leftNeighbour;
	public Component rightNeighbour;
	public Component upNeighbour;
	public Component downNeighbour;

	public Component() 
	{
		this.height = 0;
		
		this.scaleX = 1;
		this.scaleY = 1;
		
		this.backColor = 0xcccccc;  // light gray
		this.foreColor = 0xffffff;  // white
		
		this.posX = 0;
		this.posY = 0;
		
		// Components start hidden but enabled, drawable and focusable.
		this.visible = false;
		this.enabled = true;
		this.drawable = true;
		this.focusable = true;

		this.parent = null;

		// -200 is the same value as UNSET_POSITION and marks the update rectangle as empty.
		this.boundsLeft = -200;
		this.boundsTop = -200;
		this.boundsRight = -200;
		this.boundsBottom = -200;
		
		this.leftNeighbour = null;
		this.rightNeighbour = null;
		this.upNeighbour = null;
		this.downNeighbour = null;
	}
}
