package graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static widget toolkit for Graphics: builds, lays out, paints and routes keys for components
 * distinguished by type (0 container, 1 text box, 2 input field, 4 label, 5 menu, 6 list, 7 scroll
 * arrow). All working state is in static fields, so calls are not reentrant and painting one
 * widget overwrites values another call left behind.
 */
public final class WidgetKit {
    public static char[][] keyTable;

    private static int savedColor;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    private static int rectX;
    private static int rectY;
    private static int rectW;
    private static int savedBorderColor;
    private static int savedFillColor;
    private static int savedTextColor;
    private static int savedFocusFillColor;
    private static int defaultNormalColor;
    private static int defaultFocusColor;
    private static int defaultExtraColor;
    private static int defaultTextColor;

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
     * Only meaningful inside handleMenuKey and setMenuSelection; handleMenuKey resets it to null
     * before returning.
     */
    private static Component hoverWidget;
    private static char[] scratchChars;
    private static long frameTime;
    private static ThemedTextArea blinkingField;
    private static char[] helpText;

    public static final void paintTextField(Graphics graphics, ThemedTextArea field, boolean helpOnly) {
        if (graphics == null || field == null || keyTable == null)
            return;
        // Help-only mode keeps this half-interval offset; the popup mode below adds one pixel of
        // padding on each side and takes it back afterwards.
        charOffset = field.tickInterval / 2;
        glyphSpan = field.font.cellHeight + field.tickInterval;
        if (!helpOnly) {
            // The popup strip is two pixels taller than the help strip; both increments are undone
            // after drawing so the help line below uses the plain height.
            glyphSpan += 2;
            charOffset++;
            boxX = field.height;
            paintX = field.paddingLeft - glyphSpan;
            paintY = field.paddingTop;
            graphics.setClip(boxX, paintX, paintY, glyphSpan);
            graphics.setColor(field.alpha);
            graphics.fillRect(boxX, paintX, paintY, glyphSpan);
            // '*' is the delete key and has no character strip, so only the empty popup background
            // is drawn.
            if (field.textColor == '*')
                return;
            if ((field.textColor < '0' || field.textColor > '9') && field.textColor != '#')
                return;
            // Keys '0'..'9' pick rows 0..9 of keyTable; '#' picks row 10. For example '7' (55)
            // gives row 7.
            keyIndex = (field.textColor != '#') ? (field.textColor - 48) : 10;
            cellSize = field.font.cellWidth + field.stepSize;
            charCount = keyTable[keyIndex].length;
            // shadowOffset counts repeated presses of the same key, so the modulo wraps it onto
            // the key's characters: 6 presses on a 4-entry row land on index 2.
            cellIndex = field.shadowOffset % charCount;
            // When the strip is wider than the box, the first drawn cell shifts so the current
            // cell stays about two cells from the right edge; it never goes below 0.
            if (cellSize * charCount > paintY) {
                firstVisibleCell = cellIndex + 2 - (paintY - 4) / cellSize;
                if (firstVisibleCell < 0)
                    firstVisibleCell = 0;
            } else {
                firstVisibleCell = 0;
            }
            rowPadding = field.font.cellWidth + field.stepSize;
            // Pixel offset of the highlighted cell within the box, counted from the first visible
            // cell, plus the 2-pixel left inset that drawWrappedFrom also uses.
            charIndex = (cellIndex - firstVisibleCell) * rowPadding + 2;
            graphics.setClip(boxX + charIndex, paintX, field.font.cellWidth, glyphSpan);
            graphics.setColor(field.highlightColor);
            graphics.fillRect(boxX + charIndex, paintX, field.font.cellWidth, glyphSpan);
            field.font.drawWrappedFrom(graphics, keyTable[keyIndex], boxX + 2, paintX + charOffset, paintY - 4, glyphSpan, firstVisibleCell, field.stepSize);
            glyphSpan -= 2;
            charOffset--;
        }
        // The help line is drawn at the bounds stored by setFieldBounds, not at the field's own
        // position.
        boxX = rectX;
        paintX = rectY;
        paintY = rectW;
        graphics.setClip(boxX, paintX, paintY, glyphSpan);
        graphics.setColor(field.alpha);
        graphics.fillRect(boxX, paintX, paintY, glyphSpan);
        field.font.drawWrapped(graphics, helpText, boxX + 2, paintX + charOffset, paintY, glyphSpan);
    }

    /**
     * Draws a filled triangle one line at a time: 0 points up, 1 right, 2 down, 3 left; any other
     * value draws the same shape as 2. size is the number of lines, so the base spans 2*size-1
     * pixels (size 4 gives a 7-pixel base). The clip is narrowed to the triangle and restored
     * afterwards.
     */
    public static final void drawArrow(Graphics graphics, int direction, int centerX, int centerY, int size, int color) {
        saveGraphicsState(graphics);
        graphics.setColor(color);
        switch (direction) {
            case 0:
                cellSize = 2 * size - 1;
                charCount = size;
                charIndex = centerX - cellSize / 2;
                charOffset = centerY;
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
     * extraWidth is not stored. rectW also caps label widths in setLabelText.
     */
    public static final void setFieldBounds(int x, int y, int w, int extraWidth) {
        rectX = x;
        rectY = y;
        rectW = w;
    }

    /**
     * Single-slot save: a second save before the matching restore overwrites the first, so saves
     * must not nest.
     */
    public static final void saveGraphicsState(Graphics graphics) {
        savedColor = graphics.getColor();
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipW = graphics.getClipWidth();
        savedClipH = graphics.getClipHeight();
    }

    public static final void restoreGraphicsState(Graphics graphics) {
        graphics.setColor(savedColor);
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Reads and clears the activation flag in one step, so each activation is reported only once.
     */
    public static final boolean consumeFlag(TextArea area) {
        if (area.dirty) {
            area.dirty = false;
            return true;
        }
        return false;
    }

    public static final void setDefaultColors(int normal, int focus, int extra, int text) {
        defaultNormalColor = normal;
        defaultFocusColor = focus;
        defaultExtraColor = extra;
        defaultTextColor = text;
    }

    /**
     * lineCount is the number of characters per row and scrollOffset the number of visible rows,
     * both after removing border and padding on each side. For example a width of 100 with border
     * 1 and padding 2 and 6-pixel cells gives (100-6)/6 = 15 characters.
     */
    public static final void updateTextLayout(TextArea area, BitmapFont font) {
        if (font != null) {
            // paddingTop is the width and paddingRight the height here; the position is stored in
            // height (x) and paddingLeft (y).
            area.lineCount = (area.paddingTop - 2 * area.scaleX - 2 * area.scaleY) / font.cellWidth;
            area.scrollOffset = (area.paddingRight - 2 * area.scaleX - 2 * area.scaleY + 1) / font.cellHeight;
        }
    }

    public static final void updateListLayout(TileMap list, BitmapFont font) {
        if (font != null) {
            list.scrollX = list.rows;
            // With images on, each row must be at least as tall as the image area, so the extra
            // spacing grows to make up the difference.
            if (list.dirty && list.font.cellHeight + list.scrollX < list.firstVisibleColumn)
                list.scrollX = list.firstVisibleColumn - list.font.cellHeight;
            // tileSpacing holds the maximum characters per item. selectedIndex here is a left text
            // indent in pixels, not the selected item; the selection is kept in tileHeight.
            list.tileSpacing = (list.paddingTop - 2 * list.scaleX - 2 * list.scaleY - list.selectedIndex) / font.cellWidth;
            list.columns = (list.paddingRight - 2 * list.scaleX - 2 * list.scaleY) / (font.cellHeight + list.scrollX);
        }
        // Items added before a layout change are cut again to the new width, ending in "..". This
        // needs tileSpacing >= 2, or arraycopy and the dot writes fail.
        for (int i = 0; i < list.children.size(); i++) {
            char[] text;
            if ((text = (char[])list.children.elementAt(i)) != null && text.length > list.tileSpacing) {
                char[] shortened = new char[list.tileSpacing];
                System.arraycopy(list.children.elementAt(i), 0, shortened, 0, list.tileSpacing - 2);
                shortened[list.tileSpacing - 2] = '.';
                shortened[list.tileSpacing - 1] = '.';
                list.children.setElementAt(shortened, i);
            }
        }
        // Clamps the selection and scroll position again, since the number of visible rows may
        // have changed.
        setListSelection(list, list.tileHeight);
    }

    public static final Component createContainer(int x, int y, int w, int h) {
        Component component = new Component();
        component.type = 0;
        component.height = x;
        component.paddingLeft = y;
        component.paddingTop = w;
        component.paddingRight = h;
        setColors(component, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return component;
    }

    public static final void setNeighbors(Component component, int left, int top, int right, int bottom) {
        component.boundsLeft = left;
        component.boundsRight = right;
        component.boundsTop = top;
        component.boundsBottom = bottom;
    }

    /**
     * The text buffer has room for exactly maxChars characters, filled with spaces. Longer text is
     * trimmed from the front by appendChars.
     */
    public static final TextArea createTextBox(int x, int y, int w, int h, String text, int maxChars, BitmapFont font, boolean multiline) {
        TextArea area = new TextArea();
        area.font = font;
        area.type = 1;
        area.height = x;
        area.paddingLeft = y;
        area.paddingTop = w;
        area.paddingRight = h;
        area.maxChars = maxChars;
        area.multiline = multiline;
        updateTextLayout(area, font);
        area.text = new char[maxChars];
        for (int i = 0; i < maxChars; i++)
            area.text[i] = ' ';
        appendText(area, text);
        setColors(area, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return area;
    }

    public static final TileMap createList(int x, int y, int w, int h, int rows, int selected, int tileWidth, BitmapFont font) {
        TileMap list = new TileMap();
        list.type = 6;
        list.font = font;
        list.height = x;
        list.paddingLeft = y;
        list.paddingTop = w;
        list.paddingRight = h;
        list.tileWidth = tileWidth;
        // rows is the base spacing between items; scrollX is the spacing in use, which images can
        // make larger.
        list.rows = rows;
        list.scrollX = rows;
        // tileHeight holds the selected item and scrollY the first visible item.
        list.tileHeight = 0;
        list.scrollY = 0;
        list.selectedIndex = selected;
        updateListLayout(list, font);
        setColors(list, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return list;
    }

    /**
     * Turns on per-item images: tileIds maps each possible item (tileWidth slots) to an image
     * slot, and tiles holds each image's source offset. padX is the image width; it is also added
     * to the text indent, which clearListImages takes away again.
     */
    public static final void initListImages(TileMap list, int count, int padX, int padY) {
        // Clears any earlier image state first, so the indent is not added twice.
        if (list.dirty)
            clearListImages(list);
        list.tileIds = new int[list.tileWidth];
        list.dirty = true;
        list.tileImages = new Image[count];
        list.tiles = new int[count][2];
        list.firstVisibleRow = padX;
        list.firstVisibleColumn = padY;
        list.selectedIndex += padX;
        updateListLayout(list, list.font);
    }

    public static final void clearListImages(TileMap list) {
        list.dirty = false;
        if (list.tileImages != null) {
            for (int i = 0; i < list.tileImages.length; i++)
                list.tileImages[i] = null;
            list.tileImages = null;
        }
        if (list.tiles != null)
            list.tiles = (int[][])null;
        if (list.tileIds != null)
            list.tileIds = null;
        // Takes back the image width that initListImages added to the text indent.
        list.selectedIndex -= list.firstVisibleRow;
        list.scrollX = list.rows;
        updateListLayout(list, list.font);
    }

    public static final void setListBounds(TileMap list, int w, int h, int rows, int selected) {
        list.paddingTop = w;
        list.paddingRight = h;
        list.rows = rows;
        list.scrollX = rows;
        list.selectedIndex = selected;
        updateListLayout(list, list.font);
    }

    public static final void setListImage(TileMap list, int index, Image image, int offsetX, int offsetY) {
        // Calls are ignored while images are off or when the index is out of range. A negative
        // index is not checked.
        if (!list.dirty || list.tiles == null || list.tileImages == null || index >= list.tiles.length)
            return;
        list.tileImages[index] = image;
        list.tiles[index][0] = offsetX;
        list.tiles[index][1] = offsetY;
    }

    public static final void setListImageIndex(TileMap list, int index, int imageIndex) {
        if (!list.dirty || list.tileIds == null || index >= list.tileIds.length)
            return;
        list.tileIds[index] = imageIndex;
    }

    public static final int getListImageIndex(TileMap list, int index) {
        if (list.dirty && list.tileIds != null && index < list.tileIds.length)
            return list.tileIds[index];
        return -1;
    }

    public static final boolean addItem(TileMap list, String text, Object data) {
        return addItem(list, text.toCharArray(), data);
    }

    public static final boolean addItem(TileMap list, char[] text, Object data) {
        // tileWidth is the item capacity; the call fails once the list is full.
        if (list.children.size() == list.tileWidth)
            return false;
        // Long text is cut to tileSpacing characters with ".." in the last two places, the same
        // rule updateListLayout uses.
        if (text.length > list.tileSpacing) {
            scratchChars = new char[list.tileSpacing];
            System.arraycopy(text, 0, scratchChars, 0, list.tileSpacing - 2);
            scratchChars[list.tileSpacing - 2] = '.';
            scratchChars[list.tileSpacing - 1] = '.';
            text = scratchChars;
            scratchChars = null;
        }
        list.children.addElement(text);
        list.pending.addElement(data);
        // A new item starts with image slot 0.
        if (list.dirty)
            list.tileIds[list.children.size() - 1] = 0;
        return true;
    }

    public static final void clearList(TileMap list) {
        list.children.removeAllElements();
        list.pending.removeAllElements();
        list.tileHeight = 0;
        list.scrollY = 0;
        if (list.dirty && list.tileIds != null)
            for (int i = 0; i < list.tileIds.length; i++)
                list.tileIds[i] = 0;
    }

    /**
     * Synchronized together with paintList, so removal does not change the vectors during a paint.
     */
    public static final synchronized void removeListItem(TileMap list, int index) {
        if (list.children.size() == 0)
            return;
        // Image slots move down by one with the items so that each image stays with its text.
        if (list.dirty)
            for (int i = index; i < list.children.size() - 1; i++)
                list.tileIds[i] = list.tileIds[i + 1];
        list.children.removeElementAt(index);
        list.pending.removeElementAt(index);
        // If the selection now points past the end, it moves to the new last item, or to 0 once
        // the list is empty.
        if (list.tileHeight >= list.children.size())
            if (list.children.size() > 0)
                setListSelection(list, list.children.size() - 1);
            else
                setListSelection(list, 0);
    }

    /**
     * Clamps index into range and then scrolls just far enough to show it. An empty list resets
     * the selection to 0.
     */
    public static final void setListSelection(TileMap list, int index) {
        if (list.children.size() == 0) {
            list.tileHeight = 0;
            return;
        }
        if (index >= list.children.size()) {
            index = list.children.size() - 1;
        } else if (index < 0) {
            index = 0;
        }
        while (index < list.scrollY)
            list.scrollY--;
        while (list.scrollY + list.columns - 1 < index)
            list.scrollY++;
        list.tileHeight = index;
    }

    public static final int getListSelection(TileMap list) {
        if (list.children.size() > 0)
            return list.tileHeight;
        return -1;
    }

    /**
     * Moves down one item if there is one, scrolling until that item is in the last visible row.
     * At the end it does nothing and does not wrap.
     */
    public static final void selectNext(TileMap list) {
        if (list.tileHeight + 1 < list.children.size()) {
            int visible = list.columns - 1;
            int target = list.tileHeight + 1;
            while (list.scrollY + visible < target)
                list.scrollY++;
            list.tileHeight++;
        }
    }

    public static final void selectPrevious(TileMap list) {
        if (list.tileHeight - 1 >= 0) {
            list.tileHeight--;
            while (list.scrollY > list.tileHeight)
                list.scrollY--;
        }
    }

    public static final Object getSelectedData(TileMap list) {
        // Checks only pending's size, so the selection must be a valid index into pending.
        if (list.pending.size() > 0)
            return list.pending.elementAt(list.tileHeight);
        return null;
    }

    public static final char[] getSelectedText(TileMap list) {
        if (list.children.size() > 0)
            return (char[])list.children.elementAt(list.tileHeight);
        return null;
    }

    public static final Object getItemData(TileMap list, int index) {
        if (list != null && list.pending != null && index >= 0 && index < list.pending.size())
            return list.pending.elementAt(index);
        return null;
    }

    public static final char[] getItemText(TileMap list, int index) {
        // The range is checked against pending while the text is read from children; the two
        // vectors are always changed together.
        if (list != null && list.pending != null && index >= 0 && index < list.pending.size())
            return (char[])list.children.elementAt(index);
        return null;
    }

    public static final void setItemText(TileMap list, char[] text, int index) {
        if (list != null && list.children != null && index >= 0 && index < list.children.size())
            list.children.setElementAt(text, index);
    }

    /**
     * The input field starts with one row (selectionEnd 1) and an empty buffer. borderColor is
     * used as the cursor color.
     */
    public static final ThemedTextArea createInputField(int x, int y, int w, int h, int maxChars, BitmapFont font, int cursorColor) {
        ThemedTextArea field = new ThemedTextArea();
        field.type = 2;
        field.font = font;
        field.height = x;
        field.paddingLeft = y;
        field.paddingTop = w;
        field.paddingRight = h;
        field.maxChars = maxChars;
        field.multiline = false;
        updateTextLayout(field, font);
        field.text = new char[maxChars];
        for (int i = 0; i < maxChars; i++)
            field.text[i] = ' ';
        field.borderColor = cursorColor;
        field.selectionEnd = 1;
        setColors(field, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return field;
    }

    public static final TextArea createLabel(int x, int y, String text, BitmapFont font, boolean focusBorder) {
        TextArea area = new TextArea();
        area.type = 4;
        area.font = font;
        area.hasFocusBorder = focusBorder;
        area.height = x;
        area.paddingLeft = y;
        setLabelText(area, text, false);
        setColors(area, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return area;
    }

    public static final TextArea createBorderlessLabel(int x, int y, String text, BitmapFont font, boolean transparent) {
        TextArea area = new TextArea();
        area.type = 4;
        area.font = font;
        area.hasFocusBorder = false;
        area.height = x;
        area.paddingLeft = y;
        area.scaleY = 0;
        area.scaleX = 0;
        area.focusable = false;
        area.drawable = false;
        setLabelText(area, text, false);
        if (transparent)
            setColors(area, -1, -1, -1, -1);
        else
            setColors(area, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return area;
    }

    public static final void updateLabel(TextArea area, String text, boolean alignRight) {
        setLabelText(area, text, alignRight);
    }

    public static final Component createScrollArrow(int x, int y, int w, int h, Component target) {
        Component arrow = new Component();
        arrow.type = 7;
        arrow.height = x;
        arrow.paddingLeft = y;
        arrow.paddingTop = w;
        arrow.paddingRight = h;
        arrow.parent = target;
        setColors(arrow, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return arrow;
    }

    /**
     * Sizes the label to fit text: its width is the longest line times cellWidth plus border and
     * padding on each side, capped at rectW; its height is the line count times cellHeight. Null
     * text is shown as "-".
     */
    public static final void setLabelText(TextArea area, String text, boolean alignRight) {
        area.type = 4;
        int oldWidth = area.paddingTop;
        int lines = 1;
        int column = 0;
        int longest = 0;
        if (text == null)
            text = "-";
        // column is counted before the newline test, so a line's width includes its '\n'. For
        // example "ab\ncd" measures 3, not 2.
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
        area.paddingTop = longest * area.font.cellWidth + 2 * area.scaleX + 2 * area.scaleY;
        if (area.paddingTop > rectW)
            area.paddingTop = rectW;
        area.paddingRight = lines * area.font.cellHeight + 2 * area.scaleX + 2 * area.scaleY;
        updateTextLayout(area, area.font);
        area.maxChars = text.length();
        area.text = null;
        System.gc();
        area.text = new char[area.maxChars];
        for (int i = 0; i < area.maxChars; i++)
            area.text[i] = ' ';
        area.multiline = false;
        area.cursor = 0;
        area.markerPos = 0;
        area.firstRow = 0;
        area.rowCount = 0;
        area.selectionEnd = 0;
        appendText(area, text);
        // If wrapping in appendChars made more rows than the newlines gave, the label grows by one
        // cellHeight per extra row.
        if (area.selectionEnd > lines)
            area.paddingRight += (area.selectionEnd - lines) * area.font.cellHeight;
        updateTextLayout(area, area.font);
        // keep the right edge in place when the width changed
        if (alignRight && area.paddingTop != oldWidth) {
            int delta = area.paddingTop - oldWidth;
            area.height -= delta;
        }
    }

    /**
     * Width from the current characters per row, plus border and padding on both sides.
     */
    public static final int getTextWidth(TextArea area) {
        return area.lineCount * area.font.cellWidth + 2 * (area.scaleY + area.scaleX);
    }

    public static final TextPanel createMenu(int x, int y, int w, int h, int count) {
        TextPanel menu = new TextPanel();
        menu.type = 5;
        menu.height = x;
        menu.paddingLeft = y;
        menu.paddingTop = w;
        menu.paddingRight = h;
        menu.scaleX = 0;
        menu.scaleY = 0;
        // count fixes the number of item slots; items are placed later with setMenuItem.
        menu.children = new Component[count];
        for (int i = 0; i < menu.children.length; i++)
            menu.children[i] = null;
        // Default navigation actions for the menu: left 6, up 1, right 5, down 2.
        setNeighbors(menu, 6, 1, 5, 2);
        setColors(menu, defaultNormalColor, defaultFocusColor, defaultExtraColor, defaultTextColor);
        return menu;
    }

    /**
     * Places each item at its position relative to the menu. offsetX/offsetY hold the offset the
     * item received last time; it is taken away before the new one is added, so calling this again
     * does not move items twice.
     */
    public static final void layoutMenu(TextPanel menu) {
        if (menu.children == null)
            return;
        int startX = menu.height + menu.scaleX + menu.scaleY;
        int startY = menu.paddingLeft + menu.scaleX + menu.scaleY;
        if (menu.textArea != null) {
            menu.textArea.height -= menu.textArea.offsetX;
            menu.textArea.paddingLeft -= menu.textArea.offsetY;
            int gap = menu.textArea.paddingLeft + menu.textArea.paddingRight + 1;
            menu.textArea.offsetX = startX;
            menu.textArea.offsetY = startY;
            menu.textArea.height += startX;
            menu.textArea.paddingLeft += startY;
            // Items start below the title, with one pixel between.
            startY += gap;
        }
        for (int i = 0; i < menu.children.length; i++) {
            if (menu.children[i] == null)
                continue;
            menu.children[i].height -= menu.children[i].offsetX;
            menu.children[i].paddingLeft -= menu.children[i].offsetY;
            menu.children[i].offsetX = startX;
            menu.children[i].offsetY = startY;
            menu.children[i].height += startX;
            menu.children[i].paddingLeft += startY;
            // An item is never placed above its own top offset.
            if (menu.children[i].paddingLeft < menu.children[i].offsetY)
                menu.children[i].paddingLeft = menu.children[i].offsetY;
        }
    }

    public static final void fitMenuSize(TextPanel menu, boolean fitWidth, boolean fitHeight) {
        int maxWidth = 0;
        int maxHeight = 0;
        int titleHeight = 0;

        if (menu.textArea != null)
            titleHeight = menu.textArea.paddingLeft - menu.textArea.offsetY + menu.textArea.paddingRight + 1;
        for (int i = 0; i < menu.children.length; i++) {
            if (menu.children[i] == null)
                continue;
            int itemWidth = menu.children[i].height - menu.children[i].offsetX + menu.children[i].paddingTop;
            int itemHeight = menu.children[i].paddingLeft - menu.children[i].offsetY + titleHeight + menu.children[i].paddingRight;
            if (itemWidth > maxWidth)
                maxWidth = itemWidth;
            if (itemHeight > maxHeight)
                maxHeight = itemHeight;
        }
        int needWidth = maxWidth + 2 * (menu.scaleY + menu.scaleX);
        int needHeight = maxHeight + 2 * (menu.scaleY + menu.scaleX);
        // The menu only grows unless a fit flag is set; with the flag it is set to the exact
        // needed size and may shrink.
        if (needWidth > menu.paddingTop || fitWidth)
            menu.paddingTop = needWidth;
        if (needHeight > menu.paddingRight || fitHeight)
            menu.paddingRight = needHeight;
    }

    /**
     * Clears the old item's highlight and then selects index. If that item cannot take focus, the
     * search goes forward with wrap-around when moving forward or wrapping last to first, and
     * backward otherwise. -1 clears the selection; any other out-of-range index falls back to 0.
     */
    public static final void setMenuSelection(TextPanel menu, int index) {
        if (menu.children == null)
            return;
        int previous = menu.selectedIndex;
        if (menu.selectedIndex >= 0 && menu.selectedIndex < menu.children.length && menu.children[menu.selectedIndex] != null)
            menu.children[menu.selectedIndex].visible = false;
        if (index >= 0 && index < menu.children.length) {
            menu.selectedIndex = index;
            if (menu.children[menu.selectedIndex] != null && menu.children[menu.selectedIndex].focusable) {
                menu.children[menu.selectedIndex].visible = true;
            } else if (index >= previous && (index != menu.children.length - 1 || previous != 0) || previous == menu.children.length - 1 && index == 0) {
                for (int step = 1; step < menu.children.length; step++) {
                    hoverWidget = menu.children[(menu.selectedIndex + step) % menu.children.length];
                    if (hoverWidget != null && hoverWidget.focusable) {
                        hoverWidget.visible = true;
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
                        hoverWidget.visible = true;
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

    public static final void setMenuItem(TextPanel menu, Component item, int index) {
        if (menu.children == null)
            return;
        int gap = 0;
        if (index < menu.children.length && index >= 0) {
            menu.children[index] = item;
            if (item != null) {
                menu.children[index].index = index;
                if (menu.textArea != null)
                    gap = menu.textArea.paddingLeft - menu.textArea.offsetY + menu.textArea.paddingRight + 1;
                int inset = menu.scaleX + menu.scaleY;
                item.height -= item.offsetX;
                item.paddingLeft -= item.offsetY;
                item.offsetX = menu.height + inset;
                item.offsetY = menu.paddingLeft + inset + gap;
                item.height += item.offsetX;
                item.paddingLeft += item.offsetY;
            }
        }
        // Selecting again refreshes the highlight when the slot that changed is the selected one.
        if (index >= 0 && index == getMenuSelection(menu))
            setMenuSelection(menu, index);
    }

    /**
     * The title is cut to fit the inner width with ".." at the end. titleX is worked out from the
     * title width before cutting, and the text needs at least two characters of room.
     */
    public static final void setMenuTitle(TextPanel menu, String title, BitmapFont font, int y) {
        int titleWidth = font.cellWidth * title.length();
        int titleHeight = font.cellHeight + 2;
        if (titleWidth > menu.paddingTop) {
            int maxChars = (menu.paddingTop - 2 * menu.scaleY - 2 * menu.scaleX) / font.cellWidth;
            title = new StringBuffer().append(title.substring(0, maxChars - 2)).append("..").toString();
        }
        int titleX = (menu.paddingTop - 2 * (menu.scaleX + menu.scaleY)) / 2 - titleWidth / 2;
        int titleY = y;
        if (menu.textArea == null) {
            menu.textArea = createTextBox(titleX, titleY, titleWidth, titleHeight, title, title.length(), font, true);
            setColors(menu.textArea, -1, -1, -1, -1);
        } else {
            clearText(menu.textArea);
            menu.textArea.maxChars = title.length();
            menu.textArea.text = null;
            System.gc();
            menu.textArea.text = new char[title.length()];
            menu.textArea.paddingTop = titleWidth;
            menu.textArea.paddingRight = titleHeight;
            setPosition((Component)menu.textArea, titleX, titleY);
        }
        setPadding((Component)menu.textArea, 0, 0);
        // Offsets are cleared after setText so that layoutMenu adds the menu position only once.
        setText(menu.textArea, title);
        menu.textArea.offsetX = 0;
        menu.textArea.offsetY = 0;
        layoutMenu(menu);
    }

    /**
     * The press goes to the menu first; the result is the first item whose activation flag was
     * set, found by consumeFlag, or -1.
     */
    public static final int pressMenuItem(TextPanel menu, int x, int y) {
        if (handleMenuKey(menu, x, y))
            for (int i = 0; i < menu.children.length; i++) {
                if (menu.children[i] instanceof TextArea && consumeFlag((TextArea)menu.children[i]))
                    return i;
            }
        return -1;
    }

    /**
     * Starts as an empty box whose width and height are only border and padding; setMenuItemText
     * makes it grow. itemSpacing is kept in offsetY and is the extra vertical space per row.
     */
    public static final TextPanel createNestedPanel(int x, int y, int border, int padding, int itemSpacing, int count, BitmapFont font) {
        TextPanel menu = createMenu(x, y, font.cellWidth, 2 * (padding + border), count);
        menu.paddingTop = 2 * (border + padding);
        menu.paddingRight = 2 * (border + padding);
        setPadding((Component)menu, border, padding);
        menu.font = font;
        menu.offsetY = itemSpacing;
        return menu;
    }

    /**
     * Puts a label into slot index, or shows an item again if it was hidden. The row's y position
     * counts only the enabled items before it. The menu grows by one row when an item is added or
     * shown again, and grows in width when the label is wider. keepWidth and keepHeight move the
     * menu so its right edge or bottom edge stays where it was.
     */
    public static final void setMenuItemText(TextPanel menu, String text, int index, boolean keepWidth, boolean keepHeight) {
        if (menu == null || menu.children == null || menu.font == null || index >= menu.children.length || index < 0)
            return;
        int shift = 0;
        int extra = 0;
        int itemHeight = menu.font.cellHeight + menu.offsetY;
        int heightAdjust = 0;
        for (int i = 0; i < index; i++) {
            if (menu.children[i] != null && menu.children[i].enabled)
                heightAdjust++;
        }
        int top = heightAdjust * itemHeight;
        TextArea area = null;
        if (menu.children[index] == null) {
            area = createLabel(0, top, text, menu.font, false);
            setPadding((Component)area, 0, menu.offsetY / 2);
            setMenuItem(menu, area, index);
            shift = 1;
        } else {
            area = (TextArea)menu.children[index];
            if (text != null)
                setLabelText(area, text, false);
            else
                area.paddingTop = getTextWidth(area);
            area.paddingLeft = menu.paddingLeft + top + menu.scaleX + menu.scaleY;
            if (!area.enabled) {
                area.enabled = true;
                area.focusable = true;
                area.drawable = true;
                shift = 1;
            }
        }
        if (shift != 0) {
            int delta = itemHeight;
            menu.paddingRight += delta;
            for (int i = index + 1; i < menu.children.length; i++) {
                if (menu.children[i] != null)
                    menu.children[i].paddingLeft += delta;
            }
            if (keepHeight) {
                menu.paddingLeft -= delta;
                extra = 1;
            }
        }
        int inner;
        // Every enabled item gets the widest label's width, so highlight bars line up. A narrower
        // new label is widened to the inner width.
        if ((inner = menu.paddingTop - 2 * (menu.scaleY + menu.scaleX)) < area.paddingTop) {
            menu.paddingTop = area.paddingTop + 2 * (menu.scaleY + menu.scaleX);
            for (int i = 0; i < menu.children.length; i++) {
                if (menu.children[i] != null && menu.children[i].enabled)
                    menu.children[i].paddingTop = area.paddingTop;
            }
            if (keepWidth) {
                menu.height -= area.paddingTop - inner;
                extra = 1;
            }
        } else if (inner > area.paddingTop) {
            area.paddingTop = inner;
        }
        if (extra != 0)
            layoutMenu(menu);
    }

    /**
     * Hides an enabled item and shrinks the menu by one row, and in width if the widest remaining
     * label is narrower. The slot stays filled, and setMenuItemText can show it again.
     */
    public static final void removeMenuItem(TextPanel menu, int index, boolean keepWidth, boolean keepHeight) {
        if (menu == null || menu.children == null || menu.font == null || index >= menu.children.length || index < 0)
            return;
        int changed = 0;
        if (menu.children[index] != null && menu.children[index].enabled) {
            int maxWidth = 1;
            for (int i = 0; i < menu.children.length; i++) {
                if (menu.children[i] == null || !menu.children[i].enabled || i == index)
                    continue;
                int width = getTextWidth((TextArea)menu.children[i]);
                if (maxWidth < width)
                    maxWidth = width;
            }
            int newWidth;
            if ((newWidth = maxWidth + 2 * (menu.scaleY + menu.scaleX)) < menu.paddingTop) {
                if (keepWidth) {
                    menu.height += menu.paddingTop - newWidth;
                    changed = 1;
                }
                menu.paddingTop = newWidth;
                for (int i = 0; i < menu.children.length; i++) {
                    // The test uses menu.enabled rather than the item's own flag.
                    if (menu.children[i] != null && menu.enabled && i != index)
                        menu.children[i].paddingTop = maxWidth;
                }
            }
            int itemHeight = menu.font.cellHeight + menu.offsetY;
            menu.paddingRight -= itemHeight;
            for (int i = index + 1; i < menu.children.length; i++) {
                if (menu.children[i] == null)
                    continue;
                menu.children[i].paddingLeft -= itemHeight;
                // The same top limit that layoutMenu uses.
                if (menu.children[i].offsetY > menu.children[i].paddingLeft)
                    menu.children[i].paddingLeft = menu.children[i].offsetY;
            }
            if (keepHeight) {
                menu.paddingLeft += itemHeight;
                changed = 1;
            }
            menu.children[index].focusable = false;
            menu.children[index].drawable = false;
            menu.children[index].enabled = false;
            if (changed != 0)
                layoutMenu(menu);
        }
    }

    public static final void clearMenuItems(TextPanel menu, boolean keepWidth, boolean keepHeight) {
        if (menu == null || menu.children == null)
            return;
        for (int i = 0; i < menu.children.length; i++)
            removeMenuItem(menu, i, keepWidth, keepHeight);
    }

    public static final void setPosition(Component component, int x, int y) {
        component.height = x;
        component.paddingLeft = y;
        if (component.type == 5)
            layoutMenu((TextPanel)component);
    }

    /**
     * The border is at most half the width. Padding fills what is left after the border on both
     * sides. Negative values become 0. Text components then lay out their text again.
     */
    public static final void setPadding(Component component, int border, int padding) {
        if (border < 0) {
            component.scaleX = 0;
        } else if (border <= component.paddingTop / 2 && border <= component.paddingTop / 2) {
            component.scaleX = border;
        } else if (component.paddingTop > component.paddingTop) {
            component.scaleX = component.paddingTop / 2;
        } else {
            component.scaleX = component.paddingTop / 2;
        }
        if (padding < 0) {
            component.scaleY = 0;
        } else if (padding <= component.paddingTop - 2 * component.scaleX && padding <= component.paddingTop - 2 * component.scaleX) {
            component.scaleY = padding;
        } else if (component.paddingTop > component.paddingTop) {
            component.scaleY = component.paddingTop - 2 * component.scaleX;
        } else {
            component.scaleY = component.paddingTop - 2 * component.scaleX;
        }
        if (component.type != 1 && component.type != 2) {
            if (component.type == 4) {
                component.paddingTop = ((TextArea)component).lineCount * ((TextArea)component).font.cellWidth + 2 * component.scaleX + 2 * component.scaleY;
                component.paddingRight = ((TextArea)component).font.cellHeight + 2 * component.scaleX + 2 * component.scaleY;
                updateTextLayout((TextArea)component, ((TextArea)component).font);
                return;
            }
            if (component.type == 5) {
                layoutMenu((TextPanel)component);
                return;
            }
            if (component.type == 6) {
                updateListLayout((TileMap)component, ((TileMap)component).font);
                setListSelection((TileMap)component, ((TileMap)component).tileHeight);
            }
        } else {
            // Keeps the scroll position in characters, fills the text in again with the new row
            // width, and then scrolls back to that position.
            int firstChar = ((TextArea)component).rowCount;
            updateTextLayout((TextArea)component, ((TextArea)component).font);
            char[] content;
            if ((content = getTextContent((TextArea)component)) != null) {
                replaceChars((TextArea)component, content);
                scrollToRow((TextArea)component, firstChar);
            }
        }
    }

    /**
     * -1 in any slot means nothing is painted in that slot; paintBackground checks for it.
     */
    public static final void setColors(Component component, int border, int focusBorder, int fill, int focusFill) {
        component.backColor = border;
        component.foreColor = focusBorder;
        component.posX = fill;
        component.posY = focusFill;
    }

    public static final void centerHorizontally(Component component, int x, int w) {
        component.height = x + w / 2 - component.paddingTop / 2;
        if (component.type == 5)
            layoutMenu((TextPanel)component);
    }

    public static final void center(Component component, int x, int y, int w, int h) {
        component.height = x + w / 2 - component.paddingTop / 2;
        component.paddingLeft = y + h / 2 - component.paddingRight / 2;
        if (component.type == 5)
            layoutMenu((TextPanel)component);
    }

    /**
     * Single slot: only the colors of one component can be saved at a time, and paintMenu relies
     * on that by restoring right after each item.
     */
    public static final void saveColors(Component component) {
        savedBorderColor = component.backColor;
        savedFillColor = component.foreColor;
        savedTextColor = component.posX;
        savedFocusFillColor = component.posY;
    }

    public static final void restoreColors(Component component) {
        component.backColor = savedBorderColor;
        component.foreColor = savedFillColor;
        component.posX = savedTextColor;
        component.posY = savedFocusFillColor;
    }

    // multi-tap characters for keys 0-9; row 10 belongs to '#'
    public static final void initKeyTable() {
        keyTable = new char[11][];
        keyTable[0] = new char[15];
        keyTable[1] = new char[2];
        keyTable[2] = new char[5];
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
     * Sends a key to the handler for the component's type. Components that are not drawable always
     * return false.
     */
    public static final boolean handleKey(Component component, int action, int key) {
        if (!component.drawable)
            return false;
        switch (component.type) {
            case 0:
                return false;
            case 1:
                return handleTextKey((TextArea)component, action, key);
            case 2:
                return handleInputKey((ThemedTextArea)component, action, key);
            case 4:
                return handleTextBoxKey((TextArea)component, action, key);
            case 5:
                return handleMenuKey((TextPanel)component, action, key);
            case 6:
                return handleListKey((TileMap)component, action, key);
            case 7:
                return handleChildKey(component, action, key);
            default:
                return false;
        }
    }

    /**
     * The selected item gets the first chance. Its four neighbour actions move focus only when the
     * neighbour is really in the menu at its index slot. Non-focusable drawable items come next.
     * Otherwise up and down move to the previous item and left and right to the next, wrapping at
     * both ends.
     */
    public static final boolean handleMenuKey(TextPanel menu, int action, int key) {
        int current;
        if ((current = getMenuSelection(menu)) == -1 || menu.children == null)
            return false;
        boolean handled = false;
        hoverWidget = menu.children[current];
        if (hoverWidget != null) {
            if (action == hoverWidget.boundsLeft) {
                // Note the crossed pairing: the boundsLeft action follows rightNeighbour, and so
                // on for the other three.
                if (hoverWidget.rightNeighbour != null && hoverWidget.rightNeighbour.focusable && hoverWidget.rightNeighbour.index < menu.children.length) {
                    hitIndex = hoverWidget.rightNeighbour.index;
                    if (menu.children[hitIndex] != null && menu.children[hitIndex].equals(hoverWidget.rightNeighbour)) {
                        setMenuSelection(menu, hitIndex);
                        handled = true;
                    }
                }
            } else if (action == hoverWidget.boundsRight) {
                if (hoverWidget.upNeighbour != null && hoverWidget.upNeighbour.focusable && hoverWidget.upNeighbour.index < menu.children.length) {
                    hitIndex = hoverWidget.upNeighbour.index;
                    if (menu.children[hitIndex] != null && menu.children[hitIndex].equals(hoverWidget.upNeighbour)) {
                        setMenuSelection(menu, hitIndex);
                        handled = true;
                    }
                }
            } else if (action == hoverWidget.boundsTop) {
                if (hoverWidget.downNeighbour != null && hoverWidget.downNeighbour.focusable && hoverWidget.downNeighbour.index < menu.children.length) {
                    hitIndex = hoverWidget.downNeighbour.index;
                    if (menu.children[hitIndex] != null && menu.children[hitIndex].equals(hoverWidget.downNeighbour)) {
                        setMenuSelection(menu, hitIndex);
                        handled = true;
                    }
                }
            } else if (action == hoverWidget.boundsBottom) {
                if (hoverWidget.leftNeighbour != null && hoverWidget.leftNeighbour.focusable && hoverWidget.leftNeighbour.index < menu.children.length) {
                    hitIndex = hoverWidget.leftNeighbour.index;
                    if (menu.children[hitIndex] != null && menu.children[hitIndex].equals(hoverWidget.leftNeighbour)) {
                        setMenuSelection(menu, hitIndex);
                        handled = true;
                    }
                }
            }
            if (!handled)
                handled = handleKey(hoverWidget, action, key);
        }
        // Each drawable, non-focusable item gets the key; the key counts as handled if any of them
        // handled it.
        if (!handled)
            for (hitIndex = 0; hitIndex < menu.children.length; hitIndex++) {
                if (menu.children[hitIndex] != null && !menu.children[hitIndex].focusable && menu.children[hitIndex].drawable)
                    handled = handleKey(menu.children[hitIndex], action, key) || handled;
            }
        if (!handled)
            if (action == menu.boundsTop || action == menu.boundsBottom) {
                if (current - 1 < 0) {
                    setMenuSelection(menu, menu.children.length - 1);
                } else {
                    setMenuSelection(menu, getMenuSelection(menu) - 1);
                }
            } else if (action == menu.boundsLeft || action == menu.boundsRight) {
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

    public static final boolean handleTextKey(TextArea area, int action, int key) {
        boolean handled = true;
        switch (key) {
            // Key codes 53 ('5') and 50 ('2') scroll by one row.
            case 53:
                scrollForward(area, 1);
                break;

            case 50:
                scrollBack(area, 1);
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    public static final boolean handleInputKey(ThemedTextArea field, int action, int key) {
        boolean handled = true;
        // When clipped is set, only digits are typed: each press puts its digit straight in and
        // moves the cursor, with no multi-tap.
        if (field.clipped) {
            if (key >= 48 && key <= 57) {
                // cursor is the text length and paddingX the edit position. Text after the edit
                // position moves right by one to make space.
                if (field.cursor < field.maxChars) {
                    field.cursor++;
                    int start = field.paddingX;
                    for (int i = field.cursor - 1; start < i; i--)
                        field.text[i] = field.text[i - 1];

                    field.text[field.paddingX] = ' ';
                }
                field.text[field.paddingX] = (char)key;
                if (field.cursor == field.paddingX)
                    field.cursor++;
                advanceCursor(field);
            } else if (key == 42 || key == -8) {
                // A single character at position 0 is blanked in place; otherwise the character
                // before the edit position is removed and the rest moves left.
                if (field.paddingX == 0 && field.cursor == 1) {
                    field.text[field.paddingX] = ' ';
                    if (field.paddingX == field.cursor - 1 && field.cursor > 0)
                        field.cursor--;
                } else if (field.paddingX != 0) {
                    int from = field.paddingX - 1;
                    int last = field.cursor - 1;
                    while (from < last) {
                        field.text[from] = field.text[from + 1];
                        from++;
                    }
                    field.text[last] = ' ';
                    field.cursor--;
                    field.paddingX--;
                    adjustScrollForCursor(field, field.paddingX + 1);
                }
            } else {
                switch (action) {
                    case 2:
                        if (field.paddingX - 1 >= 0) {
                            field.paddingX--;
                            adjustScrollForCursor(field, field.paddingX + 1);
                        }
                        break;

                    case 5:
                        if (field.paddingX + 1 <= field.cursor)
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
        // Multi-tap: pressing the same key again within 750 ms moves to the next character of that
        // key. Another key ends the pending character and moves on first.
        if (System.currentTimeMillis() - ThemedTextArea.lastTickTime < 750L) {
            if (field.textColor == key) {
                field.shadowOffset++;
            } else {
                field.shadowOffset = 0;
                if (field.shadowEnabled && (key >= 48 && key <= 57 || key == 35))
                    advanceCursor(field);
            }
        } else {
            field.shadowOffset = 0;
            field.locked = false;
        }
        field.textColor = key;
        // Only digits and '#' (35) type; '*' (42) and -8 delete.
        if (key != 42 && key >= 48 && key <= 57 || key == 35) {
            ThemedTextArea.lastTickTime = System.currentTimeMillis();
            field.locked = true;
            field.visibleFlag = true;
            ThemedTextArea.startTime = ThemedTextArea.lastTickTime;
            // A new character makes space only on the first press; later presses change that same
            // character in place.
            if (field.shadowOffset == 0 && field.cursor < field.maxChars) {
                field.cursor++;
                int start = field.paddingX;
                for (int i = field.cursor - 1; start < i; i--)
                    field.text[i] = field.text[i - 1];

                field.text[field.paddingX] = ' ';
            }
            if (key != 35) {
                key -= 48;
                field.text[field.paddingX] = keyTable[key][field.shadowOffset % keyTable[key].length];
            } else {
                field.text[field.paddingX] = keyTable[10][field.shadowOffset % keyTable[10].length];
            }
            if (field.cursor == field.paddingX)
                field.cursor++;
            field.shadowEnabled = true;
        } else if (key == 42 || key == -8) {
            // During multi-tap the pending character is blanked instead of removing the character
            // before the cursor.
            if (field.shadowEnabled || field.paddingX == 0 && field.cursor == 1) {
                field.text[field.paddingX] = ' ';
                if (field.paddingX == field.cursor - 1 && field.cursor > 0)
                    field.cursor--;
            } else if (field.paddingX != 0) {
                int from = field.paddingX - 1;
                int last = field.cursor - 1;
                while (from < last) {
                    field.text[from] = field.text[from + 1];
                    from++;
                }
                field.text[last] = ' ';
                field.cursor--;
                field.paddingX--;
                adjustScrollForCursor(field, field.paddingX + 1);
            }
            field.shadowEnabled = false;
        } else {
            switch (action) {
                case 2:
                    if (field.paddingX - 1 >= 0) {
                        field.paddingX--;
                        adjustScrollForCursor(field, field.paddingX + 1);
                    }
                    break;

                case 5:
                    if (field.paddingX + 1 <= field.cursor)
                        advanceCursor(field);
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    public static final boolean handleTextBoxKey(TextArea area, int action, int key) {
        boolean handled = true;
        switch (action) {
            case 8:
                area.dirty = true;
                break;

            default:
                handled = false;
                break;
        }
        // UNSET_POSITION as a key code also counts as activation.
        if (key == Component.UNSET_POSITION) {
            area.dirty = true;
            handled = true;
        }
        return handled;
    }

    public static final boolean handleChildKey(Component component, int action, int key) {
        boolean handled = true;
        switch (action) {
            case 6:
                if (component.parent.type == 6)
                    selectNext((TileMap)component.parent);
                break;

            case 1:
                if (component.parent.type == 6)
                    selectPrevious((TileMap)component.parent);
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    public static final boolean handleListKey(TileMap list, int action, int key) {
        boolean handled = true;
        switch (action) {
            case 6:
                selectNext(list);
                break;

            case 1:
                selectPrevious(list);
                break;

            default:
                handled = false;
                break;
        }
        if (key == Component.UNSET_POSITION)
            handled = true;
        return handled;
    }

    public static final void setText(TextArea area, String text) {
        clearText(area);
        appendChars(area, text.toCharArray());
    }

    public static final void replaceChars(TextArea area, char[] text) {
        clearText(area);
        appendChars(area, text);
    }

    public static final void appendText(TextArea area, String text) {
        if (text != null && text.length() > 0)
            appendChars(area, text.toCharArray());
    }

    /**
     * Writes text at cursor, counting rows in selectionEnd and the current column in markerPos.
     * Unless wordWrap is set, a word that would cross the line width is moved down by turning the
     * last space into '\n'. When the buffer is full, older text is dropped from the front, cut at
     * a word when wordWrap is off, and the scroll position is reset to the top.
     */
    public static final void appendChars(TextArea area, char[] text) {
        int wrapped = 0;
        if (text == null || text.length <= 0)
            return;
        int lastSpaceIndex = -1;
        int take;
        if (text.length > area.maxChars) {
            take = area.maxChars;
        } else {
            take = text.length;
        }
        if (take > 0) {
            int shift;
            // not enough room: drop text from the front, cutting at a word boundary
            if ((shift = area.maxChars - area.cursor - take) < 0) {
                int from = shift * -1;
                if (!area.wordWrap)
                    while (from < area.text.length && area.text[from] != ' ' && area.text[from] != '\n' && area.text[from - 1] != ' ' && area.text[from - 1] != '\n')
                        from++;
                wrapped = 1;
                int column = 0;
                area.selectionEnd = 1;
                // Rows are counted again over the text that remains after the shift.
                for (int j = 0; j < area.maxChars - take && j + from < area.text.length; j++) {
                    area.text[j] = area.text[j + from];
                    column++;
                    if (!area.wordWrap) {
                        if (area.text[j] == ' ')
                            lastSpaceIndex = column;
                        if (column == area.lineCount && j + 1 < area.text.length && area.text[j] != ' ' && area.text[j] != '\n' && area.text[j + 1] != ' ' && area.text[j + 1] != '\n' && lastSpaceIndex > 0) {
                            column = area.lineCount - lastSpaceIndex;
                            area.text[j - column] = '\n';
                            area.selectionEnd++;
                            lastSpaceIndex = -1;
                        }
                    }
                    if (area.text[j] == '\n' || column == area.lineCount + 1) {
                        area.selectionEnd++;
                        lastSpaceIndex = -1;
                        if (area.text[j] == '\n' && column == area.lineCount + 1) {
                            column = 0;
                            area.selectionEnd++;
                        } else if (area.text[j] != '\n' && column == area.lineCount + 1) {
                            column = 1;
                        } else if (area.text[j] == '\n' && column != area.lineCount + 1) {
                            column = 0;
                        }
                    }
                }
                area.cursor -= from;
                if (column == 0) {
                    column = lineLengthAt(area, area.cursor - 1);
                    area.selectionEnd--;
                }
                area.markerPos = column;
            }
            int markerPos = area.markerPos;
            if (area.selectionEnd <= 0)
                area.selectionEnd = 1;
            // take is never more than maxChars, so only the first maxChars characters of very long
            // text are used.
            for (int j = 0; j < take && j < text.length && area.cursor + j < area.maxChars; j++) {
                markerPos++;
                area.text[area.cursor + j] = text[j];
                if (!area.wordWrap) {
                    if (text[j] == ' ')
                        lastSpaceIndex = markerPos;
                    if (markerPos == area.lineCount && area.cursor + j + 1 < area.text.length && text[j] != ' ' && text[j] != '\n' && j + 1 < text.length && text[j + 1] != ' ' && text[j + 1] != '\n' && lastSpaceIndex > 0) {
                        markerPos = area.lineCount - lastSpaceIndex;
                        area.text[area.cursor + j - markerPos] = '\n';
                        area.selectionEnd++;
                        lastSpaceIndex = -1;
                    }
                }
                // A row ends after lineCount characters, or after the character that follows a
                // '\n'.
                if (markerPos == area.lineCount + 1 || (area.cursor + j - 1 >= 0 && area.text[area.cursor + j - 1] == '\n')) {
                    area.selectionEnd++;
                    markerPos = 1;
                    lastSpaceIndex = -1;
                }
            }
            area.markerPos = markerPos;
            area.cursor += take;
        }
        if (wrapped != 0) {
            area.rowCount = 0;
            area.firstRow = 0;
        }
        if (area.multiline)
            ensureCursorVisible(area);
    }

    private static void ensureCursorVisible(TextArea area) {
        int extra;
        if ((extra = area.selectionEnd - area.firstRow - area.scrollOffset) > 0)
            scrollForward(area, extra);
    }

    /**
     * Scrolls from the top until the first visible character reaches row, and then goes back one
     * row if it went past.
     */
    private static void scrollToRow(TextArea area, int row) {
        area.firstRow = 0;
        area.rowCount = 0;
        while (area.rowCount < row && area.firstRow < area.selectionEnd - 1)
            scrollForward(area, 1);
        if (area.rowCount > row && area.firstRow > 0)
            scrollBack(area, 1);
    }

    /**
     * Moves the first visible row down by up to rows rows, never past the last row. A row ends at
     * '\n' or after lineCount characters. rowCount is the index of the first visible character;
     * firstRow counts rows.
     */
    public static final void scrollForward(TextArea area, int rows) {
        int steps = area.selectionEnd - area.firstRow - 1;
        if (rows < steps)
            steps = rows;
        int width = 1;
        int pos = area.rowCount;
        while (steps > 0 && area.rowCount >= 0 && pos + width <= area.cursor && pos + width - 1 < area.text.length) {
            if (area.text[pos + width - 1] == '\n' || width == area.lineCount) {
                area.rowCount = pos + width;
                area.firstRow++;
                pos += width;
                steps--;
                width = 1;
                continue;
            }
            width++;
        }
    }

    /**
     * Moves the first visible row up by up to rows rows, scanning backward for '\n' or a full row.
     * Reaching index 0 resets to the top.
     */
    public static final void scrollBack(TextArea area, int rows) {
        int remaining = area.firstRow;
        if (rows < remaining)
            remaining = rows;
        if (remaining <= 0 || area.rowCount <= 0)
            return;
        int step = 1;
        area.rowCount--;
        if (area.rowCount == 0)
            area.firstRow = 0;
        int pos = area.rowCount;
        int limit = area.lineCount;
        while (remaining > 0 && area.rowCount > 0) {
            if (pos - step > 0 && area.text[pos] == '\n' && step == 1)
                limit = lineLengthAt(area, pos);
            if (pos - step < 0) {
                area.rowCount = 0;
                area.firstRow = 0;
            } else if (area.text[pos - step] == '\n' || step == limit) {
                area.rowCount = pos - step + 1;
                area.firstRow--;
                pos -= step;
                remaining--;
                step = 1;
                limit = area.lineCount;
            } else {
                step++;
            }
        }
    }

    /**
     * Returns the length of the visual row around index: the column of index within its line
     * (modulo lineCount) counted on to the row end, at most lineCount. A '\n' gives 1 and an index
     * out of range gives 0.
     */
    private static int lineLengthAt(TextArea area, int index) {
        if (index >= 0 && index < area.cursor && index < area.text.length) {
            if (area.text[index] == '\n')
                return 1;
            int length = 0;
            int i = index - 1;
            while (i >= 0 && area.text[i] != '\n') {
                length++;
                i--;
            }
            int column = length % area.lineCount;
            column++;
            while (index + 1 < area.cursor && area.text[index] != '\n' && column < area.lineCount) {
                column++;
                index++;
            }
            return column;
        }
        return 0;
    }

    public static final void clearText(TextArea area) {
        if (area.type == 2) {
            clearInput((ThemedTextArea)area);
        } else {
            if (area.text != null)
                for (int i = 0; i < area.cursor && i < area.text.length; i++)
                    area.text[i] = ' ';
            area.cursor = 0;
            area.markerPos = 0;
            area.firstRow = 0;
            area.rowCount = 0;
            area.selectionEnd = 0;
        }
    }

    /**
     * Ends any pending multi-tap and moves the edit position right, stopping at the last character
     * of the buffer. The text length grows if the edit position moves past the end.
     */
    public static final void advanceCursor(ThemedTextArea field) {
        field.shadowEnabled = false;
        field.locked = false;
        if (field.maxChars == field.paddingX + 1)
            return;
        field.paddingX++;
        if (field.cursor < field.paddingX)
            field.cursor++;
        adjustScrollForCursor(field, field.paddingX - 1);
    }

    /**
     * paddingY is the cursor's row. Moving across a multiple of lineCount changes the row, and the
     * view scrolls to keep that row visible.
     */
    private static void adjustScrollForCursor(ThemedTextArea field, int previous) {
        if (field.paddingX < previous) {
            if (previous % field.lineCount == 0 && field.paddingX != 0)
                field.paddingY--;
        } else if (field.paddingX % field.lineCount == 0) {
            field.paddingY++;
            if (field.paddingY > field.selectionEnd - 1)
                field.selectionEnd++;
        }
        if (field.paddingY - field.firstRow >= field.scrollOffset) {
            scrollForward(field, 1);
        } else if (field.paddingY < field.firstRow) {
            scrollBack(field, 1);
        }
    }

    public static final void moveCursorToLineEnd(ThemedTextArea field) {
        field.shadowEnabled = false;
        field.locked = false;
        // The row's first index plus the row's length, which lineLengthAt gives.
        field.paddingX += lineLengthAt(field, field.paddingX) - field.paddingX % field.lineCount;
    }

    public static final char[] getInputText(ThemedTextArea field) {
        char[] copy = null;
        if (field.cursor > 0) {
            copy = new char[field.cursor];
            for (int i = 0; i < field.cursor; i++)
                copy[i] = field.text[i];

        }
        return copy;
    }

    public static final char[] getTextContent(TextArea area) {
        char[] copy = null;
        if (area.cursor > 0) {
            copy = new char[area.cursor];
            for (int i = 0; i < area.cursor; i++)
                copy[i] = area.text[i];

        }
        return copy;
    }

    public static final void clearInput(ThemedTextArea field) {
        for (int i = 0; i < field.cursor; i++)
            field.text[i] = ' ';

        field.paddingX = 0;
        field.cursor = 0;
        field.paddingY = 0;
        field.shadowEnabled = false;
        field.markerPos = 0;
        field.firstRow = 0;
        field.rowCount = 0;
        field.selectionEnd = 0;
    }

    /**
     * Bar width is innerWidth*value/max; for example an inner width of 50 with value 3 of 10 gives
     * 15.
     */
    public static final void paintProgressBar(Graphics graphics, Component component, int value, int max) {
        paintComponent(graphics, component, true);
        saveGraphicsState(graphics);
        graphics.setClip(component.height, component.paddingLeft, component.paddingTop, component.paddingRight);
        graphics.setColor(component.foreColor);
        if (value > 0 && max > 0)
            graphics.fillRect(component.height + component.scaleX, component.paddingLeft + component.scaleX, (component.paddingTop - 2 * component.scaleX) * value / max, component.paddingRight - 2 * component.scaleX);
        restoreGraphicsState(graphics);
    }

    /**
     * Disabled components are not painted. Pass wrapState = false when the caller already saved
     * the Graphics state, because saves do not nest.
     */
    public static final void paintComponent(Graphics graphics, Component component, boolean wrapState) {
        if (graphics == null || !component.enabled)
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
                if (component.visible) {
                    blinkingField = (ThemedTextArea)component;
                    frameTime = System.currentTimeMillis();
                    // The cursor blinks every 400 ms, timed by a static shared by all input
                    // fields.
                    if (frameTime - ThemedTextArea.startTime > 400L) {
                        blinkingField.visibleFlag = !blinkingField.visibleFlag;
                        ThemedTextArea.startTime = frameTime;
                    }
                    if ((blinkingField.visibleFlag || blinkingField.locked) && blinkingField.scrollable)
                        paintCursor(graphics, blinkingField);
                    if (!blinkingField.animated)
                        break;
                    // Within 750 ms of a multi-tap press the character popup is shown; after that
                    // only the help line is shown, once there is text.
                    if (frameTime - ThemedTextArea.lastTickTime < 750L && !blinkingField.clipped) {
                        paintTextField(graphics, blinkingField, false);
                        break;
                    }
                    if (blinkingField.cursor > 0 && !blinkingField.clipped)
                        paintTextField(graphics, blinkingField, true);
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

    public static final void paintBackground(Graphics graphics, Component component) {
        graphics.setClip(component.height, component.paddingLeft, component.paddingTop, component.paddingRight);
        // visible marks the focused state and switches to the focus colors. With a thick border
        // and no fill color, the border is drawn as nested rectangles; with a fill color it is one
        // full fill, which the inner fill then paints over.
        if (!component.visible) {
            if (component.scaleX > 0 && component.backColor != -1) {
                graphics.setColor(component.backColor);
                if (component.scaleX == 1) {
                    graphics.drawRect(component.height, component.paddingLeft, component.paddingTop - 1, component.paddingRight - 1);
                } else if (component.posX == -1) {
                    for (loopIndex = 0; loopIndex < component.scaleX; loopIndex++)
                        graphics.drawRect(component.height + loopIndex, component.paddingLeft + loopIndex, component.paddingTop - 2 * loopIndex - 1, component.paddingRight - 2 * loopIndex - 1);

                } else {
                    graphics.fillRect(component.height, component.paddingLeft, component.paddingTop, component.paddingRight);
                }
            }
            if (component.posX != -1) {
                graphics.setColor(component.posX);
                graphics.fillRect(component.height + component.scaleX, component.paddingLeft + component.scaleX, component.paddingTop - 2 * component.scaleX, component.paddingRight - 2 * component.scaleX);
            }
        } else {
            if (component.scaleX > 0 && component.foreColor != -1) {
                graphics.setColor(component.foreColor);
                if (component.scaleX == 1) {
                    graphics.drawRect(component.height, component.paddingLeft, component.paddingTop - 1, component.paddingRight - 1);
                } else if (component.posY == -1) {
                    for (loopIndex = 0; loopIndex < component.scaleX; loopIndex++)
                        graphics.drawRect(component.height + loopIndex, component.paddingLeft + loopIndex, component.paddingTop - 2 * loopIndex - 1, component.paddingRight - 2 * loopIndex - 1);

                } else {
                    graphics.fillRect(component.height, component.paddingLeft, component.paddingTop, component.paddingRight);
                }
            }
            if (component.posY != -1) {
                graphics.setColor(component.posY);
                graphics.fillRect(component.height + component.scaleX, component.paddingLeft + component.scaleX, component.paddingTop - 2 * component.scaleX, component.paddingRight - 2 * component.scaleX);
            }
        }
    }

    public static final void paintText(Graphics graphics, TextArea area) {
        if (area.font == null || area.text == null)
            return;
        charIndex = area.rowCount;
        charOffset = 0;
        // With autoScroll each row is centered: half the spare inner width is added to the left.
        if (area.autoScroll) {
            glyphSpan = lineLengthAt(area, charIndex) * area.font.cellWidth;
            rowPadding = (area.paddingTop - 2 * (area.scaleX + area.scaleY) - glyphSpan) / 2;
        } else {
            rowPadding = 0;
        }
        paintX = area.height + area.scaleX + area.scaleY + rowPadding;
        paintY = area.paddingLeft + area.scaleX + area.scaleY;
        if (area.centered) {
            charCount = area.selectionEnd * area.font.cellHeight;
            cellIndex = area.paddingRight - 2 * (area.scaleX + area.scaleY);
            if (cellIndex > charCount)
                paintY += (cellIndex - charCount) / 2;
        }
        rowCounter = 0;
        while (charIndex < area.cursor && rowCounter < area.scrollOffset) {
            if (area.text[charIndex] == '\n') {
                rowCounter++;
                charIndex++;
                if (area.autoScroll && charIndex < area.cursor) {
                    glyphSpan = lineLengthAt(area, charIndex) * area.font.cellWidth;
                    rowPadding = (area.paddingTop - 2 * (area.scaleX + area.scaleY) - glyphSpan) / 2;
                }
                paintX = area.height + area.scaleX + area.scaleY + rowPadding;
                paintY += area.font.cellHeight;
                charOffset = 0;
                continue;
            }
            // When editable is set, characters are shown as '*', except the pending multi-tap
            // character under the cursor.
            if (!area.editable) {
                area.font.drawChar(graphics, area.text[charIndex], paintX, paintY);
            } else if (area.type == 2 && ((ThemedTextArea)area).locked && charIndex == ((ThemedTextArea)area).paddingX) {
                area.font.drawChar(graphics, area.text[charIndex], paintX, paintY);
            } else {
                area.font.drawChar(graphics, '*', paintX, paintY);
            }
            charIndex++;
            charOffset++;
            if (charOffset % area.lineCount == 0) {
                if (area.autoScroll && charIndex < area.cursor) {
                    glyphSpan = lineLengthAt(area, charIndex) * area.font.cellWidth;
                    rowPadding = (area.paddingTop - 2 * (area.scaleX + area.scaleY) - glyphSpan) / 2;
                }
                paintX = area.height + area.scaleX + area.scaleY + rowPadding;
                paintY += area.font.cellHeight;
                rowCounter++;
                charOffset = 0;
                continue;
            }
            paintX += area.font.cellWidth;
        }
    }

    private static void paintCursor(Graphics graphics, ThemedTextArea field) {
        if (field.font == null)
            return;
        // A pending multi-tap character is committed once 750 ms pass without a keypress, even if
        // no key arrives.
        if (field.shadowEnabled && System.currentTimeMillis() - ThemedTextArea.lastTickTime >= 750L) {
            advanceCursor(field);
            blinkingField.locked = false;
            blinkingField.visibleFlag = true;
            ThemedTextArea.startTime = frameTime;
        }
        graphics.setColor(field.borderColor);
        boxX = field.scaleX + field.scaleY;
        paintX = field.height + boxX + field.paddingX % field.lineCount * field.font.cellWidth - 1;
        paintY = field.paddingLeft + boxX + (field.paddingY - field.firstRow) * field.font.cellHeight - 1;
        graphics.setClip(paintX, paintY, field.font.cellWidth + 2, field.font.cellHeight + 2);
        // A thin two-pixel bar is drawn as the insert cursor; a box is drawn around a pending
        // multi-tap character.
        if (!field.locked) {
            graphics.drawLine(paintX, paintY, paintX, paintY + field.font.cellHeight + 1);
            graphics.drawLine(paintX + 1, paintY, paintX + 1, paintY + field.font.cellHeight + 1);
        } else {
            graphics.drawRect(paintX, paintY, field.font.cellWidth + 1, field.font.cellHeight + 1);
        }
    }

    public static final void paintMenu(Graphics graphics, TextPanel menu) {
        if (menu.textArea != null)
            paintComponent(graphics, menu.textArea, false);
        if (menu.children != null)
            for (int i = 0; i < menu.children.length; i++) {
                if (menu.children[i] != null && menu.enabled) {
                    // Items with hasFocusBorder are painted with the menu's colors, and their own
                    // colors are put back afterwards.
                    if (menu.children[i].hasFocusBorder) {
                        saveColors(menu.children[i]);
                        menu.children[i].backColor = menu.backColor;
                        menu.children[i].foreColor = menu.foreColor;
                        menu.children[i].posX = menu.posX;
                        menu.children[i].posY = menu.posY;
                    }
                    paintComponent(graphics, menu.children[i], false);
                    if (menu.children[i].hasFocusBorder)
                        restoreColors(menu.children[i]);
                }
            }
    }

    /**
     * Synchronized with removeListItem so items do not change during a paint. Half of the item
     * spacing goes above each row, and text starts after the image indent (selectedIndex).
     */
    public static final synchronized void paintList(Graphics graphics, TileMap list) {
        if (list.font == null)
            return;
        paintY = list.scrollX / 2;
        rowCounter = list.height + list.selectedIndex + list.scaleX + list.scaleY;
        charIndex = list.paddingLeft + list.scaleX + list.scaleY + paintY;
        boxX = rowCounter - list.selectedIndex;
        rowPadding = list.paddingTop - (2 * list.scaleY + 2 * list.scaleX);
        cellSize = list.font.cellHeight + 2 * paintY;
        topItem = list.scrollY;
        for (paintX = topItem; paintX < topItem + list.columns && paintX < list.children.size(); paintX++) {
            if (list.tileHeight == paintX && list.highlightSelected) {
                charOffset = charIndex - paintY;
                graphics.setColor(list.posY);
                graphics.setClip(boxX, charOffset, rowPadding, cellSize);
                graphics.fillRect(boxX, charOffset, rowPadding, cellSize);
            }
            if (list.dirty) {
                charOffset = charIndex - paintY;
                graphics.setClip(boxX, charOffset, list.firstVisibleRow, list.firstVisibleColumn);
                glyphSpan = list.tileIds[paintX];
                // An image slot outside tileImages is skipped rather than failing.
                if (glyphSpan < list.tileImages.length && list.tileImages[glyphSpan] != null)
                    graphics.drawImage(list.tileImages[glyphSpan], boxX - list.tiles[glyphSpan][0], charOffset - list.tiles[glyphSpan][1], 20);
            }
            list.font.drawChars(graphics, (char[])list.children.elementAt(paintX), rowCounter, charIndex);
            charIndex += list.font.cellHeight + list.scrollX;
        }
        if (topItem > 0) {
            paintX = list.height + list.paddingTop - list.scaleY - list.scaleX - 6;
            paintY = list.paddingLeft + list.scaleY + list.scaleX + 1;
            // Inverted colors for the scroll indicators: white minus the fill color.
            graphics.setColor(16777215 - list.posX);
            graphics.setClip(paintX, paintY, 6, 3);
            graphics.drawLine(paintX + 2, paintY, paintX + 2, paintY);
            graphics.drawLine(paintX + 1, paintY + 1, paintX + 3, paintY + 1);
            graphics.drawLine(paintX, paintY + 2, paintX + 4, paintY + 2);
        }
        if (topItem + list.columns < list.children.size()) {
            paintX = list.height + list.paddingTop - list.scaleY - list.scaleX - 6;
            paintY = list.paddingLeft + list.paddingRight - list.scaleY - list.scaleX - 4;
            graphics.setColor(16777215 - list.posX);
            graphics.setClip(paintX, paintY, 5, 3);
            graphics.drawLine(paintX + 2, paintY + 2, paintX + 2, paintY + 2);
            graphics.drawLine(paintX + 1, paintY + 1, paintX + 3, paintY + 1);
            graphics.drawLine(paintX, paintY, paintX + 4, paintY);
        }
        // partially visible row below the last full one
        topItem += list.columns;
        // The row after the last full row is drawn cut to the height that is left, so the list
        // shows that more items follow.
        paintY = list.scrollX / 2;
        charOffset = charIndex - paintY;
        remainingHeight = list.paddingLeft + list.paddingRight - list.scaleY - list.scaleX - charOffset;
        if (topItem < list.children.size() && remainingHeight > 0) {
            if (remainingHeight > paintY)
                list.font.drawWrapped(graphics, (char[])list.children.elementAt(topItem), rowCounter, charIndex, list.paddingTop, remainingHeight - paintY);
            if (list.dirty) {
                glyphSpan = list.tileIds[topItem];
                graphics.setClip(boxX, charOffset, list.firstVisibleRow, remainingHeight);
                if (glyphSpan < list.tileImages.length && list.tileImages[glyphSpan] != null)
                    graphics.drawImage(list.tileImages[glyphSpan], boxX - list.tiles[glyphSpan][0], charOffset - list.tiles[glyphSpan][1], 20);
            }
        }
    }

    public static final void paintScrollArrow(Graphics graphics, Component component) {
        graphics.setColor(component.foreColor);
        // Draws a 3-line up triangle above the center and a down triangle below it.
        paintX = component.height + component.paddingTop / 2;
        paintY = component.paddingLeft + component.paddingRight / 2 - 4;
        rowCounter = component.paddingLeft + component.paddingRight / 2 + 3;
        for (charIndex = 0; charIndex < 3; charIndex++) {
            graphics.drawLine(paintX - charIndex, paintY + charIndex, paintX + charIndex, paintY + charIndex);
            graphics.drawLine(paintX - charIndex, rowCounter - charIndex, paintX + charIndex, rowCounter - charIndex);
        }

    }

    static  {
        keyTable = (char[][])null;
        savedColor = 0;
        savedClipX = 0;
        savedClipY = 0;
        savedClipW = 0;
        savedClipH = 0;
        rectX = 0;
        rectY = 0;
        // Labels are capped at 96 pixels wide until setFieldBounds changes this.
        rectW = 96;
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
