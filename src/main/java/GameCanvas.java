/*
 * Passes painting and key events to the current GameScreen. setScreen drops the resource cache and
 * calls onLeave on the old screen, then onEnter on the new one, which may itself call setScreen,
 * and repaints at once.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
   public GameScreen screen;

   public GameCanvas() {
   }

   public void paint(Graphics g) {
      if (this.screen != null) {
         this.screen.paint(g);
      }
   }

   protected void keyPressed(int keyCode) {
      if (this.screen != null) {
         this.screen.handleKey(keyCode);
      }
   }

   protected void keyReleased(int keyCode) {
      if (this.screen != null) {
         this.screen.onKeyReleased(keyCode);
      }
   }

   public void setScreen(GameScreen screen) {

      if (this.screen != null) {
         ResourceCache.clearAll();
         System.gc();
         this.screen.onLeave();
      }

      this.screen = screen;
      if (this.screen != null) {
         this.screen.onEnter();
      }


      this.repaint(0, 0, 96, 65);
      this.serviceRepaints();
   }

}
