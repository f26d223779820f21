import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A clipped, vertically scrolling view of items placed in content coordinates, where y = 0 is the
 * top of the content.
 */
public class ScrollPanel extends GameScreen {

    // The items displayed on the panel listing.
    public Vector items;
    // The current offset.
    public int scrollOffset;
    // The style to use for rendering the text.
    public TextStyle textStyle;

    // The position and size of the view port.
    public int viewX, viewY;
    public int viewWidth, viewHeight;

    // Graphical representations of arrow images to show.
    public Item upArrow, downArrow;

    // The full scrolling contentHeight.
    public int contentHeight;
    // The number of pixels between each row.
    public int itemSpacing;

    /**
     * Creates a scroll panel.
     *
     * @param canvas The canvas to render the item onto.
     * @param priorScreen the screen to return to.
     * @param confirmScreen the screen to move on to.
     * @param overlay A list of items that form part of the screens background.
     * @param background The color to fill the background with.
     * @param viewX the left edge of the view port.
     * @param viewY the top edge of the view port.
     * @param viewWidth the width of the view port.
     * @param viewHeight the height of the view port.
     * @param scrollStep The scrolling increment; the content height is rounded up to a multiple of it.
     * @param itemSpacing The number of pixels to allow below each item added with <code>addItem()</code>.
     * @param font the font to use for any text added with <code>addText()</code>.
     * @param textColor The color to use for the text.
     * @param upArrow an optional item shown when the content can be scrolled upwards.
     * @param downArrow an optional item shown when the content can be scrolled downwards.
     */
    public ScrollPanel(GameCanvas canvas, MenuScreen priorScreen, GameScreen confirmScreen,
                        Item [] overlay, int background,
                       int viewX, int viewY, int viewWidth, int viewHeight, int scrollStep,
                       int itemSpacing,
                       Font font, int textColor, SpriteItem upArrow, SpriteItem downArrow) {
        // Structure the parent.
        super(canvas, priorScreen, confirmScreen, overlay, background);
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.upArrow = upArrow;
        this.downArrow = downArrow;
        this.itemSpacing = itemSpacing;
        // Cache the visualisation parameters for the text.
        this.textStyle = new TextStyle(font, textColor);
        // Start the scrolling.
        this.scrollOffset = 0;
        // scrollStep is held by the parent; it must be non-zero, because addItem takes a modulo by
        // it.
        this.scrollStep = scrollStep;
        this.contentHeight = 0;
        this.items = new Vector<Item>();
    }

    // Resets the scroll offset.
    public void onEnter() {
        scrollOffset = 0;
    }

    // Renders the scroll panel.
    public void paint(Graphics g) {
        // Paint the background overlay.
        super.paint(g);
        // Set the clip to be the view port for the paint of the contents.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        // Move to the scrolling position.
        g.translate(viewX, viewY - scrollOffset);
        // Paint the items.
        for (int i = 0, c = items.size(); i < c; i++) {
			Item item = (Item)items.elementAt(i);
			// Visibility is tested in content coordinates against the window from scrollOffset to
			// scrollOffset + viewHeight.
			if ((item.posY <= (viewHeight + scrollOffset)) &&
				((item.posY + item.height) >= scrollOffset)) {
				item.paint(g);
			}
		}
        // Move back to the original position.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // Switch off the clip for the arrows.
        g.setClip(0, 0, 96, 65);
        // If there are more items than fit on the screen.
        if (contentHeight > viewHeight) {
            // Paint the up arrow.
            if ((scrollOffset > 0) && (upArrow != null)) {
                upArrow.paint(g);
            }
            // Paint the down arrow.
            if ((scrollOffset < (contentHeight - viewHeight)) &&
                (downArrow != null)) {
                downArrow.paint(g);
            }
        }
    }

    // Adjusts the scroll offset.
    public void scroll(int offset) {
        // Check to see if we need to scroll the text.
        if (contentHeight > viewHeight) {
            // Content no taller than the view never scrolls; the offset stays between 0 and
            // contentHeight - viewHeight.
            scrollOffset += offset;
            // Check bounds.
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            // Clamp to the end of the content.
            else if (scrollOffset > (contentHeight - viewHeight)) {
                scrollOffset = contentHeight - viewHeight;
            }
        }
    }

    /**
     * Adds the given item to the end of the list of items on the scroll pane. The item
     * is drawn at its own position within the scrolling content.
     *
     * @param item the item to show on the scroll panel.
     */
    public void addItem(Item item) {
        // Add the item.
        items.addElement(item);
        // Increase the size of the scrolling contentHeight.
        contentHeight = Math.max(contentHeight, item.posY + item.height + itemSpacing);
        // Round off the content height.
        if ((contentHeight % scrollStep) != 0) {
            // This rounds up to a multiple of scrollStep; with a step of 13, a height of 30
            // becomes 39.
            contentHeight += scrollStep - (contentHeight % scrollStep);
        }
    }

    /**
     * Add multiple items to the scrolling pane.
     *
     * @param items the list of items to add.
     */
    public void addItems(Item [] items) {
        // Cycle through all items and add
        for (Item item : items) {
            addItem(item);
        }
    }

    /**
     * Adds the supplied text onto the end of the list in the scroll pane, using the specified
     * text style attributes specified when the scroll pane object was constructed.  The text
     * will be broken into words and then rejoined based upon the width of the view port.
     *
     * A word that starts with a newline character <code>'\n'</code> begins a new line.
     *
     * @param text the text to add to the scroll pane.
     */
    public void addText(String text) {
        // Convert the string to a mutable string.
        StringBuffer buffer = new StringBuffer(text);
        StringBuffer line = new StringBuffer();
        // Store the size of the space.
        int spaceSize = textStyle.font.stringWidth(" ");
        int position = 0;
        int lineWidth = 0;
        String word = nextWord(buffer, position);
        // Tokenise the text into words and add them back together again.
        while (word != null) {
			// Measure this word and work out if we need to push it onsto the following line.
			int wordWidth = textStyle.font.stringWidth(word);
			boolean addLine = false;
			// Check for the newline character.
			if (isNewlineAt(buffer, position)) {
				// Move the character pointer beyond the cr, which is not part of the word.
				position++;
				word = word.substring(1);
				// Once through it.
				addLine = true;
			}// Check for word wrapping.
			else if ((lineWidth + wordWidth) > viewWidth) {
				// If this next word will take this one past the view width we need to trim the word onto the end of
				// the current line, and the move the line down and treat this word as the first on that line.
				addLine = true;
			}
			// Check for the addition of the line.
			if (addLine) {
				// Add the line to the list of items.
				this.addItem(new LabelItem(line.toString(), 0, this.contentHeight, this.textStyle));
				// Blank the buffer to restart it.
				line = new StringBuffer();
				// There is no width now that we don't have anything on the lien.
				lineWidth = 0;
			}
			// Otherwise add the word to the current line.
			line.append(word).append(" ");
			// Add the width to the number of words taking up the line OK already.
			lineWidth += wordWidth + spaceSize;
			// Allow for the cr.
			position = position + word.length() + 1;
			// Grab the next word.
			word = nextWord(buffer, position);
        }
        // Finish by adding whatever is left in the buffer.
        this.addItem(new LabelItem(line.toString(), 0, this.contentHeight, this.textStyle));
    }

    /**
     * Finds the next word in a buffer.
     *
     * @return the word found, or null if there are no more words left in the buffer.
     */
    public static String nextWord(StringBuffer text, int fromIndex) {
        String word = null;
        // Look for the end of the text.
        if (fromIndex >= text.length()) {
            return word;
        }
        // Find the next space.
        int end = fromIndex;
        // The character at fromIndex is always taken, so a word may begin with '\n'.
        do {
            end++;
        } while ((end < text.length()) &&
                 (text.charAt(end) != ' ') &&
                 (text.charAt(end) != '\n'));
        char [] buffer = new char[end - fromIndex];
        text.getChars(fromIndex, end, buffer, 0);
        return new String(buffer);
    }

    /**
     * Checks whether there is a newline character at the specified location in the text buffer.
     */
    public static boolean isNewlineAt(StringBuffer text, int index) {
        if (index < text.length()) {
          return text.charAt(index) == '\n';
        }
        return false;
    }
}
