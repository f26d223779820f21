import javax.microedition.lcdui.Graphics;

/**
 * An item which renders a line of text.
 *
 */
public class LabelItem extends Item {
    // The text to show.

    public String text;
    // Alignment within any parent.
    public int anchor = Graphics.TOP | Graphics.LEFT;
    // The style to display the text.
    public TextStyle style;
    // OR alternatively the character sprites that comprise the string.
    public SpriteItem [] children;

    /**
     * Creates a new <code>LabelItem</code> containing the text provided
     * in the <code>text</code> parameter,
     * positioned at coordinates x, y
     * and styled by <code>style</code>.
     *
     * @param text the string representing the text item
     * @param x the x coordinate
     * @param y the y coordinate
     * @param style the style used to render the text
     */
    public LabelItem(String text, int x, int y, TextStyle style) {
        this.text = text;
        this.posX = x;
        this.posY = y;
        this.style = style;
        // A system font takes precedence; children are only built for a bitmap font, and paint
        // prefers them when present.
        if (this.style.font != null) {
            this.width = style.font.stringWidth(text);
            this.height = style.font.getHeight();
        } else if (this.style.bitmapFont != null) {
            this.width = style.bitmapFont.measureWidth(text);
            this.height = style.bitmapFont.lineHeight;
            this.children = style.bitmapFont.layoutChars(text);
        }
    }

    /**
     * Paints the <code>Item</code> on the specified graphics context.
     *
     * @param g the graphics context to paint the item onto
     */
    public void paint(Graphics g) {
        // Check to see whether we have a set of character sprites.
        if (this.children != null) {
            // Child glyph positions are relative to the label, so the origin is moved and then
            // restored afterwards.
            g.translate(posX, posY);
            // Loop through all the characters and paint them.
            for (int i = 0, c = children.length; i < c; i++) {
                // layoutChars leaves null slots for characters that the font lacks.
                if (children[i] != null) {
                    children[i].paint(g);
                }
            }
            g.translate(-posX, -posY);
        }
        // Otherwise use the simple text renderer.
        else if (text != null) {
            // Check for fill.
            g.setFont(style.font);
            // The fill box spans the padding plus the text, starting one pixel up and left of the
            // label position.
            int fillWidth = style.paddingLeft + style.font.stringWidth(text) + style.paddingRight;
            int fillHeight = style.paddingTop + style.font.getHeight() + style.paddingBottom;
            // A fillColor or borderColor of -1 means that part is not drawn.
            if (style.fillColor != -1) {
                g.setColor(style.fillColor);
                g.fillRect(posX - 1, posY - 1, fillWidth, fillHeight);
            }
            // Paint any border.
            if (style.borderColor != -1) {
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(style.borderColor);
                g.drawRect(posX - 1, posY - 1, fillWidth, fillHeight);
            }
            // Then paint the text.
            g.setColor(style.textColor);
            g.drawString(text,
                posX + style.paddingLeft,
                posY + style.paddingTop,
                anchor);
        }
    }
}
