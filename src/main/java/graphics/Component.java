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

	
	// border width, and padding inside the border
	public int borderWidth;
	public int padding;
	
	// colors
	public int focusBorderColor;
	public int borderColor;
	
	public int fillColor;
	public int focusFillColor;
	
	public int x; 				// position and size: x, y, width and height

	
	protected boolean useMenuColors;
	
	// size, and y
	public int height;
	public int width;
	public int y;
	
	// state
	public boolean focused;
	public boolean visible; 
	public boolean enabled; 
	public boolean focusable;
	
	// linking
	public Component parent;

	// game actions that select the next or the previous item of a menu; -200 for none
	public int nextAction;
	public int previousAction;
	public int nextAction2;
	public int previousAction2;

	// a key code that activates a label or a list as FIRE does; -200, none, until it is set
	public static int selectKeyCode = -200;
	
	// items that nextAction and previousAction move the focus to, where set
	public Component previousNeighbour2;
	public Component nextNeighbour;
	public Component nextNeighbour2;
	public Component previousNeighbour;

	public Component() 
	{
		this.x = 0;
		
		this.borderWidth = 1;
		this.padding = 1;
		
		this.borderColor = 0xcccccc;  // light gray
		this.focusBorderColor = 0xffffff;  // white
		
		this.fillColor = 0;
		this.focusFillColor = 0;
		
		// Components start unfocused but visible, enabled and focusable.
		this.focused = false;
		this.visible = true;
		this.enabled = true;
		this.focusable = true;

		this.parent = null;

		// -200 matches no game action, so a new component has no navigation actions.
		this.nextAction = -200;
		this.previousAction = -200;
		this.nextAction2 = -200;
		this.previousAction2 = -200;
		
		this.previousNeighbour2 = null;
		this.nextNeighbour = null;
		this.nextNeighbour2 = null;
		this.previousNeighbour = null;
	}
}
