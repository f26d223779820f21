import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Screen holding a vertical list of entries; confirm opens the selected entry's screen or sends
 * its command.
 */
public class MenuScreen extends GameScreen {
   public int selected;
   public Vector normalItems;    // vectors of item arrays
   public Vector selectedItems;  // ditto
   /**
    * The four vectors are parallel: index i of each belongs to entry i.
    */
   public Vector screens;        // screen to move to after selecting item
   public Vector commands;

   public TextStyle normalStyle;
   public TextStyle selectedStyle;

   public int itemX;
   public int itemY;
   public int itemSpacing;

   /**
    * Creates a menu screen whose entries are laid out in a column.
    *
    * @param canvas          the GameCanvas this MenuScreen belongs to
    * @param exitScreen      the screen the exit key returns to when no CommandListener handles an exit
    *                        command; null disables that return
    * @param sprites         items painted behind the menu entries
    * @param startX          x position of the menu entries
    * @param startY          y position of the first menu entry
    * @param spacing         vertical distance between menu entries
    * @param normalStyle     text style of unselected entries
    * @param selectedStyle   text style of the selected entry
    * @param backgroundColor fill color, or -1 for none
    */
   public MenuScreen(GameCanvas canvas, MenuScreen exitScreen, Item[] sprites, int startX, int startY, int spacing,
                     TextStyle normalStyle, TextStyle selectedStyle, int backgroundColor) {
      super(canvas, exitScreen, null, sprites, backgroundColor);
      this.itemX = startX;
      this.itemY = startY;
      this.itemSpacing = spacing;
      this.normalItems = new Vector();
      this.selectedItems = new Vector();
      this.screens = new Vector();
      this.commands = new Vector();
      // Up and down move one entry at a time.
      super.scrollStep = 1;
      this.normalStyle = normalStyle;
      this.selectedStyle = selectedStyle;
   }

   public void paint(Graphics g) {
      super.paint(g);

      Item[] sprites;
     int count = this.itemCount();

      for (int i = 0; i < count; ++i) {
         if (i == this.selected) {
            sprites = (Item[]) this.selectedItems.elementAt(i);
         } else {
            sprites = (Item[]) this.normalItems.elementAt(i);
         }

         int length = sprites.length;

         for (int j = 0; j < length; ++j) {
            sprites[j].paint(g);
         }
      }

   }

   public void scroll(int amount) {
      if (this.itemCount() > 0) {
         // Skipped on an empty menu, where select would fail.
         this.select(this.selected + amount);
      }
   }

   /**
    * Clamps n to a valid entry; with no entries it fails on the vector access.
    */
   public void select(int n) {
      this.selected = n;
      if (this.selected < 0) {
         this.selected = 0;
      } else if (this.selected > this.itemCount() - 1) {
         this.selected = this.itemCount() - 1;
      }

      this.confirmCommand = (Command) this.commands.elementAt(this.selected);
      this.confirmScreen = (GameScreen) this.screens.elementAt(this.selected);
   }

   public int addItem(String text, GameScreen screen, Command command) {
      return this.addItem(new LabelItem(text, this.itemX, this.itemY + this.itemCount() * this.itemSpacing,
                              this.normalStyle),
              new LabelItem(text, this.itemX, this.itemY + this.itemCount() * this.itemSpacing, this.selectedStyle),
              screen,
              command);
   }

   public int addItem(Item[] normalItem, Item[] selectedItem, GameScreen screen, Command command) {
      this.normalItems.addElement(normalItem);
      this.selectedItems.addElement(selectedItem);
      this.screens.addElement(screen);
      this.commands.addElement(command);
      // The first entry added is selected so confirm has a target.
      if (this.itemCount() == 1) {
         this.select(0);
      }
      return this.itemCount() - 1;
   }


   public int addItem(Item normalItem, Item selectedItem, GameScreen screen, Command command) {
      return this.addItem(new Item[]{normalItem}, new Item[]{selectedItem}, screen, command);
   }

   public int itemCount() {
      return this.normalItems.size();
   }

   public void removeItem(int index) {
      this.normalItems.removeElementAt(index);
      this.selectedItems.removeElementAt(index);
      this.screens.removeElementAt(index);
      this.commands.removeElementAt(index);
      // Reselecting the same index picks the next entry, or the last one if the removed entry was
      // last; with no entry left, confirm has no target.
      if (this.itemCount() == 0) {
         this.confirmCommand = null;
         this.confirmScreen = null;
      } else if (this.selected == index) {
         this.select(index);
      } else if (this.selected > index) {
         this.select(this.selected - 1);
      }

      int newLen = this.normalItems.size();

      // Entries below the removed one move up one slot.
      for (int i = index; i < newLen; ++i) {
         Item[] oldNItems = (Item[]) this.normalItems.elementAt(i);
         Item[] oldSItems = (Item[]) this.selectedItems.elementAt(i);
         int oldNLen = oldNItems.length;

         for (int j = 0; j < oldNLen; ++j) {
            oldNItems[j].posY -= this.itemSpacing;
         }

         int oldSLen = oldSItems.length;

         for (int j = 0; j < oldSLen; ++j) {
            oldSItems[j].posY -= this.itemSpacing;
         }
      }

   }

   public void insertItem(int index, String text, GameScreen screen, Command command) {

      this.insertItem(index, new LabelItem(text, this.itemX, this.itemY + index * this.itemSpacing, this.normalStyle),
              new LabelItem(text, this.itemX, this.itemY + index * this.itemSpacing, this.selectedStyle), screen,
              command);
   }

   public void insertItem(int index, Item normalItem, Item selectedItem, GameScreen screen, Command command) {
      // Wraps single items the same way as addItem.
      this.normalItems.insertElementAt(new Item[]{normalItem}, index);
      this.selectedItems.insertElementAt(new Item[]{selectedItem}, index);
      this.screens.insertElementAt(screen, index);
      this.commands.insertElementAt(command, index);
      if (this.selected == index) {
         this.select(index);
      }

      // Keeps the same entry selected when one is inserted above it.
      if (this.selected > index) {
         this.select(this.selected + 1);
      }

      int newLen = this.normalItems.size();

      // Entries below the inserted one move down one slot.
      for (int i = index + 1; i < newLen; ++i) {
         Item[] oldNItems = (Item[]) this.normalItems.elementAt(i);
         Item[] oldSItems = (Item[]) this.selectedItems.elementAt(i);
         int oldNLen = oldNItems.length;

         for (int j = 0; j < oldNLen; ++j) {
            oldNItems[j].posY += this.itemSpacing;
         }

         int oldSLen = oldSItems.length;

         for (int j = 0; j < oldSLen; ++j) {
            oldSItems[j].posY += this.itemSpacing;
         }
      }

   }
}
