import javax.microedition.lcdui.Graphics;

/**
 * An Item that draws one Sprite at its position; width and height are copied from the sprite size.
 */
public class SpriteItem extends Item {

    /**
     * The sprite image contained in this item.
     */
    public Sprite image;

    /**
     * Create a sub-sprite image from a source image at the specified position.
     *
     * @param imageGroup The group holding the source image.
     * @param imageIndex The index of the source image within the group.
     * @param x The x-coordinate where the top left corner of the sub-image should be drawn
     * @param y The y-coordinate where the top left corner of the sub-image should be drawn
     * @param spriteX The x-coordinate of the top left corner of the sub-image to chop out
     * @param spriteY The y-coordinate of the top left corner of the sub-image to chop out
     * @param spriteWidth The width of the sub-image.
     * @param spriteHeight The height of the sub-image.
     */
    public SpriteItem(int imageGroup, int imageIndex,
                      int x, int y,
                      int spriteX, int spriteY, int spriteWidth, int spriteHeight) {
        // Cache the width and height of the sprite image.
        this.width = spriteWidth;
        this.height = spriteHeight;
        // Setup the position.
        this.posX = x;
        this.posY = y;
        // Create the sprite to show.
        this.image = new Sprite(imageGroup, imageIndex, spriteX, spriteY, spriteWidth, spriteHeight);
    }

    /**
     * Creates a new sprite item as per that specified using the standard item params
     * but instead of using an image from a resource, uses the sprite specified here.
     *
     * @param x the x-coordinate of the item
     * @param y the y-coordinate of the item
     * @param sprite the sprite to show
     */
    public SpriteItem(int x, int y, Sprite sprite) {
		// Cache the width and height of the sprite image.
		this.width = sprite.width;
		this.height = sprite.height;
		// Setup the position.
		this.posX = x;
		this.posY = y;
		// Use the supplied sprite.
		this.image = sprite;
	}

    /**
     * Paints the item.
     *
     * @param g the graphics context to paint onto
     */
    public void paint(Graphics g) {
        // Render the image if it has been initialised.
        if (this.image != null) {
            // Drawing happens at posX and posY in the current, possibly translated, graphics
            // origin.
            this.image.draw(g, this.posX, this.posY);
        }
    }
}
