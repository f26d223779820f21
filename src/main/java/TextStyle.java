/*
 * Bundles how a label's text is drawn: either a platform Font or a BitmapFont, each set by its own
 * constructor, plus text, fill and border colours and padding. LabelItem checks font before
 * bitmapFont, and a fill or border of -1 is not drawn.
 */
import javax.microedition.lcdui.Font;

public class TextStyle {

	public BitmapFont bitmapFont;
    public Font font;
    public int textColor;
    public int fillColor;
    public int borderColor;
    public int paddingTop;
    public int paddingLeft;
    public int paddingBottom;
    public int paddingRight;

    /**
     * Padding arguments run left, top, right, bottom, unlike the field order.
     */
    public TextStyle(Font font, int  textColor, int fillColor, int borderColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.font = font;
        this.paddingTop = paddingTop;
        this.paddingLeft = paddingLeft;
        this.paddingBottom = paddingBottom;
        this.paddingRight = paddingRight;
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    public TextStyle(BitmapFont font, int  textColor, int fillColor, int borderColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.bitmapFont = font;
        this.paddingTop = paddingTop;
        this.paddingLeft = paddingLeft;
        this.paddingBottom = paddingBottom;
        this.paddingRight = paddingRight;
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    /**
     * Plain text: no fill, no border (-1 each) and zero padding.
     */
    public TextStyle(Font font, int textColor) {
        this(font, textColor, -1, -1, 0, 0, 0, 0);
    }
}
