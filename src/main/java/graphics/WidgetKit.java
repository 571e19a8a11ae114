package graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetKit {
    /**
     * Multi-tap characters per key: rows 0 to 9 for the digit keys and row 10 for '#'. It stays
     * null until initKeyTable runs, and while it is null paintKeyHelp draws nothing and
     * handleInputKey rejects every key outside digits-only mode.
     */
    public static char[][] keyTable;

    /**
     * One slot for the Graphics color and clip, written by saveGraphicsState and read by
     * restoreGraphicsState; a second save before the restore overwrites the first.
     */
    private static int savedColor;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    /**
     * Origin and width of the key help line, set by setScreenBounds; screenWidth also caps label
     * width in setLabelText.
     */
    private static int screenX;
    private static int screenY;
    private static int screenWidth;
    /**
     * saveColors copies a component's borderColor, focusBorderColor, fillColor and focusFillColor
     * into these four fields in that order, and restoreColors writes them back the same way; there
     * is only one slot.
     */
    private static int savedBorderColor;
    private static int savedFillColor;
    private static int savedTextColor;
    private static int savedFocusFillColor;
    /**
     * Colors every factory passes to setColors as border, focus border, fill and focus fill, in
     * that order; setDefaultColors changes them for components created afterwards.
     */
    private static int defaultNormalColor;
    private static int defaultFocusColor;
    private static int defaultExtraColor;
    private static int defaultTextColor;

    /**
     * Scratch values for painting, layout and key help. Each method gives them its own meaning,
     * for example drawArrow uses cellSize and charCount as the clip width and height, so none of
     * them carries meaning from one call to the next.
     */
    private static int boxX;
    private static int paintX;
    private static int paintY;
    private static int rowCounter;
    private static int charIndex;
    private static int charOffset;
    private static int glyphSpan;
    private static int rowPadding;
    private static int cellSize;
    private static int charCount;
    private static int cellIndex;
    private static int firstVisibleCell;
    private static int keyIndex;
    private static int loopIndex;
    private static int topItem;
    private static int remainingHeight;
    private static int hitIndex;

    /**
     * Item being examined by setMenuSelection and handleMenuKey; handleMenuKey sets it back to
     * null before returning.
     */
    private static Component hoverWidget;
    /**
     * Holds the shortened copy in addItem only until it is stored in the list.
     */
    private static char[] scratchChars;
    /**
     * Time of the current paint of a focused input field; paintCursor copies it into blinkTime
     * when it commits a pending character.
     */
    private static long frameTime;
    /**
     * Focused input field being painted; paintCursor updates its tapping and cursorOn flags
     * through this reference.
     */
    private static ThemedTextArea blinkingField;
    /**
     * Fixed help line that paintKeyHelp draws in the strip at the screen bounds.
     */
    private static char[] helpText;

    /**
     * Paints help for a multi-tap field. Unless helpOnly is set, a strip just above the field
     * lists every character of the last pressed key with the one the current tap count selects
     * highlighted; in both modes the fixed help line is then drawn in a strip at the bounds from
     * setScreenBounds. Clip and color are left changed, so callers rely on paintComponent's
     * restore when wrapState is true.
     */
    public static final void paintKeyHelp(Graphics graphics, ThemedTextArea field, boolean helpOnly) {
        if (graphics == null || field == null || keyTable == null)
            return;
        // charOffset is the text's top inset inside a strip and glyphSpan the strip height; with
        // an 8-pixel cell and keyHelpPadding 4 the strip is 12 high and its text starts 2 pixels
        // down.
        charOffset = field.keyHelpPadding / 2;
        glyphSpan = field.font.cellHeight + field.keyHelpPadding;
        // The key strip is 2 pixels taller and its text 1 pixel lower; both are undone at the end
        // of this block so the help strip uses the base values.
        if (!helpOnly) {
            glyphSpan += 2;
            charOffset++;
            boxX = field.x;
            // boxX, paintX and paintY hold the strip's x, top y and width here; the top is field.y
            // minus the strip height, so the strip sits directly above the field.
            paintX = field.y - glyphSpan;
            paintY = field.width;
            graphics.setClip(boxX, paintX, paintY, glyphSpan);
            graphics.setColor(field.keyHelpColor);
            graphics.fillRect(boxX, paintX, paintY, glyphSpan);
            // Key codes are compared with characters because the Canvas codes for the digit keys,
            // '*' and '#' equal those characters' codes. '*' deletes, so it has no character row
            // to show.
            if (field.lastKey == '*')
                return;
            if ((field.lastKey < '0' || field.lastKey > '9') && field.lastKey != '#')
                return;
            // Digits '0' to '9' map to rows 0 to 9 by subtracting the code of '0', which is 48;
            // '#' uses row 10.
            keyIndex = (field.lastKey != '#') ? (field.lastKey - 48) : 10;
            cellSize = field.font.cellWidth + field.keyHelpSpacing;
            charCount = keyTable[keyIndex].length;
            // tapCount counts repeated presses of the same key, so the modulo wraps it onto
            // the key's characters: 6 presses on a 4-entry row land on index 2.
            cellIndex = field.tapCount % charCount;
            // When the row is wider than the strip, the window of shown cells slides so the
            // highlighted cell stays inside. With width 60 and an 8-pixel pitch, (60-4)/8 = 7
            // cells fit, and cellIndex 10 gives firstVisibleCell 10+2-7 = 5. Negative results are
            // clamped to 0, and a row that fits starts at cell 0.
            if (cellSize * charCount > paintY) {
                firstVisibleCell = cellIndex + 2 - (paintY - 4) / cellSize;
                if (firstVisibleCell < 0)
                    firstVisibleCell = 0;
            } else {
                firstVisibleCell = 0;
            }
            rowPadding = field.font.cellWidth + field.keyHelpSpacing;
            // Highlight x inside the strip: the cell's place in the visible window times the
            // pitch, plus the same 2-pixel margin the row text is drawn at; cellIndex 10 with
            // firstVisibleCell 5 and pitch 8 gives 42.
            charIndex = (cellIndex - firstVisibleCell) * rowPadding + 2;
            graphics.setClip(boxX + charIndex, paintX, field.font.cellWidth, glyphSpan);
            graphics.setColor(field.highlightColor);
            graphics.fillRect(boxX + charIndex, paintX, field.font.cellWidth, glyphSpan);
            // The row is handed over from firstVisibleCell onward, starting 2 pixels in and 4
            // pixels narrower than the strip, with keyHelpSpacing between cells, matching the
            // margin used for the highlight.
            field.font.drawWrappedFrom(graphics, keyTable[keyIndex], boxX + 2, paintX + charOffset, paintY - 4, glyphSpan, firstVisibleCell, field.keyHelpSpacing);
            glyphSpan -= 2;
            charOffset--;
        }
        // The help line is drawn at the bounds stored by setScreenBounds, not at the field's own
        // position.
        boxX = screenX;
        paintX = screenY;
        paintY = screenWidth;
        graphics.setClip(boxX, paintX, paintY, glyphSpan);
        graphics.setColor(field.keyHelpColor);
        graphics.fillRect(boxX, paintX, paintY, glyphSpan);
        field.font.drawWrapped(graphics, helpText, boxX + 2, paintX + charOffset, paintY, glyphSpan);
    }

    /**
     * Draws a solid triangle out of size lines, each one pixel shorter at both ends than the one
     * before. Direction 0 points up with its base on centerY, 1 points right with its base on
     * centerX, 2 points down, 3 points left, and any other value draws the same as 2. The clip is
     * narrowed to the triangle's box and then restored through the single saved-state slot, which
     * overwrites any save the caller made before.
     */
    public static final void drawArrow(Graphics graphics, int direction, int centerX, int centerY, int size, int color) {
        saveGraphicsState(graphics);
        graphics.setColor(color);
        switch (direction) {
            case 0:
                // For size 3 the base is 2*3-1 = 5 pixels wide and the triangle 3 rows tall; with
                // centerX 10 the left edge is 10-2 = 8 and the rows are 5, 3 and 1 pixels long.
                cellSize = 2 * size - 1;
                charCount = size;
                charIndex = centerX - cellSize / 2;
                charOffset = centerY;
                // Rows grow upward from centerY, so the clip starts size-1 rows above it.
                graphics.setClip(charIndex, charOffset - charCount + 1, cellSize, charCount);
                for (firstVisibleCell = 0; firstVisibleCell < size; firstVisibleCell++)
                    graphics.drawLine(charIndex + firstVisibleCell, charOffset - firstVisibleCell, charIndex + cellSize - firstVisibleCell - 1, charOffset - firstVisibleCell);
                break;

            case 1:
                cellSize = size;
                charCount = 2 * size - 1;
                charIndex = centerX;
                charOffset = centerY - charCount / 2;
                graphics.setClip(charIndex, charOffset, cellSize, charCount);
                for (firstVisibleCell = 0; firstVisibleCell < size; firstVisibleCell++)
                    graphics.drawLine(charIndex + firstVisibleCell, charOffset + firstVisibleCell, charIndex + firstVisibleCell, charOffset + charCount - firstVisibleCell - 1);
                break;

            case 2:
                cellSize = 2 * size - 1;
                charCount = size;
                charIndex = centerX - cellSize / 2;
                charOffset = centerY;
                graphics.setClip(charIndex, charOffset, cellSize, charCount);
                for (firstVisibleCell = 0; firstVisibleCell < size; firstVisibleCell++)
                    graphics.drawLine(charIndex + firstVisibleCell, charOffset + firstVisibleCell, charIndex + cellSize - firstVisibleCell - 1, charOffset + firstVisibleCell);
                break;

            case 3:
                cellSize = size;
                charCount = 2 * size - 1;
                charIndex = centerX;
                charOffset = centerY - charCount / 2;
                // This arrow grows leftward from centerX, so the clip starts size-1 columns to its
                // left.
                graphics.setClip(charIndex - cellSize + 1, charOffset, cellSize, charCount);
                for (firstVisibleCell = 0; firstVisibleCell < size; firstVisibleCell++)
                    graphics.drawLine(charIndex - firstVisibleCell, charOffset + firstVisibleCell, charIndex - firstVisibleCell, charOffset + charCount - firstVisibleCell - 1);
                break;

            default:
                cellSize = 2 * size - 1;
                charCount = size;
                charIndex = centerX - cellSize / 2;
                charOffset = centerY;
                graphics.setClip(charIndex, charOffset, cellSize, charCount);
                for (firstVisibleCell = 0; firstVisibleCell < size; firstVisibleCell++)
                    graphics.drawLine(charIndex + firstVisibleCell, charOffset + firstVisibleCell, charIndex + cellSize - firstVisibleCell - 1, charOffset + firstVisibleCell);
                break;
        }
        restoreGraphicsState(graphics);
    }

    /**
     * Input fields draw their help line at x, y and w; w also caps label widths in setLabelText. h is
     * not stored.
     */
    public static final void setScreenBounds(int x, int y, int w, int h) {
        screenX = x;
        screenY = y;
        screenWidth = w;
    }

    /**
     * Stores the current color and clip in the single slot; drawArrow and paintProgressBar call it
     * themselves, which replaces whatever was stored there before.
     */
    public static final void saveGraphicsState(Graphics graphics) {
        savedColor = graphics.getColor();
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipW = graphics.getClipWidth();
        savedClipH = graphics.getClipHeight();
    }

    /**
     * Puts back only the color and clip from the last save; other Graphics settings are not
     * touched.
     */
    public static final void restoreGraphicsState(Graphics graphics) {
        graphics.setColor(savedColor);
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Reads and clears the flag set by handleLabelKey, so each activation is reported once.
     */
    public static final boolean consumeActivation(TextArea area) {
        if (area.activated) {
            area.activated = false;
            return true;
        }
        return false;
    }

    /**
     * Affects only components created afterwards; existing components keep the colors setColors
     * gave them.
     */
    public static final void setDefaultColors(int normal, int focus, int extra, int text) {
        defaultNormalColor = normal;
        defaultFocusColor = focus;
        defaultExtraColor = extra;
        defaultTextColor = text;
    }

    /**
     * rowLength is the number of characters per row and visibleRows the number of visible rows,
     * both after removing border and padding on each side. For example a width of 100 with border
     * 1 and padding 2 and 6-pixel cells gives (100-6)/6 = 15 characters.
     */
    public static final void updateTextLayout(TextArea area, BitmapFont font) {
        // With a null font the previous rowLength and visibleRows stay as they were.
        if (font != null) {
            area.rowLength = (area.width - 2 * area.borderWidth - 2 * area.padding) / font.cellWidth;
            // The +1 lets a box one pixel short of a whole extra cell still count it: an inner
            // height of 15 with 8-pixel cells gives (15+1)/8 = 2 rows.
            area.visibleRows = (area.height - 2 * area.borderWidth - 2 * area.padding + 1) / font.cellHeight;
        }
    }

    /**
     * Recomputes row spacing, characters per item and visible rows from the list's size, shortens
     * stored items that no longer fit, then clamps the selection and scroll position to the new
     * layout.
     */
    public static final void updateListLayout(TileMap list, BitmapFont font) {
        if (font != null) {
            // Spacing starts again from the base value each time, so a list whose images were
            // turned off returns to its plain row pitch.
            list.rowSpacing = list.itemSpacing;
            // Rows grow to hold the image: with an 8-pixel font, spacing 2 and 16-pixel images,
            // rowSpacing becomes 8 and the row pitch 16.
            if (list.imagesOn && list.font.cellHeight + list.rowSpacing < list.imageHeight)
                list.rowSpacing = list.imageHeight - list.font.cellHeight;
            // maxItemChars holds the maximum characters per item, after the text indent.
            list.maxItemChars = (list.width - 2 * list.borderWidth - 2 * list.padding - list.textIndent) / font.cellWidth;
            // With height 100, border 1, padding 2 and a 16-pixel pitch, 94/16 = 5 full rows are
            // visible.
            list.visibleRows = (list.height - 2 * list.borderWidth - 2 * list.padding) / (font.cellHeight + list.rowSpacing);
        }
        // Items added before a layout change are cut again to the new width, ending in "..". This
        // needs maxItemChars >= 2, or arraycopy and the dot writes fail.
        for (int i = 0; i < list.items.size(); i++) {
            char[] text;
            // Cutting replaces the stored array, so widening the list later does not bring the
            // dropped characters back; with maxItemChars 6, "abcdefgh" becomes "abcd..".
            if ((text = (char[])list.items.elementAt(i)) != null && text.length > list.maxItemChars) {
                char[] shortened = new char[list.maxItemChars];
                System.arraycopy(list.items.elementAt(i), 0, shortened, 0, list.maxItemChars - 2);
                shortened[list.maxItemChars - 2] = '.';
                shortened[list.maxItemChars - 1] = '.';
                list.items.setElementAt(shortened, i);
            }
        }
        // Runs last so firstVisible moves to keep the selection inside the newly computed number
        // of visible rows.
        setListSelection(list, list.selected);
    }

    /**
     * Type 0 components have no key handler and paint only their background and border.
     */
    public static final Component createContainer(int x, int y, int w, int h) {
        Component component = new Component();
        component.type = 0;
        component.x = x;
        component.y = y;
        component.width = w;
        component.height = h;
        setColors(component, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return component;
    }

    /**
     * These are Canvas game actions: handleMenuKey compares the pressed action with a menu's four
     * values to move the selection with wrapping, and with the selected item's four values to jump
     * to that item's neighbours.
     */
    public static final void setNavigationActions(Component component, int next, int previous, int next2, int previous2) {
        component.nextAction = next;
        component.nextAction2 = next2;
        component.previousAction = previous;
        component.previousAction2 = previous2;
    }

    /**
     * Builds a read-only text box of type 1, scrolled by handleTextKey; with followEnd set each
     * append scrolls so the last row stays in view.
     */
    public static final TextArea createTextBox(int x, int y, int w, int h, String text, int maxChars, BitmapFont font, boolean followEnd) {
        TextArea area = new TextArea();
        area.font = font;
        area.type = 1;
        area.x = x;
        area.y = y;
        area.width = w;
        area.height = h;
        area.maxChars = maxChars;
        area.followEnd = followEnd;
        // Layout comes before the text is added because appendChars wraps at rowLength.
        updateTextLayout(area, font);
        // The buffer has a fixed size of maxChars and starts as spaces; once it is full,
        // appendChars drops the oldest text to make room.
        area.text = new char[maxChars];
        for (int i = 0; i < maxChars; i++)
            area.text[i] = ' ';
        // Null or empty text leaves the box blank.
        appendText(area, text);
        setColors(area, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return area;
    }

    /**
     * Builds an empty list of type 6 holding at most capacity items, with text indented by
     * textIndent pixels from the inner left edge.
     */
    public static final TileMap createList(int x, int y, int w, int h, int itemSpacing, int textIndent, int capacity, BitmapFont font) {
        TileMap list = new TileMap();
        list.type = 6;
        list.font = font;
        list.x = x;
        list.y = y;
        list.width = w;
        list.height = h;
        list.capacity = capacity;
        // itemSpacing is the base spacing between items; rowSpacing is the spacing in use, which
        // images can make larger.
        list.itemSpacing = itemSpacing;
        list.rowSpacing = itemSpacing;
        list.selected = 0;
        list.firstVisible = 0;
        list.textIndent = textIndent;
        updateListLayout(list, font);
        setColors(list, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return list;
    }

    /**
     * Turns on per-item images: itemImages maps each possible item (capacity slots) to an image
     * slot, and imageOffsets holds each image's source offset. imageWidth is also added to the text
     * indent, which clearListImages takes away again.
     */
    public static final void initListImages(TileMap list, int count, int imageWidth, int imageHeight) {
        // Clearing first takes the earlier imageWidth back off textIndent, so calling this twice
        // does not indent the text twice.
        if (list.imagesOn)
            clearListImages(list);
        // One image choice per possible item, each starting at image slot 0.
        list.itemImages = new int[list.capacity];
        list.imagesOn = true;
        list.images = new Image[count];
        list.imageOffsets = new int[count][2];
        list.imageWidth = imageWidth;
        list.imageHeight = imageHeight;
        list.textIndent += imageWidth;
        updateListLayout(list, list.font);
    }

    /**
     * Undoes initListImages: drops the images and choices, takes imageWidth off the text indent,
     * returns spacing to the base value and lays the list out again.
     */
    public static final void clearListImages(TileMap list) {
        list.imagesOn = false;
        if (list.images != null) {
            for (int i = 0; i < list.images.length; i++)
                list.images[i] = null;
            list.images = null;
        }
        if (list.imageOffsets != null)
            list.imageOffsets = null;
        if (list.itemImages != null)
            list.itemImages = null;
        list.textIndent -= list.imageWidth;
        list.rowSpacing = list.itemSpacing;
        updateListLayout(list, list.font);
    }

    /**
     * textIndent replaces the current indent outright, including any image width initListImages
     * added.
     */
    public static final void setListBounds(TileMap list, int w, int h, int itemSpacing, int textIndent) {
        list.width = w;
        list.height = h;
        list.itemSpacing = itemSpacing;
        list.rowSpacing = itemSpacing;
        list.textIndent = textIndent;
        updateListLayout(list, list.font);
    }

    /**
     * Stores an image and its source offset in image slot index. paintList draws the image shifted
     * left and up by these offsets inside an imageWidth by imageHeight clip, so with 16-pixel
     * images an offsetX of 16 shows the second 16-pixel column of a wider picture. Calls are
     * ignored while images are off or when index is past the slots.
     */
    public static final void setListImage(TileMap list, int index, Image image, int offsetX, int offsetY) {
        if (!list.imagesOn || list.imageOffsets == null || list.images == null || index >= list.imageOffsets.length)
            return;
        list.images[index] = image;
        list.imageOffsets[index][0] = offsetX;
        list.imageOffsets[index][1] = offsetY;
    }

    /**
     * Chooses which image slot item index shows; imageIndex is not checked here, and paintList
     * skips slots past the end of images.
     */
    public static final void setListImageIndex(TileMap list, int index, int imageIndex) {
        if (!list.imagesOn || list.itemImages == null || index >= list.itemImages.length)
            return;
        list.itemImages[index] = imageIndex;
    }

    /**
     * Returns -1 when images are off or index is past the capacity.
     */
    public static final int getListImageIndex(TileMap list, int index) {
        if (list.imagesOn && list.itemImages != null && index < list.itemImages.length)
            return list.itemImages[index];
        return -1;
    }

    /**
     * text must not be null, since it is converted with toCharArray.
     */
    public static final boolean addItem(TileMap list, String text, Object data) {
        return addItem(list, text.toCharArray(), data);
    }

    /**
     * Returns false, adding nothing, when the list is full; otherwise stores the text and its data
     * at the same index in items and itemData.
     */
    public static final boolean addItem(TileMap list, char[] text, Object data) {
        // The call fails once the list holds capacity items.
        if (list.items.size() == list.capacity)
            return false;
        // Long text is cut to maxItemChars characters with ".." in the last two places, the same
        // rule updateListLayout uses.
        if (text.length > list.maxItemChars) {
            scratchChars = new char[list.maxItemChars];
            System.arraycopy(text, 0, scratchChars, 0, list.maxItemChars - 2);
            scratchChars[list.maxItemChars - 2] = '.';
            scratchChars[list.maxItemChars - 1] = '.';
            text = scratchChars;
            scratchChars = null;
        }
        list.items.addElement(text);
        list.itemData.addElement(data);
        // A new item shows image slot 0 until setListImageIndex changes it.
        if (list.imagesOn)
            list.itemImages[list.items.size() - 1] = 0;
        return true;
    }

    /**
     * Empties the list and resets selection and scroll; capacity, images and layout are kept, and
     * each image choice returns to slot 0.
     */
    public static final void clearList(TileMap list) {
        list.items.removeAllElements();
        list.itemData.removeAllElements();
        list.selected = 0;
        list.firstVisible = 0;
        if (list.imagesOn && list.itemImages != null)
            for (int i = 0; i < list.itemImages.length; i++)
                list.itemImages[i] = 0;
    }

    /**
     * Synchronized with paintList so rows do not change during a paint. An index outside the items
     * throws from Vector.removeElementAt.
     */
    public static final synchronized void removeListItem(TileMap list, int index) {
        if (list.items.size() == 0)
            return;
        // Image choices after index move down one place so each remaining item keeps its picture;
        // the last old slot keeps its value.
        if (list.imagesOn)
            for (int i = index; i < list.items.size() - 1; i++)
                list.itemImages[i] = list.itemImages[i + 1];
        list.items.removeElementAt(index);
        list.itemData.removeElementAt(index);
        // The selection moves only when it now points past the end. Removing an item above the
        // selection leaves its index as it was, so the highlight lands on the item that followed:
        // with items A to E and C selected, removing A leaves D selected.
        if (list.selected >= list.items.size())
            if (list.items.size() > 0)
                setListSelection(list, list.items.size() - 1);
            else
                setListSelection(list, 0);
    }

    /**
     * Clamps index into the items, then scrolls firstVisible by the smallest amount that puts it
     * inside the window of visibleRows rows: with 4 visible rows, firstVisible 0 and index 6,
     * firstVisible becomes 3. An empty list just resets the selection to 0.
     */
    public static final void setListSelection(TileMap list, int index) {
        if (list.items.size() == 0) {
            list.selected = 0;
            return;
        }
        if (index >= list.items.size()) {
            index = list.items.size() - 1;
        } else if (index < 0) {
            index = 0;
        }
        while (index < list.firstVisible)
            list.firstVisible--;
        while (list.firstVisible + list.visibleRows - 1 < index)
            list.firstVisible++;
        list.selected = index;
    }

    /**
     * Returns -1 for an empty list, where selected is 0 but points at nothing.
     */
    public static final int getListSelection(TileMap list) {
        if (list.items.size() > 0)
            return list.selected;
        return -1;
    }

    /**
     * Moves down one item, stopping at the last without wrapping, and scrolls one row when the new
     * item would fall below the window.
     */
    public static final void selectNext(TileMap list) {
        if (list.selected + 1 < list.items.size()) {
            int visible = list.visibleRows - 1;
            int target = list.selected + 1;
            while (list.firstVisible + visible < target)
                list.firstVisible++;
            list.selected++;
        }
    }

    /**
     * Moves up one item, stopping at the first, and scrolls so it is not above the window.
     */
    public static final void selectPrevious(TileMap list) {
        if (list.selected - 1 >= 0) {
            list.selected--;
            while (list.firstVisible > list.selected)
                list.firstVisible--;
        }
    }

    /**
     * Returns null for an empty list.
     */
    public static final Object getSelectedData(TileMap list) {
        // Checks only itemData's size, so the selection must be a valid index into itemData.
        if (list.itemData.size() > 0)
            return list.itemData.elementAt(list.selected);
        return null;
    }

    /**
     * Returns the array held in the list, as addItem shortened it, or null for an empty list.
     */
    public static final char[] getSelectedText(TileMap list) {
        if (list.items.size() > 0)
            return (char[])list.items.elementAt(list.selected);
        return null;
    }

    public static final Object getItemData(TileMap list, int index) {
        if (list != null && list.itemData != null && index >= 0 && index < list.itemData.size())
            return list.itemData.elementAt(index);
        return null;
    }

    public static final char[] getItemText(TileMap list, int index) {
        // The range is checked against itemData while the text is read from items; the two
        // vectors are always changed together.
        if (list != null && list.itemData != null && index >= 0 && index < list.itemData.size())
            return (char[])list.items.elementAt(index);
        return null;
    }

    /**
     * Stores text as given, without the shortening addItem and updateListLayout apply; an
     * out-of-range index is ignored.
     */
    public static final void setItemText(TileMap list, char[] text, int index) {
        if (list != null && list.items != null && index >= 0 && index < list.items.size())
            list.items.setElementAt(text, index);
    }

    /**
     * The input field starts with one row and an empty buffer.
     */
    public static final ThemedTextArea createInputField(int x, int y, int w, int h, int maxChars, BitmapFont font, int cursorColor) {
        ThemedTextArea field = new ThemedTextArea();
        // Type 2 routes keys to handleInputKey and adds the cursor and key help when painted.
        field.type = 2;
        field.font = font;
        field.x = x;
        field.y = y;
        field.width = w;
        field.height = h;
        field.maxChars = maxChars;
        // followEnd stays off because the view follows the cursor through adjustScrollForCursor
        // instead.
        field.followEnd = false;
        updateTextLayout(field, font);
        field.text = new char[maxChars];
        for (int i = 0; i < maxChars; i++)
            field.text[i] = ' ';
        field.cursorColor = cursorColor;
        field.rows = 1;
        setColors(field, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return field;
    }

    /**
     * Builds a label of type 4 sized to its text. The font is set before setLabelText because the
     * size is measured in font cells; with menuColors set, paintMenu paints it in the menu's
     * colors.
     */
    public static final TextArea createLabel(int x, int y, String text, BitmapFont font, boolean menuColors) {
        TextArea area = new TextArea();
        area.type = 4;
        area.font = font;
        area.useMenuColors = menuColors;
        area.x = x;
        area.y = y;
        setLabelText(area, text, false);
        setColors(area, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return area;
    }

    /**
     * Builds a label that is neither focusable nor enabled, so menu selection passes over it and
     * handleKey ignores it. With transparent set all four colors are -1, which paintBackground
     * treats as nothing to draw.
     */
    public static final TextArea createBorderlessLabel(int x, int y, String text, BitmapFont font, boolean transparent) {
        TextArea area = new TextArea();
        area.type = 4;
        area.font = font;
        area.useMenuColors = false;
        area.x = x;
        area.y = y;
        // Border and padding are zeroed before setLabelText, which adds them into the label's
        // size.
        area.padding = 0;
        area.borderWidth = 0;
        area.focusable = false;
        area.enabled = false;
        setLabelText(area, text, false);
        if (transparent)
            setColors(area, -1, -1, -1, -1);
        else
            setColors(area, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return area;
    }

    /**
     * alignRight keeps the label's right edge fixed when the new text changes its width.
     */
    public static final void updateLabel(TextArea area, String text, boolean alignRight) {
        setLabelText(area, text, alignRight);
    }

    /**
     * Builds a type 7 arrow whose UP and DOWN actions move the selection of target when target is
     * a list; it paints as an up and a down chevron.
     */
    public static final Component createScrollArrow(int x, int y, int w, int h, Component target) {
        Component arrow = new Component();
        arrow.type = 7;
        arrow.x = x;
        arrow.y = y;
        arrow.width = w;
        arrow.height = h;
        arrow.parent = target;
        setColors(arrow, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return arrow;
    }

    /**
     * Sizes the label to fit text: its width is the longest line times cellWidth plus border and
     * padding on each side, capped at screenWidth; its height is the line count times cellHeight. Null
     * text is shown as "-".
     */
    public static final void setLabelText(TextArea area, String text, boolean alignRight) {
        area.type = 4;
        int oldWidth = area.width;
        int lines = 1;
        int column = 0;
        int longest = 0;
        if (text == null)
            text = "-";
        // Each '\n' counts toward its line's length, so "ab\ncde" gives longest 3 and 2 lines;
        // with 6-pixel cells, 8-pixel rows and border and padding of 1 that is 22 by 20 pixels.
        for (int i = 0; i < text.length(); i++) {
            column++;
            if (text.charAt(i) == '\n') {
                if (column > longest)
                    longest = column;
                lines++;
                column = 0;
            }
        }
        if (column > longest)
            longest = column;
        area.width = longest * area.font.cellWidth + 2 * area.borderWidth + 2 * area.padding;
        if (area.width > screenWidth)
            area.width = screenWidth;
        area.height = lines * area.font.cellHeight + 2 * area.borderWidth + 2 * area.padding;
        updateTextLayout(area, area.font);
        // The buffer is sized exactly to the text, replacing any earlier maxChars.
        area.maxChars = text.length();
        // The old buffer is released and a collection requested before the new one is allocated.
        area.text = null;
        System.gc();
        area.text = new char[area.maxChars];
        for (int i = 0; i < area.maxChars; i++)
            area.text[i] = ' ';
        // Counters are reset so appendChars starts wrapping from the first cell, and followEnd is
        // off so the label is not scrolled.
        area.followEnd = false;
        area.textLength = 0;
        area.column = 0;
        area.topRow = 0;
        area.topChar = 0;
        area.rows = 0;
        appendText(area, text);
        // Wrapping at a capped width can yield more rows than there are lines; ten characters with
        // no spaces at four per row give three rows for one line, so the height grows by two
        // cells.
        if (area.rows > lines)
            area.height += (area.rows - lines) * area.font.cellHeight;
        // Recomputed because the height may have changed, which changes visibleRows.
        updateTextLayout(area, area.font);
        // keep the right edge in place when the width changed
        if (alignRight && area.width != oldWidth) {
            int delta = area.width - oldWidth;
            area.x -= delta;
        }
    }

    /**
     * Width that rowLength whole cells need plus border and padding on both sides: 10 cells of 6
     * pixels with padding 1 and border 1 give 64.
     */
    public static final int getTextWidth(TextArea area) {
        return area.rowLength * area.font.cellWidth + 2 * (area.padding + area.borderWidth);
    }

    /**
     * Builds a type 5 menu with count empty item slots and no border or padding; items are added
     * with setMenuItem or setMenuItemText.
     */
    public static final TextPanel createMenu(int x, int y, int w, int h, int count) {
        TextPanel menu = new TextPanel();
        menu.type = 5;
        menu.x = x;
        menu.y = y;
        menu.width = w;
        menu.height = h;
        menu.borderWidth = 0;
        menu.padding = 0;
        menu.children = new Component[count];
        for (int i = 0; i < menu.children.length; i++)
            menu.children[i] = null;
        // Default navigation: DOWN or RIGHT selects the next item, UP or LEFT the previous one.
        setNavigationActions(menu, Canvas.DOWN, Canvas.UP, Canvas.RIGHT, Canvas.LEFT);
        setColors(menu, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return menu;
    }

    /**
     * Places the title and items against the menu's content origin. Each item stores the origin it
     * was last placed against in offsetX and offsetY; the old origin is taken off and the new one
     * added, so the item's place relative to the menu survives a move. For an item 10 below the
     * origin, an inset of 2 and the menu moving from y 20 to 50, offsetY goes from 22 to 52 and y
     * from 32 to 62.
     */
    public static final void layoutMenu(TextPanel menu) {
        if (menu.children == null)
            return;
        int startX = menu.x + menu.borderWidth + menu.padding;
        int startY = menu.y + menu.borderWidth + menu.padding;
        if (menu.title != null) {
            menu.title.x -= menu.title.offsetX;
            menu.title.y -= menu.title.offsetY;
            // After the old origin is removed title.y is relative, so gap is the title's bottom
            // plus one pixel, and items start below it.
            int gap = menu.title.y + menu.title.height + 1;
            menu.title.offsetX = startX;
            menu.title.offsetY = startY;
            menu.title.x += startX;
            menu.title.y += startY;
            startY += gap;
        }
        for (int i = 0; i < menu.children.length; i++) {
            if (menu.children[i] == null)
                continue;
            menu.children[i].x -= menu.children[i].offsetX;
            menu.children[i].y -= menu.children[i].offsetY;
            menu.children[i].offsetX = startX;
            menu.children[i].offsetY = startY;
            menu.children[i].x += startX;
            menu.children[i].y += startY;
            // An item is not allowed above its origin.
            if (menu.children[i].y < menu.children[i].offsetY)
                menu.children[i].y = menu.children[i].offsetY;
        }
    }

    /**
     * Makes the menu big enough for its farthest item edge plus border and padding on both sides;
     * fitWidth or fitHeight also lets that dimension shrink to fit. An item 4 in from the origin
     * and 30 wide, with padding 2 and border 1, needs a width of 40.
     */
    public static final void fitMenuSize(TextPanel menu, boolean fitWidth, boolean fitHeight) {
        int maxWidth = 0;
        int maxHeight = 0;
        int titleHeight = 0;

        if (menu.title != null)
            titleHeight = menu.title.y - menu.title.offsetY + menu.title.height + 1;
        for (int i = 0; i < menu.children.length; i++) {
            if (menu.children[i] == null)
                continue;
            int itemWidth = menu.children[i].x - menu.children[i].offsetX + menu.children[i].width;
            int itemHeight = menu.children[i].y - menu.children[i].offsetY + titleHeight + menu.children[i].height;
            if (itemWidth > maxWidth)
                maxWidth = itemWidth;
            if (itemHeight > maxHeight)
                maxHeight = itemHeight;
        }
        int needWidth = maxWidth + 2 * (menu.padding + menu.borderWidth);
        int needHeight = maxHeight + 2 * (menu.padding + menu.borderWidth);
        if (needWidth > menu.width || fitWidth)
            menu.width = needWidth;
        if (needHeight > menu.height || fitHeight)
            menu.height = needHeight;
    }

    /**
     * Unfocuses the old item and focuses the item at index. When that slot is empty or not
     * focusable, the search goes on in the direction of travel, wrapping, to the first focusable
     * item; if none is found selectedIndex stays at index with nothing focused. -1 clears the
     * selection, and any other out-of-range index selects 0.
     */
    public static final void setMenuSelection(TextPanel menu, int index) {
        if (menu.children == null)
            return;
        int previous = menu.selectedIndex;
        if (menu.selectedIndex >= 0 && menu.selectedIndex < menu.children.length && menu.children[menu.selectedIndex] != null)
            menu.children[menu.selectedIndex].focused = false;
        if (index >= 0 && index < menu.children.length) {
            menu.selectedIndex = index;
            if (menu.children[menu.selectedIndex] != null && menu.children[menu.selectedIndex].focusable) {
                menu.children[menu.selectedIndex].focused = true;
            } else if (index >= previous && (index != menu.children.length - 1 || previous != 0) || previous == menu.children.length - 1 && index == 0) {
                for (int step = 1; step < menu.children.length; step++) {
                    hoverWidget = menu.children[(menu.selectedIndex + step) % menu.children.length];
                    if (hoverWidget != null && hoverWidget.focusable) {
                        hoverWidget.focused = true;
                        menu.selectedIndex = (menu.selectedIndex + step) % menu.children.length;
                        break;
                    }
                }
            } else {
                int probe = index;
                for (int step = 1; step < menu.children.length; step++) {
                    if (--probe < 0)
                        probe = menu.children.length - 1;
                    hoverWidget = menu.children[probe];
                    if (hoverWidget != null && hoverWidget.focusable) {
                        hoverWidget.focused = true;
                        menu.selectedIndex = probe;
                        break;
                    }
                }
            }
        } else if (index == -1) {
            menu.selectedIndex = -1;
        } else {
            setMenuSelection(menu, 0);
        }
    }

    public static final int getMenuSelection(TextPanel menu) {
        return menu.selectedIndex;
    }

    /**
     * Puts item in slot index and records index on the item, which handleMenuKey uses to check
     * neighbours. The item's coordinates are taken as relative to the content area under the title
     * and rebased onto it the way layoutMenu does. A null item empties the slot.
     */
    public static final void setMenuItem(TextPanel menu, Component item, int index) {
        if (menu.children == null)
            return;
        int gap = 0;
        if (index < menu.children.length && index >= 0) {
            menu.children[index] = item;
            if (item != null) {
                menu.children[index].index = index;
                if (menu.title != null)
                    gap = menu.title.y - menu.title.offsetY + menu.title.height + 1;
                int inset = menu.borderWidth + menu.padding;
                item.x -= item.offsetX;
                item.y -= item.offsetY;
                item.offsetX = menu.x + inset;
                item.offsetY = menu.y + inset + gap;
                item.x += item.offsetX;
                item.y += item.offsetY;
            }
        }
        // When the slot is the selected one, selection runs again so the new item takes the focus,
        // or the search moves past it.
        if (index >= 0 && index == getMenuSelection(menu))
            setMenuSelection(menu, index);
    }

    /**
     * Creates or reuses the title text box, centred horizontally with its top at y relative to the
     * menu's content area, and then lays the menu out so the items sit below it.
     */
    public static final void setMenuTitle(TextPanel menu, String title, BitmapFont font, int y) {
        int titleWidth = font.cellWidth * title.length();
        int titleHeight = font.cellHeight + 2;
        // Titles wider than the menu are cut to the characters that fit inside border and padding,
        // with ".." in the last two places.
        if (titleWidth > menu.width) {
            int maxChars = (menu.width - 2 * menu.padding - 2 * menu.borderWidth) / font.cellWidth;
            title = new StringBuffer().append(title.substring(0, maxChars - 2)).append("..").toString();
        }
        int titleX = (menu.width - 2 * (menu.borderWidth + menu.padding)) / 2 - titleWidth / 2;
        int titleY = y;
        if (menu.title == null) {
            // The title holds exactly the title's characters and has all four colors -1, so only
            // its text is painted.
            menu.title = createTextBox(titleX, titleY, titleWidth, titleHeight, title, title.length(), font, true);
            setColors(menu.title, -1, -1, -1, -1);
        } else {
            // An existing title gets a new buffer sized to the new text, and its size and position
            // are set again.
            clearText(menu.title);
            menu.title.maxChars = title.length();
            menu.title.text = null;
            System.gc();
            menu.title.text = new char[title.length()];
            menu.title.width = titleWidth;
            menu.title.height = titleHeight;
            setPosition(menu.title, titleX, titleY);
        }
        // Border and padding are zeroed; for this type 1 box setPadding also rewraps the current
        // text to the new layout.
        setPadding(menu.title, 0, 0);
        setText(menu.title, title);
        // Zero offsets make layoutMenu treat titleX and titleY as relative and add the menu's
        // origin to them.
        menu.title.offsetX = 0;
        menu.title.offsetY = 0;
        layoutMenu(menu);
    }

    /**
     * The press goes to the menu first; the result is the first item whose activation flag was
     * set, found by consumeActivation, or -1.
     */
    public static final int pressMenuItem(TextPanel menu, int action, int key) {
        if (handleMenuKey(menu, action, key))
            for (int i = 0; i < menu.children.length; i++) {
                if (menu.children[i] instanceof TextArea && consumeActivation((TextArea)menu.children[i]))
                    return i;
            }
        return -1;
    }

    /**
     * Builds a menu that starts with only its border and padding as its size and grows as
     * setMenuItemText adds rows. Its offsetY is used as extra spacing per row: each row is
     * font.cellHeight + offsetY high.
     */
    public static final TextPanel createNestedPanel(int x, int y, int border, int padding, int itemSpacing, int count, BitmapFont font) {
        TextPanel menu = createMenu(x, y, font.cellWidth, 2 * (padding + border), count);
        // The size is set before setPadding because the limits there depend on width: with border
        // 1 and padding 2 the width is 6, so border may be up to 3 and padding up to 4.
        menu.width = 2 * (border + padding);
        menu.height = 2 * (border + padding);
        setPadding(menu, border, padding);
        menu.font = font;
        menu.offsetY = itemSpacing;
        return menu;
    }

    /**
     * Puts a label into slot index, or shows an item again if it was hidden. The row's y position
     * counts only the visible items before it. The menu grows by one row when an item is added or
     * shown again, and grows in width when the label is wider. keepWidth and keepHeight move the
     * menu so its right edge or bottom edge stays where it was.
     */
    public static final void setMenuItemText(TextPanel menu, String text, int index, boolean keepWidth, boolean keepHeight) {
        if (menu == null || menu.children == null || menu.font == null || index >= menu.children.length || index < 0)
            return;
        int shift = 0;
        int extra = 0;
        // With 8-pixel cells and spacing 4 each row is 12 high.
        int itemHeight = menu.font.cellHeight + menu.offsetY;
        int heightAdjust = 0;
        for (int i = 0; i < index; i++) {
            if (menu.children[i] != null && menu.children[i].visible)
                heightAdjust++;
        }
        // Only visible items before index take up rows; two of them give top 24 with a 12-pixel
        // row.
        int top = heightAdjust * itemHeight;
        TextArea area = null;
        if (menu.children[index] == null) {
            // A new label starts at (0, top) relative to the menu, and setMenuItem rebases it onto
            // the menu's origin.
            area = createLabel(0, top, text, menu.font, false);
            // Half the row spacing as padding on every side makes the label as tall as a row when
            // the spacing is even: 8 + 2*2 = 12.
            setPadding(area, 0, menu.offsetY / 2);
            setMenuItem(menu, area, index);
            shift = 1;
        } else {
            area = (TextArea)menu.children[index];
            if (text != null)
                setLabelText(area, text, false);
            else
                area.width = getTextWidth(area);
            // y is recomputed from the menu's origin plus this row's top.
            area.y = menu.y + top + menu.borderWidth + menu.padding;
            if (!area.visible) {
                area.visible = true;
                area.focusable = true;
                area.enabled = true;
                shift = 1;
            }
        }
        if (shift != 0) {
            // Items after index move down one row and the menu grows by one row.
            int delta = itemHeight;
            menu.height += delta;
            for (int i = index + 1; i < menu.children.length; i++) {
                if (menu.children[i] != null)
                    menu.children[i].y += delta;
            }
            // keepHeight moves the menu up by the same row so its bottom edge stays, and
            // layoutMenu later rebases every item onto the new origin.
            if (keepHeight) {
                menu.y -= delta;
                extra = 1;
            }
        }
        int inner;
        // Every visible item gets the widest label's width, so highlight bars line up. A narrower
        // new label is widened to the inner width.
        if ((inner = menu.width - 2 * (menu.padding + menu.borderWidth)) < area.width) {
            menu.width = area.width + 2 * (menu.padding + menu.borderWidth);
            for (int i = 0; i < menu.children.length; i++) {
                if (menu.children[i] != null && menu.children[i].visible)
                    menu.children[i].width = area.width;
            }
            if (keepWidth) {
                // keepWidth moves the menu left by the growth so its right edge stays.
                menu.x -= area.width - inner;
                extra = 1;
            }
        } else if (inner > area.width) {
            area.width = inner;
        }
        // Relayout is needed only when the menu's origin moved.
        if (extra != 0)
            layoutMenu(menu);
    }

    /**
     * Hides a visible item and shrinks the menu by one row, and in width if the widest remaining
     * label is narrower. The slot stays filled, and setMenuItemText can show it again.
     */
    public static final void removeMenuItem(TextPanel menu, int index, boolean keepWidth, boolean keepHeight) {
        if (menu == null || menu.children == null || menu.font == null || index >= menu.children.length || index < 0)
            return;
        int changed = 0;
        if (menu.children[index] != null && menu.children[index].visible) {
            // Starting at 1 means that when no other item is visible the menu can shrink to 1
            // pixel plus border and padding on both sides.
            int maxWidth = 1;
            for (int i = 0; i < menu.children.length; i++) {
                if (menu.children[i] == null || !menu.children[i].visible || i == index)
                    continue;
                // Treats every item as a TextArea, as setMenuItemText creates them.
                int width = getTextWidth((TextArea)menu.children[i]);
                if (maxWidth < width)
                    maxWidth = width;
            }
            int newWidth;
            if ((newWidth = maxWidth + 2 * (menu.padding + menu.borderWidth)) < menu.width) {
                if (keepWidth) {
                    menu.x += menu.width - newWidth;
                    changed = 1;
                }
                menu.width = newWidth;
                for (int i = 0; i < menu.children.length; i++) {
                    // The test uses menu.visible rather than the item's own flag.
                    if (menu.children[i] != null && menu.visible && i != index)
                        menu.children[i].width = maxWidth;
                }
            }
            // Same row height setMenuItemText uses.
            int itemHeight = menu.font.cellHeight + menu.offsetY;
            menu.height -= itemHeight;
            // Later items move up one row, but not above their origin.
            for (int i = index + 1; i < menu.children.length; i++) {
                if (menu.children[i] == null)
                    continue;
                menu.children[i].y -= itemHeight;
                if (menu.children[i].offsetY > menu.children[i].y)
                    menu.children[i].y = menu.children[i].offsetY;
            }
            if (keepHeight) {
                menu.y += itemHeight;
                changed = 1;
            }
            // The hidden item is passed over by setMenuSelection's search, ignored by handleKey
            // and not painted.
            menu.children[index].focusable = false;
            menu.children[index].enabled = false;
            menu.children[index].visible = false;
            if (changed != 0)
                layoutMenu(menu);
        }
    }

    /**
     * Hides every visible item in turn, each one shrinking the menu by a row; the slots stay
     * filled.
     */
    public static final void clearMenuItems(TextPanel menu, boolean keepWidth, boolean keepHeight) {
        if (menu == null || menu.children == null)
            return;
        for (int i = 0; i < menu.children.length; i++)
            removeMenuItem(menu, i, keepWidth, keepHeight);
    }

    /**
     * Menus are laid out again so their title and items follow.
     */
    public static final void setPosition(Component component, int x, int y) {
        component.x = x;
        component.y = y;
        if (component.type == 5)
            layoutMenu((TextPanel)component);
    }

    /**
     * Clamps border to 0 through width/2 and padding to 0 through width minus both borders, then
     * refits the component for its type. With width 10, a border of 7 becomes 5 and a padding of 3
     * becomes 0.
     */
    public static final void setPadding(Component component, int border, int padding) {
        if (border < 0) {
            component.borderWidth = 0;
        } else if (border <= component.width / 2 && border <= component.width / 2) {
            component.borderWidth = border;
        } else if (component.width > component.width) {
            component.borderWidth = component.width / 2;
        } else {
            component.borderWidth = component.width / 2;
        }
        if (padding < 0) {
            component.padding = 0;
        } else if (padding <= component.width - 2 * component.borderWidth && padding <= component.width - 2 * component.borderWidth) {
            component.padding = padding;
        } else if (component.width > component.width) {
            component.padding = component.width - 2 * component.borderWidth;
        } else {
            component.padding = component.width - 2 * component.borderWidth;
        }
        if (component.type != 1 && component.type != 2) {
            if (component.type == 4) {
                // Labels are resized around their current rowLength with a height of one row, then
                // their layout is recomputed.
                component.width = ((TextArea)component).rowLength * ((TextArea)component).font.cellWidth + 2 * component.borderWidth + 2 * component.padding;
                component.height = ((TextArea)component).font.cellHeight + 2 * component.borderWidth + 2 * component.padding;
                updateTextLayout((TextArea)component, ((TextArea)component).font);
                return;
            }
            if (component.type == 5) {
                layoutMenu((TextPanel)component);
                return;
            }
            if (component.type == 6) {
                updateListLayout((TileMap)component, ((TileMap)component).font);
                setListSelection((TileMap)component, ((TileMap)component).selected);
            }
        } else {
            // Text boxes and input fields keep their first visible character, recompute layout,
            // rewrap a copy of the text at the new rowLength and scroll back near that character.
            // For an input field the clear also resets the cursor to the start.
            int firstChar = ((TextArea)component).topChar;
            updateTextLayout((TextArea)component, ((TextArea)component).font);
            char[] content;
            // An empty box has nothing to rewrap.
            if ((content = getTextContent((TextArea)component)) != null) {
                replaceChars((TextArea)component, content);
                scrollToRow((TextArea)component, firstChar);
            }
        }
    }

    /**
     * -1 in any slot means paintBackground draws nothing for it.
     */
    public static final void setColors(Component component, int border, int focusBorder, int fill, int focusFill) {
        component.borderColor = border;
        component.focusBorderColor = focusBorder;
        component.fillColor = fill;
        component.focusFillColor = focusFill;
    }

    /**
     * x 0, w 128 and a width of 40 give x 44. Menus are laid out again so their items follow.
     */
    public static final void centerHorizontally(Component component, int x, int w) {
        component.x = x + w / 2 - component.width / 2;
        if (component.type == 5)
            layoutMenu((TextPanel)component);
    }

    public static final void center(Component component, int x, int y, int w, int h) {
        component.x = x + w / 2 - component.width / 2;
        component.y = y + h / 2 - component.height / 2;
        if (component.type == 5)
            layoutMenu((TextPanel)component);
    }

    /**
     * Writes the single slot, so calls must not nest; paintMenu pairs it with restoreColors around
     * each item painted in menu colors.
     */
    public static final void saveColors(Component component) {
        savedBorderColor = component.borderColor;
        savedFillColor = component.focusBorderColor;
        savedTextColor = component.fillColor;
        savedFocusFillColor = component.focusFillColor;
    }

    public static final void restoreColors(Component component) {
        component.borderColor = savedBorderColor;
        component.focusBorderColor = savedFillColor;
        component.fillColor = savedTextColor;
        component.focusFillColor = savedFocusFillColor;
    }

    // multi-tap characters for keys 0-9; row 10 belongs to '#'
    public static final void initKeyTable() {
        // Row lengths: 15 for key 0, 2 for key 1, 5 for key 2, 4 for keys 3 to 5, 5 for keys 6 to
        // 9 and 4 for '#'.
        keyTable = new char[11][];
        keyTable[0] = new char[15];
        keyTable[1] = new char[2];
        keyTable[2] = new char[5];
        // length grows after row 5 is made, so rows 3, 4 and 5 get 4 cells and rows 6 to 9 get 5.
        int length = 4;
        for (int i = 3; i < 10; i++) {
            keyTable[i] = new char[length];
            if (i == 5)
                length++;
        }
        keyTable[10] = new char[4];
        keyTable[1][0] = ' ';
        keyTable[1][1] = '1';
        keyTable[2][0] = 'a';
        keyTable[2][1] = 'b';
        keyTable[2][2] = 'c';
        keyTable[2][3] = '2';
        keyTable[2][4] = '\u00e4';
        keyTable[3][0] = 'd';
        keyTable[3][1] = 'e';
        keyTable[3][2] = 'f';
        keyTable[3][3] = '3';
        keyTable[4][0] = 'g';
        keyTable[4][1] = 'h';
        keyTable[4][2] = 'i';
        keyTable[4][3] = '4';
        keyTable[5][0] = 'j';
        keyTable[5][1] = 'k';
        keyTable[5][2] = 'l';
        keyTable[5][3] = '5';
        keyTable[6][0] = 'm';
        keyTable[6][1] = 'n';
        keyTable[6][2] = 'o';
        keyTable[6][3] = '6';
        keyTable[6][4] = '\u00f6';
        keyTable[7][0] = 'p';
        keyTable[7][1] = 'q';
        keyTable[7][2] = 'r';
        keyTable[7][3] = 's';
        keyTable[7][4] = '7';
        keyTable[8][0] = 't';
        keyTable[8][1] = 'u';
        keyTable[8][2] = 'v';
        keyTable[8][3] = '8';
        keyTable[8][4] = '\u00fc';
        keyTable[9][0] = 'w';
        keyTable[9][1] = 'x';
        keyTable[9][2] = 'y';
        keyTable[9][3] = 'z';
        keyTable[9][4] = '9';
        keyTable[0][0] = ' ';
        keyTable[0][1] = '0';
        keyTable[0][2] = '.';
        keyTable[0][3] = ',';
        keyTable[0][4] = ':';
        keyTable[0][5] = ';';
        keyTable[0][6] = '?';
        keyTable[0][7] = '!';
        keyTable[0][8] = '(';
        keyTable[0][9] = ')';
        keyTable[0][10] = '+';
        keyTable[0][11] = '_';
        keyTable[0][12] = '*';
        keyTable[0][13] = '/';
        keyTable[0][14] = '\\';
        keyTable[10][0] = '[';
        keyTable[10][1] = ']';
        keyTable[10][2] = '\'';
        keyTable[10][3] = '@';
    }

    /**
     * Sends a key to the handler for the component's type. Components that are not enabled always
     * return false.
     */
    public static final boolean handleKey(Component component, int action, int key) {
        if (!component.enabled)
            return false;
        switch (component.type) {
            case 0:
                return false;
            case 1:
                return handleTextKey((TextArea)component, action, key);
            case 2:
                return handleInputKey((ThemedTextArea)component, action, key);
            case 4:
                return handleLabelKey((TextArea)component, action, key);
            case 5:
                return handleMenuKey((TextPanel)component, action, key);
            case 6:
                return handleListKey((TileMap)component, action, key);
            case 7:
                return handleScrollArrowKey(component, action, key);
            default:
                return false;
        }
    }

    /**
     * The selected item gets the first chance. Its four neighbour actions move focus only when the
     * neighbour is really in the menu at its index slot. Non-focusable enabled items come next.
     * Otherwise up and down move to the previous item and left and right to the next, wrapping at
     * both ends.
     */
    public static final boolean handleMenuKey(TextPanel menu, int action, int key) {
        int current;
        // With no selection the menu handles nothing.
        if ((current = getMenuSelection(menu)) == -1 || menu.children == null)
            return false;
        boolean handled = false;
        hoverWidget = menu.children[current];
        if (hoverWidget != null) {
            if (action == hoverWidget.nextAction) {
                if (hoverWidget.nextNeighbour != null && hoverWidget.nextNeighbour.focusable && hoverWidget.nextNeighbour.index < menu.children.length) {
                    hitIndex = hoverWidget.nextNeighbour.index;
                    // The equality check makes sure the neighbour still occupies its recorded
                    // slot, so a neighbour that was replaced in the menu moves nothing.
                    if (menu.children[hitIndex] != null && menu.children[hitIndex].equals(hoverWidget.nextNeighbour)) {
                        setMenuSelection(menu, hitIndex);
                        handled = true;
                    }
                }
            } else if (action == hoverWidget.nextAction2) {
                if (hoverWidget.nextNeighbour2 != null && hoverWidget.nextNeighbour2.focusable && hoverWidget.nextNeighbour2.index < menu.children.length) {
                    hitIndex = hoverWidget.nextNeighbour2.index;
                    if (menu.children[hitIndex] != null && menu.children[hitIndex].equals(hoverWidget.nextNeighbour2)) {
                        setMenuSelection(menu, hitIndex);
                        handled = true;
                    }
                }
            } else if (action == hoverWidget.previousAction) {
                if (hoverWidget.previousNeighbour != null && hoverWidget.previousNeighbour.focusable && hoverWidget.previousNeighbour.index < menu.children.length) {
                    hitIndex = hoverWidget.previousNeighbour.index;
                    if (menu.children[hitIndex] != null && menu.children[hitIndex].equals(hoverWidget.previousNeighbour)) {
                        setMenuSelection(menu, hitIndex);
                        handled = true;
                    }
                }
            } else if (action == hoverWidget.previousAction2) {
                if (hoverWidget.previousNeighbour2 != null && hoverWidget.previousNeighbour2.focusable && hoverWidget.previousNeighbour2.index < menu.children.length) {
                    hitIndex = hoverWidget.previousNeighbour2.index;
                    if (menu.children[hitIndex] != null && menu.children[hitIndex].equals(hoverWidget.previousNeighbour2)) {
                        setMenuSelection(menu, hitIndex);
                        handled = true;
                    }
                }
            }
            // No neighbour move happened, so the selected item handles the key itself.
            if (!handled)
                handled = handleKey(hoverWidget, action, key);
        }
        // Each enabled, non-focusable item gets the key; the key counts as handled if any of them
        // handled it.
        if (!handled)
            for (hitIndex = 0; hitIndex < menu.children.length; hitIndex++) {
                if (menu.children[hitIndex] != null && !menu.children[hitIndex].focusable && menu.children[hitIndex].enabled)
                    handled = handleKey(menu.children[hitIndex], action, key) || handled;
            }
        // Nothing took the key, so the menu's own actions move the selection with wrapping: with 4
        // slots, a previous action from 0 goes to 3, and setMenuSelection searches backward if
        // slot 3 is not focusable.
        if (!handled)
            if (action == menu.previousAction || action == menu.previousAction2) {
                if (current - 1 < 0) {
                    setMenuSelection(menu, menu.children.length - 1);
                } else {
                    setMenuSelection(menu, getMenuSelection(menu) - 1);
                }
            } else if (action == menu.nextAction || action == menu.nextAction2) {
                if (current + 1 >= menu.children.length) {
                    setMenuSelection(menu, 0);
                } else {
                    setMenuSelection(menu, getMenuSelection(menu) + 1);
                }
            } else {
                handled = false;
            }
        hoverWidget = null;
        return handled;
    }

    /**
     * Handles only keys 5 and 2; action is not used.
     */
    public static final boolean handleTextKey(TextArea area, int action, int key) {
        boolean handled = true;
        switch (key) {
            // Keys 5 and 2 scroll by one row.
            case Canvas.KEY_NUM5:
                scrollForward(area, 1);
                break;

            case Canvas.KEY_NUM2:
                scrollBack(area, 1);
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Types into an input field. In digits-only mode digit keys insert directly; otherwise digit
     * and '#' keys cycle through their keyTable row while pressed within 750 ms, '*' and -8
     * delete, and LEFT and RIGHT move the cursor. Returns false for keys it does not use.
     */
    public static final boolean handleInputKey(ThemedTextArea field, int action, int key) {
        boolean handled = true;
        // When digitsOnly is set, only digits are typed: each press puts its digit straight in and
        // moves the cursor, with no multi-tap.
        if (field.digitsOnly) {
            if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                // Text after the edit position moves right by one to make space.
                if (field.textLength < field.maxChars) {
                    // The new cell opens at the cursor, with the text after it moved one to the
                    // right.
                    field.textLength++;
                    int start = field.editPosition;
                    for (int i = field.textLength - 1; start < i; i--)
                        field.text[i] = field.text[i - 1];

                    field.text[field.editPosition] = ' ';
                }
                // When the buffer is full nothing shifts and the digit overwrites the character at
                // the cursor. Digit key codes equal their characters' codes, so the key is stored
                // as it is.
                field.text[field.editPosition] = (char)key;
                if (field.textLength == field.editPosition)
                    field.textLength++;
                advanceCursor(field);
            } else if (key == Canvas.KEY_STAR || key == -8) {
                // A lone character at the start is blanked and the length goes to 0.
                if (field.editPosition == 0 && field.textLength == 1) {
                    field.text[field.editPosition] = ' ';
                    if (field.editPosition == field.textLength - 1 && field.textLength > 0)
                        field.textLength--;
                } else if (field.editPosition != 0) {
                    // Otherwise the character before the cursor is removed and the rest shift
                    // left: "1234" with the cursor at 2 becomes "134" with the cursor at 1. At
                    // position 0 with more text nothing is deleted.
                    int from = field.editPosition - 1;
                    int last = field.textLength - 1;
                    while (from < last) {
                        field.text[from] = field.text[from + 1];
                        from++;
                    }
                    field.text[last] = ' ';
                    field.textLength--;
                    field.editPosition--;
                    // The old position is passed so adjustScrollForCursor sees a move backward.
                    adjustScrollForCursor(field, field.editPosition + 1);
                }
            } else {
                switch (action) {
                    case Canvas.LEFT:
                        if (field.editPosition - 1 >= 0) {
                            field.editPosition--;
                            adjustScrollForCursor(field, field.editPosition + 1);
                        }
                        break;

                    case Canvas.RIGHT:
                        if (field.editPosition + 1 <= field.textLength)
                            advanceCursor(field);
                        break;

                    default:
                        handled = false;
                        break;
                }
            }
            return handled;
        }
        if (keyTable == null)
            return false;
        // Within 750 ms the same key again picks the next character of its row, while a different
        // digit or '#' first commits a pending character by moving the cursor on. Three quick
        // presses of 2 give tapCount 2 and the character 'c'.
        if (System.currentTimeMillis() - ThemedTextArea.lastKeyTime < 750L) {
            if (field.lastKey == key) {
                field.tapCount++;
            } else {
                field.tapCount = 0;
                if (field.charPending && (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_POUND))
                    advanceCursor(field);
            }
        } else {
            // After a pause the next press starts from the row's first character; paintCursor
            // commits a pending character once 750 ms have passed.
            field.tapCount = 0;
            field.tapping = false;
        }
        // lastKey is recorded for every key, so any other key between two presses of the same
        // digit starts a new character.
        field.lastKey = key;
        // Only digits and '#' type; '*' and -8 delete.
        if (key != Canvas.KEY_STAR && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_POUND) {
            // lastKeyTime and blinkTime are static on ThemedTextArea, shared by every field;
            // setting blinkTime and cursorOn keeps the cursor shown right after a press.
            ThemedTextArea.lastKeyTime = System.currentTimeMillis();
            field.tapping = true;
            field.cursorOn = true;
            ThemedTextArea.blinkTime = ThemedTextArea.lastKeyTime;
            // Only the first tap opens a cell, and only while there is room; later taps overwrite
            // the character in it.
            if (field.tapCount == 0 && field.textLength < field.maxChars) {
                field.textLength++;
                int start = field.editPosition;
                for (int i = field.textLength - 1; start < i; i--)
                    field.text[i] = field.text[i - 1];

                field.text[field.editPosition] = ' ';
            }
            if (key != Canvas.KEY_POUND) {
                // The modulo wraps tapCount around the row, so a row of 4 returns to its first
                // character on the fifth press.
                key -= Canvas.KEY_NUM0;
                field.text[field.editPosition] = keyTable[key][field.tapCount % keyTable[key].length];
            } else {
                field.text[field.editPosition] = keyTable[10][field.tapCount % keyTable[10].length];
            }
            if (field.textLength == field.editPosition)
                field.textLength++;
            // charPending marks the cell under the cursor as a character still being chosen.
            field.charPending = true;
        } else if (key == Canvas.KEY_STAR || key == -8) {
            // A pending character is blanked in place rather than removed; the length drops only
            // when it is the last character.
            if (field.charPending || field.editPosition == 0 && field.textLength == 1) {
                field.text[field.editPosition] = ' ';
                if (field.editPosition == field.textLength - 1 && field.textLength > 0)
                    field.textLength--;
            } else if (field.editPosition != 0) {
                int from = field.editPosition - 1;
                int last = field.textLength - 1;
                while (from < last) {
                    field.text[from] = field.text[from + 1];
                    from++;
                }
                field.text[last] = ' ';
                field.textLength--;
                field.editPosition--;
                adjustScrollForCursor(field, field.editPosition + 1);
            }
            field.charPending = false;
        } else {
            // RIGHT moves at most to one past the last character.
            switch (action) {
                case Canvas.LEFT:
                    if (field.editPosition - 1 >= 0) {
                        field.editPosition--;
                        adjustScrollForCursor(field, field.editPosition + 1);
                    }
                    break;

                case Canvas.RIGHT:
                    if (field.editPosition + 1 <= field.textLength)
                        advanceCursor(field);
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    /**
     * FIRE sets the activation flag that consumeActivation reads and clears.
     */
    public static final boolean handleLabelKey(TextArea area, int action, int key) {
        boolean handled = true;
        switch (action) {
            case Canvas.FIRE:
                area.activated = true;
                break;

            default:
                handled = false;
                break;
        }
        // The key code in selectKeyCode also counts as activation.
        if (key == Component.selectKeyCode) {
            area.activated = true;
            handled = true;
        }
        return handled;
    }

    /**
     * UP and DOWN count as handled even when the parent is not a list.
     */
    public static final boolean handleScrollArrowKey(Component component, int action, int key) {
        boolean handled = true;
        switch (action) {
            case Canvas.DOWN:
                if (component.parent.type == 6)
                    selectNext((TileMap)component.parent);
                break;

            case Canvas.UP:
                if (component.parent.type == 6)
                    selectPrevious((TileMap)component.parent);
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * DOWN and UP move the selection without wrapping.
     */
    public static final boolean handleListKey(TileMap list, int action, int key) {
        boolean handled = true;
        switch (action) {
            case Canvas.DOWN:
                selectNext(list);
                break;

            case Canvas.UP:
                selectPrevious(list);
                break;

            default:
                handled = false;
                break;
        }
        // The select key is reported as handled without changing anything, so handleMenuKey stops
        // there and does not move the focus.
        if (key == Component.selectKeyCode)
            handled = true;
        return handled;
    }

    /**
     * Replaces the content; text must not be null.
     */
    public static final void setText(TextArea area, String text) {
        clearText(area);
        appendChars(area, text.toCharArray());
    }

    /**
     * setPadding uses it to rewrap after a layout change; text has to be a copy, since clearText
     * blanks the buffer before the append.
     */
    public static final void replaceChars(TextArea area, char[] text) {
        clearText(area);
        appendChars(area, text);
    }

    /**
     * Null or empty text changes nothing.
     */
    public static final void appendText(TextArea area, String text) {
        if (text != null && text.length() > 0)
            appendChars(area, text.toCharArray());
    }

    /**
     * Writes text at textLength, counting rows and the current column.
     * Unless splitWords is set, a word that would cross the line width is moved down by turning the
     * last space into '\n'. When the buffer is full, older text is dropped from the front, cut at
     * a word when splitWords is off, and the scroll position is reset to the top.
     */
    public static final void appendChars(TextArea area, char[] text) {
        int wrapped = 0;
        if (text == null || text.length <= 0)
            return;
        int lastSpaceIndex = -1;
        int take;
        // Text longer than the buffer keeps only its first maxChars characters, and all old text
        // is dropped.
        if (text.length > area.maxChars) {
            take = area.maxChars;
        } else {
            take = text.length;
        }
        if (take > 0) {
            int shift;
            // not enough room: drop text from the front, cutting at a word boundary
            if ((shift = area.maxChars - area.textLength - take) < 0) {
                // from is how many old characters must go. Without splitWords the cut moves
                // forward to a space or newline, or just after one, so no word is split: maxChars
                // 20, textLength 18 and 5 new characters give from 3 before that adjustment.
                int from = shift * -1;
                if (!area.splitWords)
                    while (from < area.text.length && area.text[from] != ' ' && area.text[from] != '\n' && area.text[from - 1] != ' ' && area.text[from - 1] != '\n')
                        from++;
                wrapped = 1;
                int column = 0;
                area.rows = 1;
                // Kept text moves to the front, and rows and column are counted again with the
                // same wrapping rules used for new text below.
                for (int j = 0; j < area.maxChars - take && j + from < area.text.length; j++) {
                    area.text[j] = area.text[j + from];
                    column++;
                    if (!area.splitWords) {
                        if (area.text[j] == ' ')
                            lastSpaceIndex = column;
                        if (column == area.rowLength && j + 1 < area.text.length && area.text[j] != ' ' && area.text[j] != '\n' && area.text[j + 1] != ' ' && area.text[j + 1] != '\n' && lastSpaceIndex > 0) {
                            column = area.rowLength - lastSpaceIndex;
                            area.text[j - column] = '\n';
                            area.rows++;
                            lastSpaceIndex = -1;
                        }
                    }
                    if (area.text[j] == '\n' || column == area.rowLength + 1) {
                        area.rows++;
                        lastSpaceIndex = -1;
                        if (area.text[j] == '\n' && column == area.rowLength + 1) {
                            column = 0;
                            area.rows++;
                        } else if (area.text[j] != '\n' && column == area.rowLength + 1) {
                            column = 1;
                        } else if (area.text[j] == '\n' && column != area.rowLength + 1) {
                            column = 0;
                        }
                    }
                }
                // textLength shrinks by the number of characters dropped.
                area.textLength -= from;
                // A column of 0 means the kept text ended on a row break; the column is then taken
                // from that row's length and the extra row counted for it is taken back.
                if (column == 0) {
                    column = lineLengthAt(area, area.textLength - 1);
                    area.rows--;
                }
                area.column = column;
            }
            // markerPos is the 1-based column of the character just written.
            int markerPos = area.column;
            if (area.rows <= 0)
                area.rows = 1;
            for (int j = 0; j < take && j < text.length && area.textLength + j < area.maxChars; j++) {
                markerPos++;
                area.text[area.textLength + j] = text[j];
                if (!area.splitWords) {
                    if (text[j] == ' ')
                        lastSpaceIndex = markerPos;
                    // With rowLength 5 and "ab cde": the space is at column 3; on 'd' at column 5
                    // with 'e' next, markerPos becomes 5-3 = 2, the space turns into '\n', and
                    // "cde" ends on the second row at column 3.
                    if (markerPos == area.rowLength && area.textLength + j + 1 < area.text.length && text[j] != ' ' && text[j] != '\n' && j + 1 < text.length && text[j + 1] != ' ' && text[j + 1] != '\n' && lastSpaceIndex > 0) {
                        markerPos = area.rowLength - lastSpaceIndex;
                        area.text[area.textLength + j - markerPos] = '\n';
                        area.rows++;
                        lastSpaceIndex = -1;
                    }
                }
                // A row ends after rowLength characters, or after the character that follows a
                // '\n'.
                if (markerPos == area.rowLength + 1 || (area.textLength + j - 1 >= 0 && area.text[area.textLength + j - 1] == '\n')) {
                    area.rows++;
                    markerPos = 1;
                    lastSpaceIndex = -1;
                }
            }
            area.column = markerPos;
            area.textLength += take;
        }
        // Dropping text makes the old scroll position meaningless, so the view returns to the top;
        // followEnd may then scroll down again.
        if (wrapped != 0) {
            area.topChar = 0;
            area.topRow = 0;
        }
        if (area.followEnd)
            ensureCursorVisible(area);
    }

    /**
     * Scrolls just enough that the last row is the bottom visible one: 10 rows, topRow 2 and 5
     * visible rows scroll by 3.
     */
    private static void ensureCursorVisible(TextArea area) {
        int extra;
        if ((extra = area.rows - area.topRow - area.visibleRows) > 0)
            scrollForward(area, extra);
    }

    /**
     * row is compared with topChar, so it works as a character index: the view scrolls from the
     * top one row at a time until topChar reaches it, then one row back if it went past.
     */
    private static void scrollToRow(TextArea area, int row) {
        area.topRow = 0;
        area.topChar = 0;
        while (area.topChar < row && area.topRow < area.rows - 1)
            scrollForward(area, 1);
        if (area.topChar > row && area.topRow > 0)
            scrollBack(area, 1);
    }

    /**
     * Moves the first visible row down by up to rows rows, never past the last row. A row ends at
     * '\n' or after rowLength characters. topChar is the index of the first visible character;
     * topRow counts rows.
     */
    public static final void scrollForward(TextArea area, int rows) {
        // The view can scroll until the last row is the top visible row, not further.
        int steps = area.rows - area.topRow - 1;
        if (rows < steps)
            steps = rows;
        int width = 1;
        int pos = area.topChar;
        // width counts the characters of the row being crossed; the walk ends early if it reaches
        // textLength.
        while (steps > 0 && area.topChar >= 0 && pos + width <= area.textLength && pos + width - 1 < area.text.length) {
            if (area.text[pos + width - 1] == '\n' || width == area.rowLength) {
                area.topChar = pos + width;
                area.topRow++;
                pos += width;
                steps--;
                width = 1;
                continue;
            }
            width++;
        }
    }

    /**
     * Moves topChar back to earlier row starts, up to rows rows and not before index 0, lowering
     * topRow by one per row; reaching index 0 puts topRow at 0.
     */
    public static final void scrollBack(TextArea area, int rows) {
        int remaining = area.topRow;
        if (rows < remaining)
            remaining = rows;
        if (remaining <= 0 || area.topChar <= 0)
            return;
        int step = 1;
        area.topChar--;
        // From topChar 1 the view is back at the top.
        if (area.topChar == 0)
            area.topRow = 0;
        int pos = area.topChar;
        int limit = area.rowLength;
        while (remaining > 0 && area.topChar > 0) {
            if (pos - step > 0 && area.text[pos] == '\n' && step == 1)
                limit = lineLengthAt(area, pos);
            if (pos - step < 0) {
                area.topChar = 0;
                area.topRow = 0;
            } else if (area.text[pos - step] == '\n' || step == limit) {
                area.topChar = pos - step + 1;
                area.topRow--;
                pos -= step;
                remaining--;
                step = 1;
                limit = area.rowLength;
            } else {
                step++;
            }
        }
    }

    /**
     * Returns the length of the visual row around index: the column of index within its line
     * (modulo rowLength) counted on to the row end, at most rowLength. A '\n' gives 1 and an index
     * out of range gives 0.
     */
    private static int lineLengthAt(TextArea area, int index) {
        if (index >= 0 && index < area.textLength && index < area.text.length) {
            if (area.text[index] == '\n')
                return 1;
            int length = 0;
            int i = index - 1;
            while (i >= 0 && area.text[i] != '\n') {
                length++;
                i--;
            }
            // For "abcdefgh" with no newline, rowLength 5, textLength 8 and index 6, length is 6,
            // the column 6%5+1 = 2, and the walk to the last character gives 3 for the row "fgh".
            int column = length % area.rowLength;
            column++;
            while (index + 1 < area.textLength && area.text[index] != '\n' && column < area.rowLength) {
                column++;
                index++;
            }
            return column;
        }
        return 0;
    }

    /**
     * Blanks the used part of the buffer and resets every counter; the buffer keeps its size.
     * Input fields go to clearInput so the cursor resets too.
     */
    public static final void clearText(TextArea area) {
        if (area.type == 2) {
            clearInput((ThemedTextArea)area);
        } else {
            if (area.text != null)
                for (int i = 0; i < area.textLength && i < area.text.length; i++)
                    area.text[i] = ' ';
            area.textLength = 0;
            area.column = 0;
            area.topRow = 0;
            area.topChar = 0;
            area.rows = 0;
        }
    }

    /**
     * Commits any pending character and moves the cursor one cell right; the text grows when the
     * cursor moves past its end.
     */
    public static final void advanceCursor(ThemedTextArea field) {
        field.charPending = false;
        field.tapping = false;
        // The cursor stops on the buffer's last cell.
        if (field.maxChars == field.editPosition + 1)
            return;
        field.editPosition++;
        if (field.textLength < field.editPosition)
            field.textLength++;
        // The old position is passed so adjustScrollForCursor sees a move forward.
        adjustScrollForCursor(field, field.editPosition - 1);
    }

    /**
     * cursorRow is the cursor's row. Moving across a multiple of rowLength changes the row, and the
     * view scrolls to keep that row visible.
     */
    private static void adjustScrollForCursor(ThemedTextArea field, int previous) {
        // With rowLength 10, moving from 9 to 10 moves cursorRow down, and moving from 10 back to
        // 9 moves it up.
        if (field.editPosition < previous) {
            if (previous % field.rowLength == 0 && field.editPosition != 0)
                field.cursorRow--;
        } else if (field.editPosition % field.rowLength == 0) {
            field.cursorRow++;
            // A new row under the cursor is added to rows.
            if (field.cursorRow > field.rows - 1)
                field.rows++;
        }
        if (field.cursorRow - field.topRow >= field.visibleRows) {
            scrollForward(field, 1);
        } else if (field.cursorRow < field.topRow) {
            scrollBack(field, 1);
        }
    }

    /**
     * For 16 characters with no newline, rowLength 10 and the cursor at 13, lineLengthAt gives 6
     * and 13%10 is 3, so the cursor moves to 16, just past the row's last character.
     */
    public static final void moveCursorToLineEnd(ThemedTextArea field) {
        field.charPending = false;
        field.tapping = false;
        // The row's first index plus the row's length, which lineLengthAt gives.
        field.editPosition += lineLengthAt(field, field.editPosition) - field.editPosition % field.rowLength;
    }

    /**
     * Returns a copy of the typed characters, or null when nothing is typed.
     */
    public static final char[] getInputText(ThemedTextArea field) {
        char[] copy = null;
        if (field.textLength > 0) {
            copy = new char[field.textLength];
            for (int i = 0; i < field.textLength; i++)
                copy[i] = field.text[i];

        }
        return copy;
    }

    /**
     * Returns a copy of the text, or null when it is empty; setPadding relies on the copy because
     * replaceChars clears the buffer first.
     */
    public static final char[] getTextContent(TextArea area) {
        char[] copy = null;
        if (area.textLength > 0) {
            copy = new char[area.textLength];
            for (int i = 0; i < area.textLength; i++)
                copy[i] = area.text[i];

        }
        return copy;
    }

    /**
     * Blanks the typed characters and resets cursor, pending state and scroll; the buffer keeps
     * its size.
     */
    public static final void clearInput(ThemedTextArea field) {
        for (int i = 0; i < field.textLength; i++)
            field.text[i] = ' ';

        field.editPosition = 0;
        field.textLength = 0;
        field.cursorRow = 0;
        field.charPending = false;
        field.column = 0;
        field.topRow = 0;
        field.topChar = 0;
        field.rows = 0;
    }

    /**
     * Bar width is innerWidth*value/max; for example an inner width of 50 with value 3 of 10 gives
     * 15.
     */
    public static final void paintProgressBar(Graphics graphics, Component component, int value, int max) {
        // The background is painted with its own save and restore before this method saves, since
        // saves do not nest.
        paintComponent(graphics, component, true);
        saveGraphicsState(graphics);
        graphics.setClip(component.x, component.y, component.width, component.height);
        graphics.setColor(component.focusBorderColor);
        if (value > 0 && max > 0)
            graphics.fillRect(component.x + component.borderWidth, component.y + component.borderWidth, (component.width - 2 * component.borderWidth) * value / max, component.height - 2 * component.borderWidth);
        restoreGraphicsState(graphics);
    }

    /**
     * Components that are not visible are not painted. Pass wrapState = false when the caller already saved
     * the Graphics state, because saves do not nest.
     */
    public static final void paintComponent(Graphics graphics, Component component, boolean wrapState) {
        if (graphics == null || !component.visible)
            return;
        if (wrapState)
            saveGraphicsState(graphics);
        paintBackground(graphics, component);
        switch (component.type) {
            case 6:
                paintList(graphics, (TileMap)component);
                break;

            case 1:
                paintText(graphics, (TextArea)component);
                break;

            case 4:
                paintText(graphics, (TextArea)component);
                break;

            case 2:
                paintText(graphics, (TextArea)component);
                if (component.focused) {
                    blinkingField = (ThemedTextArea)component;
                    frameTime = System.currentTimeMillis();
                    // The cursor toggles at most once per 400 ms, and only when the field is
                    // repainted.
                    if (frameTime - ThemedTextArea.blinkTime > 400L) {
                        blinkingField.cursorOn = !blinkingField.cursorOn;
                        ThemedTextArea.blinkTime = frameTime;
                    }
                    // While tapping, the cursor shows whatever the blink phase, as long as
                    // showCursor is set.
                    if ((blinkingField.cursorOn || blinkingField.tapping) && blinkingField.showCursor)
                        paintCursor(graphics, blinkingField);
                    if (!blinkingField.showKeyHelp)
                        break;
                    // The full key row shows within 750 ms of a press; otherwise only the help
                    // line, and only when something is typed. Digits-only fields show neither.
                    if (frameTime - ThemedTextArea.lastKeyTime < 750L && !blinkingField.digitsOnly) {
                        paintKeyHelp(graphics, blinkingField, false);
                        break;
                    }
                    if (blinkingField.textLength > 0 && !blinkingField.digitsOnly)
                        paintKeyHelp(graphics, blinkingField, true);
                }
                break;

            case 5:
                paintMenu(graphics, (TextPanel)component);
                break;

            case 7:
                paintScrollArrow(graphics, component);
                break;
        }
        if (wrapState)
            restoreGraphicsState(graphics);
    }

    /**
     * Fills the component's background and border in normal or focus colors, skipping any color of
     * -1. It leaves the clip set to the component's bounds, which paintText draws within.
     */
    public static final void paintBackground(Graphics graphics, Component component) {
        graphics.setClip(component.x, component.y, component.width, component.height);
        // focused switches to the focus colors. With a thick border
        // and no fill color, the border is drawn as nested rectangles; with a fill color it is one
        // full fill, which the inner fill then paints over.
        if (!component.focused) {
            if (component.borderWidth > 0 && component.borderColor != -1) {
                graphics.setColor(component.borderColor);
                if (component.borderWidth == 1) {
                    graphics.drawRect(component.x, component.y, component.width - 1, component.height - 1);
                } else if (component.fillColor == -1) {
                    for (loopIndex = 0; loopIndex < component.borderWidth; loopIndex++)
                        graphics.drawRect(component.x + loopIndex, component.y + loopIndex, component.width - 2 * loopIndex - 1, component.height - 2 * loopIndex - 1);

                } else {
                    graphics.fillRect(component.x, component.y, component.width, component.height);
                }
            }
            if (component.fillColor != -1) {
                graphics.setColor(component.fillColor);
                graphics.fillRect(component.x + component.borderWidth, component.y + component.borderWidth, component.width - 2 * component.borderWidth, component.height - 2 * component.borderWidth);
            }
        } else {
            if (component.borderWidth > 0 && component.focusBorderColor != -1) {
                graphics.setColor(component.focusBorderColor);
                if (component.borderWidth == 1) {
                    graphics.drawRect(component.x, component.y, component.width - 1, component.height - 1);
                } else if (component.focusFillColor == -1) {
                    for (loopIndex = 0; loopIndex < component.borderWidth; loopIndex++)
                        graphics.drawRect(component.x + loopIndex, component.y + loopIndex, component.width - 2 * loopIndex - 1, component.height - 2 * loopIndex - 1);

                } else {
                    graphics.fillRect(component.x, component.y, component.width, component.height);
                }
            }
            if (component.focusFillColor != -1) {
                graphics.setColor(component.focusFillColor);
                graphics.fillRect(component.x + component.borderWidth, component.y + component.borderWidth, component.width - 2 * component.borderWidth, component.height - 2 * component.borderWidth);
            }
        }
    }

    public static final void paintText(Graphics graphics, TextArea area) {
        if (area.font == null || area.text == null)
            return;
        // Drawing starts at topChar, so rows scrolled out of view are skipped.
        charIndex = area.topChar;
        charOffset = 0;
        // With centerRows each row is centered: half the spare inner width is added to the left.
        if (area.centerRows) {
            // An inner width of 60 and a row of 5 six-pixel characters give (60-30)/2 = 15 pixels
            // on the left.
            glyphSpan = lineLengthAt(area, charIndex) * area.font.cellWidth;
            rowPadding = (area.width - 2 * (area.borderWidth + area.padding) - glyphSpan) / 2;
        } else {
            rowPadding = 0;
        }
        paintX = area.x + area.borderWidth + area.padding + rowPadding;
        paintY = area.y + area.borderWidth + area.padding;
        // Short text is centred in the inner height: 2 rows of 8 pixels in 30 pixels start 7
        // pixels lower.
        if (area.centerVertically) {
            charCount = area.rows * area.font.cellHeight;
            cellIndex = area.height - 2 * (area.borderWidth + area.padding);
            if (cellIndex > charCount)
                paintY += (cellIndex - charCount) / 2;
        }
        rowCounter = 0;
        while (charIndex < area.textLength && rowCounter < area.visibleRows) {
            // A '\n' ends the row without drawing a glyph.
            if (area.text[charIndex] == '\n') {
                rowCounter++;
                charIndex++;
                if (area.centerRows && charIndex < area.textLength) {
                    glyphSpan = lineLengthAt(area, charIndex) * area.font.cellWidth;
                    rowPadding = (area.width - 2 * (area.borderWidth + area.padding) - glyphSpan) / 2;
                }
                paintX = area.x + area.borderWidth + area.padding + rowPadding;
                paintY += area.font.cellHeight;
                charOffset = 0;
                continue;
            }
            // When masked is set, characters are shown as '*', except the pending multi-tap
            // character under the cursor.
            if (!area.masked) {
                area.font.drawChar(graphics, area.text[charIndex], paintX, paintY);
            } else if (area.type == 2 && ((ThemedTextArea)area).tapping && charIndex == ((ThemedTextArea)area).editPosition) {
                area.font.drawChar(graphics, area.text[charIndex], paintX, paintY);
            } else {
                area.font.drawChar(graphics, '*', paintX, paintY);
            }
            charIndex++;
            charOffset++;
            // Rows wrap after rowLength characters, matching the rows appendChars counted.
            if (charOffset % area.rowLength == 0) {
                if (area.centerRows && charIndex < area.textLength) {
                    glyphSpan = lineLengthAt(area, charIndex) * area.font.cellWidth;
                    rowPadding = (area.width - 2 * (area.borderWidth + area.padding) - glyphSpan) / 2;
                }
                paintX = area.x + area.borderWidth + area.padding + rowPadding;
                paintY += area.font.cellHeight;
                rowCounter++;
                charOffset = 0;
                continue;
            }
            paintX += area.font.cellWidth;
        }
    }

    /**
     * Draws the cursor at editPosition's cell. Before drawing, a character pending for 750 ms or
     * more is committed and the cursor is shown.
     */
    private static void paintCursor(Graphics graphics, ThemedTextArea field) {
        if (field.font == null)
            return;
        if (field.charPending && System.currentTimeMillis() - ThemedTextArea.lastKeyTime >= 750L) {
            advanceCursor(field);
            blinkingField.tapping = false;
            blinkingField.cursorOn = true;
            ThemedTextArea.blinkTime = frameTime;
        }
        graphics.setColor(field.cursorColor);
        boxX = field.borderWidth + field.padding;
        // The cell's column is editPosition % rowLength and its row cursorRow - topRow; the box
        // reaches one pixel past each side of the cell.
        paintX = field.x + boxX + field.editPosition % field.rowLength * field.font.cellWidth - 1;
        paintY = field.y + boxX + (field.cursorRow - field.topRow) * field.font.cellHeight - 1;
        graphics.setClip(paintX, paintY, field.font.cellWidth + 2, field.font.cellHeight + 2);
        // A two-pixel bar on the cell's left edge while idle, a box around the cell while tapping.
        if (!field.tapping) {
            graphics.drawLine(paintX, paintY, paintX, paintY + field.font.cellHeight + 1);
            graphics.drawLine(paintX + 1, paintY, paintX + 1, paintY + field.font.cellHeight + 1);
        } else {
            graphics.drawRect(paintX, paintY, field.font.cellWidth + 1, field.font.cellHeight + 1);
        }
    }

    /**
     * Paints the title, then each item; an item's own visible flag is checked in paintComponent.
     */
    public static final void paintMenu(Graphics graphics, TextPanel menu) {
        if (menu.title != null)
            paintComponent(graphics, menu.title, false);
        if (menu.children != null)
            for (int i = 0; i < menu.children.length; i++) {
                if (menu.children[i] != null && menu.visible) {
                    // Items with useMenuColors are painted with the menu's colors, and their own
                    // colors are put back afterwards.
                    if (menu.children[i].useMenuColors) {
                        saveColors(menu.children[i]);
                        menu.children[i].borderColor = menu.borderColor;
                        menu.children[i].focusBorderColor = menu.focusBorderColor;
                        menu.children[i].fillColor = menu.fillColor;
                        menu.children[i].focusFillColor = menu.focusFillColor;
                    }
                    paintComponent(graphics, menu.children[i], false);
                    if (menu.children[i].useMenuColors)
                        restoreColors(menu.children[i]);
                }
            }
    }

    /**
     * Synchronized with removeListItem so items do not change during a paint. Half of the item
     * spacing goes above each row, and text starts after the image indent (textIndent).
     */
    public static final synchronized void paintList(Graphics graphics, TileMap list) {
        if (list.font == null)
            return;
        // Half the row spacing goes above each row's text; paintY holds it here.
        paintY = list.rowSpacing / 2;
        // rowCounter is the text's x, charIndex the first row's text y, boxX the row's left edge
        // and rowPadding the inner width. With x and y 0, border 1, padding 2, textIndent 10 and
        // rowSpacing 4, text x is 13, the first text y 5, the row's left edge 3 and the highlight
        // height cellHeight + 4.
        rowCounter = list.x + list.textIndent + list.borderWidth + list.padding;
        charIndex = list.y + list.borderWidth + list.padding + paintY;
        boxX = rowCounter - list.textIndent;
        rowPadding = list.width - (2 * list.padding + 2 * list.borderWidth);
        cellSize = list.font.cellHeight + 2 * paintY;
        topItem = list.firstVisible;
        for (paintX = topItem; paintX < topItem + list.visibleRows && paintX < list.items.size(); paintX++) {
            if (list.selected == paintX && list.highlightSelected) {
                charOffset = charIndex - paintY;
                graphics.setColor(list.focusFillColor);
                graphics.setClip(boxX, charOffset, rowPadding, cellSize);
                graphics.fillRect(boxX, charOffset, rowPadding, cellSize);
            }
            if (list.imagesOn) {
                charOffset = charIndex - paintY;
                graphics.setClip(boxX, charOffset, list.imageWidth, list.imageHeight);
                // glyphSpan holds the item's image slot here.
                glyphSpan = list.itemImages[paintX];
                // An image slot outside images is skipped rather than failing.
                if (glyphSpan < list.images.length && list.images[glyphSpan] != null)
                    graphics.drawImage(list.images[glyphSpan], boxX - list.imageOffsets[glyphSpan][0], charOffset - list.imageOffsets[glyphSpan][1], Graphics.TOP | Graphics.LEFT);
            }
            list.font.drawChars(graphics, (char[])list.items.elementAt(paintX), rowCounter, charIndex);
            // Rows advance by one pitch.
            charIndex += list.font.cellHeight + list.rowSpacing;
        }
        // A small upward triangle in the top right corner shows when items are hidden above.
        if (topItem > 0) {
            paintX = list.x + list.width - list.padding - list.borderWidth - 6;
            paintY = list.y + list.padding + list.borderWidth + 1;
            // The marker color is 0xFFFFFF minus the fill color, the complement of each channel: a
            // 0xcccccc fill gives 0x333333.
            graphics.setColor(16777215 - list.fillColor);
            graphics.setClip(paintX, paintY, 6, 3);
            graphics.drawLine(paintX + 2, paintY, paintX + 2, paintY);
            graphics.drawLine(paintX + 1, paintY + 1, paintX + 3, paintY + 1);
            graphics.drawLine(paintX, paintY + 2, paintX + 4, paintY + 2);
        }
        // A downward triangle in the bottom right corner shows when items are hidden below.
        if (topItem + list.visibleRows < list.items.size()) {
            paintX = list.x + list.width - list.padding - list.borderWidth - 6;
            paintY = list.y + list.height - list.padding - list.borderWidth - 4;
            graphics.setColor(16777215 - list.fillColor);
            graphics.setClip(paintX, paintY, 5, 3);
            graphics.drawLine(paintX + 2, paintY + 2, paintX + 2, paintY + 2);
            graphics.drawLine(paintX + 1, paintY + 1, paintX + 3, paintY + 1);
            graphics.drawLine(paintX, paintY, paintX + 4, paintY);
        }
        // partially visible row below the last full one
        topItem += list.visibleRows;
        paintY = list.rowSpacing / 2;
        charOffset = charIndex - paintY;
        // remainingHeight is the space between the next row's top and the inner bottom edge.
        remainingHeight = list.y + list.height - list.padding - list.borderWidth - charOffset;
        if (topItem < list.items.size() && remainingHeight > 0) {
            // The text is drawn only when more than the half spacing is left, with that space less
            // the half spacing as its height.
            if (remainingHeight > paintY)
                list.font.drawWrapped(graphics, (char[])list.items.elementAt(topItem), rowCounter, charIndex, list.width, remainingHeight - paintY);
            if (list.imagesOn) {
                glyphSpan = list.itemImages[topItem];
                graphics.setClip(boxX, charOffset, list.imageWidth, remainingHeight);
                if (glyphSpan < list.images.length && list.images[glyphSpan] != null)
                    graphics.drawImage(list.images[glyphSpan], boxX - list.imageOffsets[glyphSpan][0], charOffset - list.imageOffsets[glyphSpan][1], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws two 3-row chevrons in focusBorderColor with rows of 1, 3 and 5 pixels, one pointing up
     * above the centre and one pointing down below it; for a centre y of 20 they cover rows 16 to
     * 18 and 21 to 23. No clip is set here, so the clip left by paintBackground applies.
     */
    public static final void paintScrollArrow(Graphics graphics, Component component) {
        graphics.setColor(component.focusBorderColor);
        paintX = component.x + component.width / 2;
        paintY = component.y + component.height / 2 - 4;
        rowCounter = component.y + component.height / 2 + 3;
        for (charIndex = 0; charIndex < 3; charIndex++) {
            graphics.drawLine(paintX - charIndex, paintY + charIndex, paintX + charIndex, paintY + charIndex);
            graphics.drawLine(paintX - charIndex, rowCounter - charIndex, paintX + charIndex, rowCounter - charIndex);
        }

    }

    static  {
        // keyTable stays null until initKeyTable runs, which leaves multi-tap typing and key help
        // off until then.
        keyTable = null;
        savedColor = 0;
        savedClipX = 0;
        savedClipY = 0;
        savedClipW = 0;
        savedClipH = 0;
        screenX = 0;
        screenY = 0;
        // Labels are capped at 96 pixels wide until setScreenBounds changes this.
        screenWidth = 96;
        savedBorderColor = 0;
        savedFillColor = 0;
        savedTextColor = 0;
        defaultNormalColor = 0xcccccc;
        defaultFocusColor = 0xffffff;
        defaultExtraColor = 0;
        defaultTextColor = 0x999999;
        hoverWidget = null;
        scratchChars = null;
        frameTime = 0L;
        blinkingField = null;
        helpText = "DEL = *  SPACE = 0".toCharArray();
    }
}
