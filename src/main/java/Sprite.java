import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Rectangle of a cached image, drawn through a clip so only that area shows.
 */
public class Sprite {
   // the vertical offset of the drawn area
   public int offsetY;
   // the horizontal offset of the drawn area
   public int offsetX;
   // the left pixel of the sprite's source rectangle
   public int srcX;
   // the top pixel of the sprite's source rectangle
   public int srcY;
   // the width of the sprite's source rectangle
   public int width;
   // the height of the sprite's source rectangle
   public int height;
   // the ResourceCache page the image is loaded from
   public int imageGroup;
   // the index of the image within its ResourceCache page
   public int imageIndex;

   /**
    * Creates a Sprite with the specified properties.
    *
    * @param imageGroup the ResourceCache page of the image
    * @param imageIndex the index of the image within that page
    * @param srcX       the left pixel of the source image (Image)
    * @param srcY       the top pixel of the source image (Image)
    * @param width      the number of pixels to the right of x to display
    * @param height     the number of pixels down from y to display
    */
   public Sprite(int imageGroup, int imageIndex, int srcX, int srcY, int width, int height) {
      this.srcX = srcX;
      this.srcY = srcY;
      this.width = width;
      this.height = height;
      this.imageGroup = imageGroup;
      this.imageIndex = imageIndex;
   }

   public Sprite(int imageGroup, int imageIndex, int srcX, int srcY, int width, int height, int offsetX, int offsetY) {
      this.srcX = srcX;
      this.srcY = srcY;
      this.offsetY = offsetY;
      this.offsetX = offsetX;
      this.width = width;
      this.height = height;
      this.imageGroup = imageGroup;
      this.imageIndex = imageIndex;
   }

   /**
    * Draws the Sprite at the specified position on the specified Graphics.
    *
    * @param g the Graphics to draw onto
    * @param x the drawX on the Graphics that the top left corner of the item should be drawn at
    * @param y the drawY on the Graphics that the top left corner of the item should be drawn at
    */
   public void draw(Graphics g, int x, int y) {
      int clipX = g.getClipX();
      int clipWidth = g.getClipWidth();
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();

      // clipRect narrows the clip and only intersects with the existing one, so parts outside the
      // caller's clip are never drawn.
      g.clipRect(x + this.offsetX, y + this.offsetY, this.width,
              this.height);
      try {
         // Shifting the image by srcX and srcY puts the source rectangle at x and y.
         g.drawImage(ResourceCache.getImage(this.imageGroup, this.imageIndex),
                 x - this.srcX + this.offsetX,
                 y - this.srcY + this.offsetY, Graphics.TOP | Graphics.LEFT);
      }
      catch (IOException ex) {
         System.out.println(ex);
      }
      // Restores the caller's clip, including when the image failed to load.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
