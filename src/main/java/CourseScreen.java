/*
 * Runs a nine-hole course of one of three levels and shows its scorecard. startLevel or load reads
 * the level file's header of hole sizes and pars. advance then loads each next hole into one
 * reused GolfCourse through loadHole, and setStroke writes a finished hole's score onto the card.
 * The card is a ScrollPanel of digit sprites built by digits, with columns for par, this round's
 * strokes and difference, and the stored best round and its difference, one 9-pixel row per hole
 * plus a totals row. The best round per level is kept in the record store "SCR", and serialize and
 * load carry a round in progress through a byte array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CourseScreen extends ScrollPanel implements CommandListener {
   public static final String[] levelFiles = new String[]{"/c1.dat", "/c2.dat", "/c3.dat"};
   /**
    * Byte position of each hole's data within the level file, filled by loadLevel and used by
    * loadHole to skip straight to that hole.
    */
   public int holeOffsets[] = new int[9];
   /**
    * Index of the last hole given a score; -1 means none yet, so advance(currentHole + 1) goes to
    * the first hole.
    */
   public int currentHole;
   public int levelIndex;
   public int pars[] = new int[9];
   public MiniGolf game;
   public boolean newRecord = false;
   public static SpriteItem titleBar = new SpriteItem(1, 9, 0, 2, 0, 0, 92, 12);
   /**
    * Strokes per hole for this round, zero for holes not yet scored; serialize writes all nine, so
    * startLevel or load must have created it first.
    */
   public byte strokes[];
   public int totalStrokes;
   public int totalDiff;
   /**
    * Best round read from the record store: length 0 when none is stored, 9 when a full round is.
    */
   public byte bestStrokes[] = new byte[0];
   public Item nextButton = new LabelItem("Next", 2, 52,
           new TextStyle(MiniGolf.largeFont, 16777215, -1, -1, 1, 1, 1, 1));
   public Item exitButton = new LabelItem("Exit", 94 - MiniGolf.largeFont.measureWidth("Exit"), 52,
           new TextStyle(MiniGolf.largeFont, 16777215, -1, -1, 1, 1, 1, 1));
   public Item newRecordLabel = new LabelItem("New Record!", (96 - MiniGolf.largeFont.measureWidth("New Record!")) / 2,
           (65 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) / 2,
           new TextStyle(MiniGolf.largeFont, 16777215, -1, -1, 1, 1, 1, 1));
   public SpriteItem summaryBox = new SpriteItem(1, 4, 18, 4, 0, 0, 59, 15);
   SpriteItem panel = new SpriteItem(1, 8, 0, 0, 0, 0, 92, 90);
   SpriteItem levelMarker;
   static Sprite[] digitGlyphs = new Sprite[]{new Sprite(1, 7, 0, 0, 6, 8), new Sprite(1, 7, 6, 0, 4, 8),
           new Sprite(1, 7, 10, 0, 5, 8), new Sprite(1, 7, 15, 0, 5, 8), new Sprite(1, 7, 20, 0, 6, 8),
           new Sprite(1, 7, 26, 0, 5, 8), new Sprite(1, 7, 31, 0, 6, 8), new Sprite(1, 7, 37, 0, 6, 8),
           new Sprite(1, 7, 43, 0, 6, 8), new Sprite(1, 7, 49, 0, 6, 8)};
   static Sprite minusGlyph = new Sprite(1, 7, 58, 0, 3, 8);
   Item[] saveDialog = new Item[]{
           new LabelItem("Save Game?", (96 - MiniGolf.largeFont.measureWidth("Save Game?")) / 2,
                   (65 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) / 2,
                   new TextStyle(MiniGolf.largeFont, 16777215, -1, -1, 1, 1, 1, 1)),
           new LabelItem("No", 94 - MiniGolf.largeFont.measureWidth("No"), 52,
                   new TextStyle(MiniGolf.largeFont, 16777215, -1, -1, 1, 1, 1, 1)),
           new LabelItem("Yes", 2, 52, new TextStyle(MiniGolf.largeFont, 16777215, -1, -1, 1, 1, 1, 1))};
   public GolfCourse hole;
   /**
    * The totals row is kept apart from the panel items because setStroke rebuilds it after every
    * hole instead of adding more sprites.
    */
   SpriteItem[] strokeDigits;
   SpriteItem[] diffDigits;
   Command yesCommand = new Command("Yes", Command.OK, 0);
   Command quitCommand = new Command("Exit", Command.CANCEL, 0);

   public CourseScreen(MiniGolf game) {
      super(game.canvas, null, null, new Item[]{titleBar}, 45340, 0, 14, 92,
              36, 9, 0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 16777215, new SpriteItem(1, 10, 37, 55, 0, 0, 9, 6),
              new SpriteItem(1, 10, 48, 55, 0, 6, 9, 6));
      this.currentHole = -1;
      this.game = game;
   }

   /**
    * Starts a fresh round: the scorecard is cut back to the background panel before loadLevel adds
    * the par column and loads the first hole.
    */
   public void startLevel(int level) {
      this.levelIndex = level;
      this.strokes = new byte[9];
      this.currentHole = -1;
      super.items.removeAllElements();
      super.addItem(this.panel);

      this.loadLevel();
   }

   public void loadLevel() {
      // With the totals cleared, paint draws no totals row until setStroke builds one.
      strokeDigits = diffDigits = null;

      this.newRecord = false;
      this.bestStrokes = new byte[0];
      this.holeOffsets = new int[9];
      this.pars = new int[9];

      this.setCommandListener(this);

      try {
         // The level file begins with nine ints giving each hole's data size and nine bytes giving
         // each par, 45 bytes in all, which is why hole data starts at 45.
         InputStream input = CourseScreen.levelFiles[this.levelIndex].getClass()
                 .getResourceAsStream(CourseScreen.levelFiles[this.levelIndex]);
         DataInputStream levelDataStream = new DataInputStream(input);

         int holeOffset = 45;

         // Offsets are running sums: with sizes 100 and 120, holes 0, 1 and 2 start at 45, 145 and
         // 265.
         for (int i = 0; i < 9; ++i) {
            this.holeOffsets[i] = holeOffset;
            holeOffset += levelDataStream.readInt();
         }

         for (int i = 0; i < 9; ++i) {
            this.pars[i] = levelDataStream.readByte();
         }
         levelDataStream.close();
         levelDataStream = null;
         System.gc();

      } catch (IOException ex) {
         System.out.println("Couldn't open data file.");
      }

      int parSum = 0;

      for(int i = 0; i < 9; ++i) {
         parSum += this.pars[i];

         // Par column at x 37, one row every 9 pixels; the par sum goes in the row at y 81 below
         // the ninth hole.
         super.addItems(digits(this.pars[i], 37, i * 9));
      }

      levelMarker = new SpriteItem(1, 2, 64, 8, this.levelIndex * 8, 0, 8, 8);
      super.addItems(digits(parSum, 37, 81));

      this.totalStrokes = 0;
      this.totalDiff = 0;
      // Loads the hole after currentHole: startLevel sets it to -1 so this is hole 0, while load
      // sets it from the saved data first.
      this.advance(this.currentHole + 1);
      this.loadRecord();
   }

   public void loadRecord() {

      try {
         // Record IDs start at 1, so levels 0 to 2 use records 1 to 3; an empty store gets three
         // empty records so those IDs exist for advance to overwrite.
         RecordStore bestRecords = RecordStore.openRecordStore("SCR", true);
         if (bestRecords.getNumRecords() == 0) {
            for(int i = 0; i < 3; ++i) {
               bestRecords.addRecord(this.bestStrokes, 0, 0);
            }
         } else {
            this.bestStrokes = bestRecords.getRecord(this.levelIndex + 1);
            if (this.bestStrokes == null) {
               this.bestStrokes = new byte[0];
            }
         }

         bestRecords.closeRecordStore();
      } catch (RecordStoreException ex) {
      }

      // Only a full nine-byte round fills the best columns at x 76 and 88; an empty record or a
      // store error leaves them blank.
      if (this.bestStrokes.length == 9) {
         int total = 0;
         for(int i = 0; i < 9; ++i) {
            int diff = this.bestStrokes[i] - this.pars[i];
            total += diff;

            super.addItems(digits(this.bestStrokes[i], 76, i * 9));
            super.addItems(digits(diff, 88, i * 9));
         }

         super.addItems(digits(MathUtil.sumBytes(this.bestStrokes), 76, 81));
         super.addItems(digits(total, 88, 81));
      }

   }

   // Builds digit sprites for n laid out leftwards from x; a minus sign takes the last slot.
   public static SpriteItem[] digits(int n, int x, int y) {
      // Glyphs are placed right to left: offset starts with the room the extra digits and sign
      // need, and each glyph's width is subtracted before it is placed. For -12, offset is 3 after
      // the checks, 2 goes at x-2, 1 at x-6 and the minus at x-9. n must lie within -999 to 999,
      // since the array has room for at most three digits and a sign.
      int digitCount = 1;
      int offset = 0;
      boolean hasNegative = n < 0;
      if (hasNegative) {
         n = -n;
         ++offset;
         ++digitCount;
      }

      if (n > 9) {
         offset += 2;
         ++digitCount;
      }

      if (n > 99) {
         offset += 2;
         ++digitCount;
      }

      SpriteItem[] numbers = new SpriteItem[digitCount];

      int i = 0;
      // The loop runs at least once, so 0 yields a single zero glyph.
      while (n >= 0) {
         int d = n % 10;
         // The ones digit is nudged for narrow and wide glyphs so every single digit starts at
         // x-5: 1 ends at -1-4, 4 at +1-6, 5 at 0-5.
         if (i == 0 && d == 1) {
            --offset;
         } else if (i == 0 && (d == 4 || d == 6 || d == 7 || d == 8 || d == 9)) {
            ++offset;
         }

         Sprite digit = digitGlyphs[d];
         offset -= digit.width;

         n /= 10;
         numbers[i] = new SpriteItem(x + offset, y, digit);
         if (n == 0) { break; }

         ++i;
      }

      if (hasNegative) {
         int nx = offset - minusGlyph.width;
         numbers[digitCount - 1] = new SpriteItem(x + nx, y, minusGlyph);
      }

      return numbers;
   }

   /**
    * Writes the level and current hole as ints and nine stroke bytes, 17 bytes so far. Only while
    * a hole has strokes played, it adds eight ints for its state, strokes, aim and ball position,
    * height and velocity, 49 bytes in all.
    */
   public byte[] serialize() {
      byte[] bytes = null;
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream outputStream = new DataOutputStream(byteStream);
         outputStream.writeInt(this.levelIndex);
         outputStream.writeInt(this.currentHole);

         for(int i = 0; i < 9; ++i) {
            outputStream.writeByte(this.strokes[i]);
         }

         if (this.hole != null && this.hole.strokes > 0) {
            // Only state 3 is kept; any other state is saved as 0.
            outputStream.writeInt(this.hole.state == 3 ? 3 : 0);
            outputStream.writeInt(this.hole.strokes);
            outputStream.writeInt(this.hole.aimAngle);
            outputStream.writeInt(this.hole.ball.posX);
            outputStream.writeInt(this.hole.ball.posY);
            outputStream.writeInt(this.hole.ball.height);
            outputStream.writeInt(this.hole.ball.velX);
            outputStream.writeInt(this.hole.ball.velY);
         }
         bytes = byteStream.toByteArray();
         outputStream.close();
      } catch (IOException ex) {
         System.out.println(ex);
      }
      return bytes;
   }

   /**
    * Restores a round written by serialize: loadLevel rebuilds the card and loads the hole after
    * the saved currentHole, then each nonzero stroke byte is replayed through setStroke so the
    * totals are recomputed from the scores.
    */
   public void load(byte[] bytes) {
      try {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
         DataInputStream inputStream = new DataInputStream(byteStream);
         this.levelIndex = inputStream.readInt();
         this.currentHole = inputStream.readInt();
         this.strokes = new byte[9];
         super.items.removeAllElements();
         super.addItem(this.panel);
         this.loadLevel();

         for(int hole = 0; hole < 9; ++hole) {
            // setStroke also moves currentHole to the hole it scores, so after this loop it points
            // at the last scored hole.
            int strokes = inputStream.readByte();
            if (strokes > 0) {
               this.setStroke(hole, strokes);
            }
         }

         System.out.println("bytes.length: " + bytes.length);

         // data beyond the 17-byte header holds the state of the hole in progress
         if (this.hole != null && bytes.length > 17) {
            this.hole.state = inputStream.readInt();
            this.hole.strokes = inputStream.readInt();
            this.hole.aimAngle = inputStream.readInt();
            this.hole.ball.posX = inputStream.readInt();
            this.hole.ball.posY = inputStream.readInt();
            this.hole.ball.height = inputStream.readInt();
            this.hole.ball.velX = inputStream.readInt();
            this.hole.ball.velY = inputStream.readInt();
            this.hole.rotateAim(0);
            // Rounds aimAngle to the nearest of eight 64-unit steps and wraps: 100 gives 132/64 =
            // 2, and 500 gives 8 & 7 = 0.
            this.hole.shadowIndex = (this.hole.aimAngle + 32) / 64 & 7;
            System.out.println(
                    "hole.ball.velocityX: " + this.hole.ball.velX + " hole.ball.velocityY: " + this.hole.ball.velY);
         }
         inputStream.close();
      } catch (IOException ex) {
         System.out.println(ex);
      }
      this.loadRecord();
   }

   /**
    * With a hole half played the canvas goes straight on to it. Otherwise the card scrolls so the
    * last scored hole is the third visible row; for example, currentHole 5 scrolls 3 steps and -1
    * scrolls none.
    */
   public void onEnter() {
      ResourceCache.clearAll();
      if (this.hole != null && this.hole.strokes > 0) {
         this.game.canvas.setScreen(this.hole);
      }
      super.scrollOffset = MathUtil.clamp(this.currentHole - 2, 0, 8) * super.scrollStep;
   }

   /**
    * Returns null once all nine holes are scored. Otherwise it reopens the level file, skips to
    * the next hole's offset and loads that hole into the existing GolfCourse, creating it on first
    * use; on a read error the previous hole object is returned.
    */
   public GolfCourse loadHole() {
      int hole = this.currentHole + 1;
      if (hole < 9) {
         try {
            InputStream inputStream = CourseScreen.levelFiles[this.levelIndex].getClass()
                    .getResourceAsStream(CourseScreen.levelFiles[this.levelIndex]);

            DataInputStream levelDataStream = new DataInputStream(inputStream);

            // Relies on loadLevel having filled holeOffsets for this same levelIndex.
            levelDataStream.skipBytes(this.holeOffsets[hole]);
            if (this.hole == null) {
               this.hole = new GolfCourse(this.game, this.levelIndex, levelDataStream);
            } else {
               this.hole.loadLevel(levelDataStream);
            }
            levelDataStream.close();
            levelDataStream = null;
            System.gc();

         } catch (IOException ex) {
            System.out.println("Couldn't open data file.");
         }
         return this.hole;
      } else {
         return null;
      }
   }

   /**
    * Puts the hole's strokes and difference from par at x 52 and 64 and rebuilds the totals row;
    * par 3 and 5 strokes show 5 and 2. Each call adds to the totals, so a hole may be scored only
    * once per round.
    */
   public void setStroke(int hole, int numStrokes) {
      this.currentHole = hole;
      this.strokes[hole] = (byte) numStrokes;

      int diff = numStrokes - this.pars[hole];

      super.addItems(digits(numStrokes, 52, hole * 9));
      super.addItems(digits(diff, 64, hole * 9));

      this.totalStrokes += numStrokes;
      this.totalDiff += diff;

      strokeDigits = digits(this.totalStrokes, 52, 81);
      diffDigits = digits(this.totalDiff, 64, 81);
   }

   /**
    * Totals are drawn in the scrolled view like the panel's items; the translation is then reset
    * so the record label, dialog and button labels sit at fixed places.
    */
   public void paint(Graphics g) {
      super.paint(g);

      g.setClip(super.viewX, super.viewY, super.viewWidth, super.viewHeight);
      g.translate(super.viewX, super.viewY - super.scrollOffset);

      if (strokeDigits != null) {
         for(int i = 0, len = strokeDigits.length; i < len; ++i) {
            strokeDigits[i].paint(g);
         }
      }

      if (diffDigits != null) {
         for(int i = 0, len = diffDigits.length; i < len; ++i) {
            diffDigits[i].paint(g);
         }
      }

      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, 96, 65);

      if (this.newRecord) {
         this.newRecordLabel.paint(g);
      }

      // yesCommand being the confirm command marks the save question as open; returning keeps the
      // Next and Exit labels from overlapping it.
      if (this.confirmCommand == this.yesCommand) {
         for(int i = 0, len = saveDialog.length; i < len; ++i) {
            this.saveDialog[i].paint(g);
         }
         return;
      }

      // Next shows while FIRE leads to another screen, and Exit while the exit key goes to
      // commandAction.
      if (this.confirmScreen != null) {
         this.nextButton.paint(g);
      }

      if (this.exitCommand == this.quitCommand) {
         this.exitButton.paint(g);
      }
   }

   /**
    * Finishing the round drops the hole and both commands, so FIRE returns to the main menu and
    * the exit key does nothing. The round is stored as the level's best when no best exists or its
    * total is lower, and New Record appears only when it beats an earlier best.
    */
   public void advance(int hole) {
      if (hole == 9) {
         this.exitCommand = null;
         this.confirmCommand = null;
         this.hole = null;
         this.confirmScreen = this.game.mainMenu;
         this.exitScreen = null;

         if (this.bestStrokes.length == 0 || MathUtil.sumBytes(this.strokes) < MathUtil.sumBytes(this.bestStrokes)) {
            if (this.bestStrokes.length != 0) {
               this.newRecord = true;
            }

            try {
               RecordStore records = RecordStore.openRecordStore("SCR", true);
               // Writes only when loadRecord has created record levelIndex + 1.
               if (records.getNumRecords() > this.levelIndex) {
                  records.setRecord(this.levelIndex + 1, this.strokes, 0, this.strokes.length);
               }
               records.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
         }
      } else {
         // Otherwise loads the next hole; createNextScreen gives the screen FIRE switches to, and
         // quitCommand routes the exit key to commandAction.
         this.hole = this.loadHole();
         this.confirmScreen = this.hole.createNextScreen(this);

         this.exitCommand = this.quitCommand;
         this.confirmCommand = null;
      }

   }

   /**
    * Exit after at least one scored hole opens the save question: FIRE then sends yesCommand, and
    * the exit key, with no exit command left, falls back to the main menu without saving. With
    * nothing scored, exit goes to the menu directly. Yes puts a "Saved Game" entry at the top of
    * the menu and selects it before saving.
    */
   public void commandAction(Command command, Displayable d) {
      if (command == this.quitCommand) {
         if (this.currentHole >= 0) {
            this.exitCommand = null;
            this.exitScreen = this.game.mainMenu;
            this.confirmCommand = this.yesCommand;
         } else {
            this.canvas.setScreen(this.game.mainMenu);
         }
      } else if (command == this.yesCommand) {
         this.game.mainMenu.insertItem(0, "Saved Game", null, this.game.savedGameCommand);
         this.game.mainMenu.select(0);
         this.game.saveGame(this);

         this.canvas.setScreen(this.game.mainMenu);
      }

      this.canvas.repaint();
   }
}
