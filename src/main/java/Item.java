import javax.microedition.lcdui.Graphics;

/**
 * Items are simple renderable objects with a position and size.
 */
public abstract class Item {

    // The position of this item.
    public int posX, posY;
    // The dimensions of the item.
    public int width, height;

    // Paints the item on the specified graphics context.
    public abstract void paint(Graphics g);
}
