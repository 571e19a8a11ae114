package graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from one image laid out as a grid of equal cells; glyphIndex maps a char code to a
 * cell number.
 */
public final class BitmapFont 
{
	public int cellWidth;
	public int cellHeight;
	public int[] glyphIndex;
	public Image image;

	private int columns;
	private int loopIndex;
	private int offsetX;
	
	// constructor
	public BitmapFont(Image image, int lineSpacing, int cellWidth, int cellHeight, int mapChar) 
	{
		this.image = null;
		this.cellWidth = 5;
		this.cellHeight = 6;
		this.image = image;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.columns = image.getWidth()/cellWidth;

		this.glyphIndex = new int[256];
		// Every code starts mapped to mapChar, so unmapped characters draw that cell.
		for (int i=0; i<256; i++) this.glyphIndex[i] = mapChar;
	}
	// draw character 
	public final void drawChar(Graphics g, char c, int xPos, int yPos) 
	{
		if (g == null || this.image == null) return; // sanity check
		
		// the whole font image is drawn shifted so that the glyph's cell lies inside the clip rectangle
		g.setClip(xPos, yPos, this.cellWidth, cellHeight);
		// Cell n sits at column n % columns and row n / columns; e.g. with 10 columns and 5x6
		// cells, cell 27 is at x 35, y 12. Chars at 256 or above are outside glyphIndex and throw.
		g.drawImage(this.image, xPos-glyphIndex[c]%this.columns*this.cellWidth,
		                        yPos-glyphIndex[c]/this.columns*this.cellHeight,
								Graphics.TOP+Graphics.LEFT);
	}
	public final void drawCharInRect(Graphics g, char c, int xPos, int yPos, int width, int height) 
	{
		if (g == null || this.image == null) 
			return; // sanity check
  
		// the whole font image is drawn shifted so that the glyph's cell lies inside the clip rectangle
		g.setClip(xPos, yPos, width, height);
		g.drawImage(this.image, xPos-glyphIndex[c]%this.columns*this.cellWidth,
		                        yPos-glyphIndex[c]/this.columns*this.cellHeight,
								Graphics.TOP+Graphics.LEFT);
	}
	/**
	 * Draws one cell per char at fixed cellWidth steps; leaves the clip set to the last character.
	 */
	public final void drawString(Graphics g, String text, int xPos, int yPos) 
	{
		if (g == null || this.image == null || text == null) 
			return; // sanity check
  
		// draw string
		this.offsetX = 0;
		this.loopIndex = 0;
		
		while (this.loopIndex < text.length()) 
		{
			this.drawChar(g, text.charAt(this.loopIndex), xPos + this.offsetX, yPos);
			
			this.loopIndex++;
			this.offsetX += this.cellWidth;
		}
	}
	public final void drawChars(Graphics g, char[] text, int xPos, int yPos) 
	{
		if (g == null || this.image == null || text == null) 
			return; // sanity check
  
		// draw string
		this.loopIndex = 0;
		
		while (this.loopIndex < text.length) 
		{
			this.drawChar(g, text[this.loopIndex], xPos + this.loopIndex*this.cellWidth, yPos);
			this.loopIndex++;
		}
	}
	public final void drawWrapped(Graphics g, char[] text, int xPos, int yPos, int maxWidth, int maxHeight) 
	{
		this.drawWrappedFrom(g, text, xPos, yPos, maxWidth, maxHeight, 0, 0);
	}
	public final void drawWrappedFrom(Graphics g, char[] text, int xPos, int yPos, int maxWidth, int maxHeight, int start, int spacing) 
	{
		if (g == null || this.image == null || text == null) 
			return; // sanity check
  
		// correct max height
		if (maxHeight > this.cellHeight) maxHeight = this.cellHeight;
		
		// draw wrapped string
		this.loopIndex = start;
		offsetX = 0;
		
		while (this.loopIndex < text.length) 
		{
			// skip remaining characters on row
			if (offsetX > xPos + maxWidth) 
				break;

			// clip character if at right edge of pane
			if (offsetX + this.cellWidth > maxWidth)  
				this.drawCharInRect(g, text[this.loopIndex], xPos + offsetX, yPos, maxWidth - offsetX, maxHeight);
			// draw regular character
			else 
				this.drawCharInRect(g, text[this.loopIndex], xPos + offsetX, yPos, this.cellWidth, maxHeight);
			
			this.loopIndex++;
			// spacing adds extra pixels between cells; start selects the first char drawn.
			offsetX += this.cellWidth + spacing;
		}
	}
	
	// map uppercase, lowercase, digits, punctuation and international characters to their respective graphics
	public final void mapDefaultChars(boolean punctuation) 
	{
		// Lower and upper case share cells 0 to 25, so the font has no case distinction.
		mapLowercase(0);
		mapUppercase(0);

		// digits are after alphabetics in graphics
		mapDigits(27);
		
		// punctuation characters are after digits
		if (punctuation) mapPunctuation(37);
	}
	public final void mapUppercase(int startGraphics) 
	{
		// map uppercase 'A-Z' to consecutive graphics
		// [we start at 65 for ASCII characters]
		for (this.loopIndex = 0; this.loopIndex < 26; this.loopIndex++) this.glyphIndex[65 + this.loopIndex] = startGraphics + this.loopIndex;
	}
	public final void mapLowercase(int startGraphics)
	{
		// map lowercase 'a-z' to consecutive graphics
		// [we start at 97 for ASCII characters]
		for (this.loopIndex = 0; this.loopIndex < 26; this.loopIndex++) this.glyphIndex[97 + this.loopIndex] = startGraphics + this.loopIndex;
	}
	public final void mapDigits(int startGraphics) 
	{
		// map digits '0-9' to consecutive graphics
		// [we start at 48 for ASCII characters]
		for (this.loopIndex = 0; this.loopIndex < 10; this.loopIndex++) this.glyphIndex[48 + this.loopIndex] = startGraphics + this.loopIndex;
	}
	/**
	 * Punctuation occupies 23 consecutive cells from startGraphics; uppercase umlauts reuse the
	 * lowercase cells, so this must run after nothing overwrites those lowercase entries.
	 */
	public final void mapPunctuation(int startGraphics) 
	{
		// punctation characters follow digits
		this.glyphIndex['.'] = startGraphics + 0;
		this.glyphIndex[':'] = startGraphics + 1;
		this.glyphIndex[','] = startGraphics + 2;
		this.glyphIndex[';'] = startGraphics + 3;
		this.glyphIndex['?'] = startGraphics + 4;
		this.glyphIndex['!'] = startGraphics + 5;
		this.glyphIndex['('] = startGraphics + 6;
		this.glyphIndex[')'] = startGraphics + 7;
		this.glyphIndex['+'] = startGraphics + 8;
		this.glyphIndex['-'] = startGraphics + 9;
		this.glyphIndex['*'] = startGraphics + 10;
		this.glyphIndex['/'] = startGraphics + 11;
		this.glyphIndex['='] = startGraphics + 12;
		this.glyphIndex['\''] = startGraphics + 13;
		this.glyphIndex['_'] = startGraphics + 14;
		this.glyphIndex['\\'] = startGraphics + 15;
		this.glyphIndex['%'] = startGraphics + 16;
		this.glyphIndex['['] = startGraphics + 17;
		this.glyphIndex[']'] = startGraphics + 18;
		this.glyphIndex['@'] = startGraphics + 19;
		this.glyphIndex['ä'] = startGraphics + 20;
		this.glyphIndex['ö'] = startGraphics + 21;
		this.glyphIndex['ü'] = startGraphics + 22;
		this.glyphIndex['Ä'] = this.glyphIndex['ä'];
		this.glyphIndex['Ö'] = this.glyphIndex['ö'];
		this.glyphIndex['Ü'] = this.glyphIndex['ü'];
	}
}
