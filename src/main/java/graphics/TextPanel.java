package graphics;

/**
 * Panel holding child components, a text area and a font, with a selected child index.
 */
public final class TextPanel extends Component 
{
	// navigation
	protected int selectedIndex = 0;
	public Component[] children = null;
  
	// internal components
	protected TextArea textArea = null;
	public BitmapFont font = null;

	public TextPanel() 
	{
  }
}
