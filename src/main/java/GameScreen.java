/*
 * Base for the game's screens: it paints a background fill and a list of items and turns keys into
 * two actions, confirm on FIRE or key code -6 and exit on -7, with arrows passed to scroll. Each
 * action goes to the command listener when both the listener and the matching command are set.
 * Otherwise the canvas switches to confirmScreen or exitScreen after onConfirm or onCancel. start
 * runs update on its own thread once per frame until stop, sleeping away what is left of
 * frameDelay.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class GameScreen implements Runnable {
   public int backgroundColor;

   public int scrollStep;

   public int frameDelay = 0;      // number of milliseconds each frame lasts

   public int frameCount = 0;
   public CommandListener commandListener;       // command listener for exit & confirm commands

   public Command confirmCommand;      // triggers confirm event

   public Command exitCommand;         // triggers exit event

   public GameCanvas canvas;
   public MenuScreen exitScreen;       // the screen to go to after pressing the exit command

   private Thread loopThread;
   private volatile boolean running;
   public boolean activating = false;
   public Item overlay;

   public GameScreen confirmScreen; // the screen to go to after pressing the confirm command

   public Item[] sprites;

   public GameScreen(GameCanvas canvas, MenuScreen exitScreen, GameScreen confirmScreen, Item[] sprites,
                     int backgroundColor) {
      this.canvas = canvas;
      this.exitScreen = exitScreen;
      this.confirmScreen = confirmScreen;
      this.sprites = sprites;
      this.confirmCommand = null;
      this.exitCommand = null;
      this.commandListener = null;
      this.backgroundColor = backgroundColor;
   }

   public void update(int frame) {
   }

   public void paint(Graphics g) {
      if (this.backgroundColor != -1) {
         g.setColor(this.backgroundColor);
         g.fillRect(0, 0, 96, 65);
      }

      int length = this.sprites.length;

      for (int i = 0; i < length; ++i) {
         this.sprites[i].paint(g);
      }
      if (this.activating && this.overlay != null) {
         this.overlay.paint(g);
      }
   }

   public void onEnter() {
   }

   public void onLeave() {
   }

   public void onConfirm() {
   }

   public void onCancel() {
   }

   public void handleKey(int key) {
      // activating stays set while a confirm runs, so another press is ignored until it finishes,
      // and paint can show the overlay; the synchronous repaint draws the overlay before the
      // action starts.
      if (this.activating) { return; }
      int gameAction = canvas.getGameAction(key);
      if (gameAction == Canvas.FIRE || key == -6) {
         this.activating = true;
         if (this.overlay != null) {
            canvas.repaint(0, 0, 96, 65);
            canvas.serviceRepaints();
         }
         if (this.commandListener != null && this.confirmCommand != null) {
            this.commandListener.commandAction(this.confirmCommand, canvas);
         }
         else if (this.confirmScreen != null) {
            this.onConfirm();
            canvas.setScreen(this.confirmScreen);
         }
         this.activating = false;
      }
      else if (key == -7) {
         if (this.commandListener != null && this.exitCommand != null) {
            this.commandListener.commandAction(this.exitCommand, canvas);
         }
         else if (this.exitScreen != null) {
            this.onCancel();
            canvas.setScreen(this.exitScreen);
         }
      }
      else {
         switch (gameAction) {
            case Canvas.LEFT:
            case Canvas.UP:
               // Left and up scroll back by scrollStep, right and down forward; the base scroll
               // does nothing.
               this.scroll(-this.scrollStep);
               break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
               this.scroll(this.scrollStep);
               break;
         }
      }
      canvas.repaint(0, 0, 96, 65);
   }

   public void onKeyReleased(int key) {
   }

   public void scroll(int amount) {
   }


   public void setCommandListener(CommandListener listener) {
      this.commandListener = listener;
   }

   public void start(int frameDelay) {
      this.frameDelay = frameDelay;
      this.running = true;
      this.loopThread = new Thread(this);
      this.loopThread.start();
   }

   /**
    * With frameDelay 50 and an update taking 20 ms, the thread sleeps 30; an update longer than
    * frameDelay gets no sleep, so that frame runs late.
    */
   public void run() {

      while (this.running) {
         ++this.frameCount;

         try {
            long starttime = System.currentTimeMillis();
            this.update(this.frameCount);

            long dt = System.currentTimeMillis() - starttime;
            if (dt < this.frameDelay) {
               Thread.sleep(this.frameDelay - dt);
            }
         }
         catch (InterruptedException ex) {
            System.out.println(ex);
         }
      }
   }

   public void stop() {
      // running is volatile so the loop thread sees the change; the loop ends after the frame in
      // progress.
      this.running = false;
   }
}
