package graphics;

/**
 * Menu panel holding child components, a title and a font, with a selected child index.
 */
public final class TextPanel extends Component 
{
	// navigation
	protected int selectedIndex = 0;
	public Component[] children = null;
  
	// internal components
	protected TextArea title = null;
	public BitmapFont font = null;

	public TextPanel() 
	{
  }
}
