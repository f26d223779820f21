/*
 * Runs the game's lifecycle and menus: on first activation it builds every screen, links them
 * through prior and confirm screens, and starts a white splash that leads to a title splash and
 * then the main menu. Menu entries either open a screen or raise a command, and commandAction
 * turns those commands into exiting, starting the course chosen in the course menu, or resuming a
 * saved game. One record in the "SAVED" record store holds the serialized game: loadSave reads it
 * at startup, saveGame writes it, and clearSave blanks it once play starts so the same save is not
 * offered again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Listens for the main and course menus' commands, so the commands compared in commandAction must
 * be the same instances passed to addItem.
 */
public class MiniGolf extends MIDlet implements CommandListener {

    // Retrieve system values from the application manifest.
    public String gameName = getAppProperty("MIDlet-Name");
    /**
     * getAppProperty returns null when the attribute is absent; the about text tests this field
     * for null to choose between its two licensing sentences.
     */
    public String licenseeName = getAppProperty("Atatio-Licencee-Name");
    public String version = getAppProperty("MIDlet-Version");

    // Define fonts to be used by the game.
    public static BitmapFont largeFont = new BitmapFont(3, 21,
        " !\"%&'()+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        new int [] {0, 4, 9, 17, 25, 33, 38, 45, 52, 60, 65, 71, 75, 81, 88, 94, 101, 108, 115, 122, 129, 135, 142, 150, 155, 160, 168, 175, 183, 190, 197, 204, 211, 217, 223, 230, 237, 241, 247, 254, 260, 267, 274, 281, 288, 295, 302, 309, 316, 323, 330, 337, 344, 351, 357},
        12, true);
    /**
     * Uses the same character set and column offsets as largeFont but reads image 9, so both
     * strips must share one column layout. With ' ' as the first character each font holds 126 -
     * 32 = 94 glyph slots, and being upper-case-only, lower-case text is drawn with the capital
     * glyphs.
     */
    public static BitmapFont smallFont = new BitmapFont(3, 9,
        " !\"%&'()+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        new int [] {0, 4, 9, 17, 25, 33, 38, 45, 52, 60, 65, 71, 75, 81, 88, 94, 101, 108, 115, 122, 129, 135, 142, 150, 155, 160, 168, 175, 183, 190, 197, 204, 211, 217, 223, 230, 237, 241, 247, 254, 260, 267, 274, 281, 288, 295, 302, 309, 316, 323, 330, 337, 344, 351, 357},
        12, true);

    // Display variables.
    public Display display;
    public GameCanvas canvas;
    /**
     * The one course in play, created lazily by loadSave or the new-game command and reused
     * afterwards; it being non-null at startup is what adds the Saved Game entry.
     */
    public CourseScreen game;
    public MenuScreen mainMenu;
    public MenuScreen courseMenu;
    public ScrollPanel aboutPanel;
    public ScrollPanel instructionsPanel;

    // Items used by the screens.
    public Item background = new SpriteItem(0, 0, 0, 0, 0, 0, 96, 65);
    public Item overlay = new SpriteItem(0, 1, 0, 0, 0, 0, 96, 65);
    /**
     * One instance is shared by both menus and both panels, so changing it changes every screen
     * that shows it.
     */
    public Item ball = new SpriteItem(1, 6, 7, -8, 0, 0, 81, 81);
    /**
     * Centres the label in the 96-pixel width: a label measuring 60 pixels would start at (96 -
     * 60) / 2 = 18. (255 << 16) + (255 << 8) + 255 equals 0xFFFFFF, and -1 for fill and border
     * means neither is drawn.
     */
    public Item loadingLabel = new LabelItem("Loading...", (96 - largeFont.measureWidth("Loading...")) / 2, 40, new TextStyle(largeFont, (255 << 16) + (255 << 8) + 255, -1, -1, 1, 1, 1, 1));
    public Item selectLabel = new LabelItem("Select", 2, 52, new TextStyle(largeFont, (255 << 16) + (255 << 8) + 255, -1, -1, 1, 1, 1, 1));
    /**
     * Right-aligns the label so it ends at x = 94, the same 2-pixel margin selectLabel keeps on
     * the left.
     */
    public Item backLabel = new LabelItem("Back", 94 - largeFont.measureWidth("Back"), 52, new TextStyle(largeFont, (255 << 16) + (255 << 8) + 255, -1, -1, 1, 1, 1, 1));

    /**
     * Commands used by the game.
     */
    Command exitCommand = new Command("Exit", Command.EXIT, 0);
    /**
     * Both OK commands are told apart only by identity in commandAction, not by label or type.
     */
    Command newGameCommand = new Command("New Game", Command.OK, 0);
    Command savedGameCommand = new Command("Saved Game", Command.OK, 0);

    /**
     * Builds every screen in one pass. The canvas is created and made current before any screen is
     * attached to it.
     */
    private void initUi() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        display.setCurrent(canvas);
        // Initialise the main menu. 
        mainMenu = new MenuScreen(canvas, null,
                new Item[] {
                    ball,
                    selectLabel
                }, 2, 1, 10,
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), (140 << 8) + 28, -1, -1, 1, 1, 1, 1),
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), (255 << 16) + (255 << 8) + 255, -1, -1, 1, 1, 1, 1),
                (177 << 8) + 28);
        // Initialise the course menu.
        courseMenu = new MenuScreen(canvas, mainMenu,
                new Item[] {
                    ball,
                    new SpriteItem(1, 4, 18, 20, 0, 0, 59, 15),
                    new LabelItem("Select Course", (96 - largeFont.measureWidth("Select Course")) / 2, 2, new TextStyle(largeFont, (255 << 16) + (255 << 8) + 255, -1, -1, 1, 1, 1, 1)),
                    backLabel
                }, 2, 1, 10,
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), (140 << 8) + 28, -1, -1, 1, 1, 1, 1),
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), (255 << 16) + (255 << 8) + 255, -1, -1, 1, 1, 1, 1),
                (177 << 8) + 28);
        /*
         * Initialise the about panel.
         */
        aboutPanel = new ScrollPanel(canvas, mainMenu, null,
                new Item[] {
                    ball,
                    backLabel,
                    new LabelItem("About", (96 - largeFont.measureWidth("About")) / 2, 0,
                        new TextStyle(largeFont, (255 << 16) + (255 << 8) + 255, -1, -1, 1, 1, 1, 1))
                }, (177 << 8) + 28, 2, 13, 94, 40, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1,
                1, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), (255 << 16) + (255 << 8) + 255,
                new SpriteItem(1, 10, 37, 55, 0, 0, 9, 6),
                new SpriteItem(1, 10, 48, 55, 0, 6, 9, 6));
        /*
         * Initialise the instruction panel.
         */
        instructionsPanel = new ScrollPanel(canvas, mainMenu, null,
                new Item[] {
                    ball,
                    backLabel,
                    new LabelItem("Instructions", (96 - largeFont.measureWidth("Instructions")) / 2, 0,
                        new TextStyle(largeFont, (255 << 16) + (255 << 8) + 255, -1, -1, 1, 1, 1, 1))
                }, (177 << 8) + 28, 2, 13, 94, 40, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1,
                1, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), (255 << 16) + (255 << 8) + 255,
                new SpriteItem(1, 10, 37, 55, 0, 0, 9, 6),
                new SpriteItem(1, 10, 48, 55, 0, 6, 9, 6));

        // Set the main menu to have its commands handled by the midlet.
        mainMenu.setCommandListener(this);
        // Set the course menu overlay item.
        courseMenu.overlay = loadingLabel;

        // If there was a game in progress, add the savedGameCommand to be listed first.
        game = loadSave();
        // Loading the save before any other entry is added puts Saved Game at index 0 and gives
        // the menu five entries instead of four; commandAction relies on that count to remove it.
        if (game != null) {
            mainMenu.addItem("Saved Game", null, savedGameCommand);
        }
        // Each entry passes either a target screen or a command, never both; New Game only opens
        // the course menu, and play starts from that menu's own entries.
        mainMenu.addItem("New Game", courseMenu, null);
        mainMenu.addItem("Instructions", instructionsPanel, null);
        mainMenu.addItem("About", aboutPanel, null);
        mainMenu.addItem("Exit", null, exitCommand);

        /*
         * Add instructions for each step of the game.
         */
        instructionsPanel.addText("View - Use 2, 8, 4 and 6 to view the course before each shot. Press 5 to aim.");
        // Centres a 48-pixel-wide picture in the view port: with viewWidth 94 this is 47 - 24 =
        // 23, and the same x serves every picture below.
        int x = instructionsPanel.viewWidth / 2 - 48 / 2;
        // Each picture starts at the content height reached after its text, so it sits below the
        // wrapped lines; each addItem then pushes contentHeight past the picture, rounded up to a
        // multiple of the scroll step, before the next addText.
        int y = instructionsPanel.contentHeight;
        // ScrollPanel paints items in the order added, so the small sprite placed first at (x +
        // 15, y + 33) ends up under the 24 by 40 sprite.
        instructionsPanel.addItem(new SpriteItem(2, 0, x + 15, y + 33, 0, 0, 5, 5));
        instructionsPanel.addItem(new SpriteItem(2, 1, x, y, 0, 0, 24, 40));

        instructionsPanel.addText("Aim - Use 4 and 6 to rotate the aim line. 2 and 8 can be used to make smaller adjustments. Press 0 to go back and view the course or press 5 to select the shot power.");
        y = instructionsPanel.contentHeight;
        instructionsPanel.addItem(new SpriteItem(1, 0, x + 20, y + 22, 0, 0, 27, 14));
        instructionsPanel.addItem(new SpriteItem(2, 0, x + 15, y + 33, 0, 0, 5, 5));
        instructionsPanel.addItem(new SpriteItem(2, 1, x, y, 0, 0, 24, 40));

        instructionsPanel.addText("Power - Press and hold 5 and the power bar will grow, release 5 to shoot. If you decide to go back and adjust your aim, press 0.");
        y = instructionsPanel.contentHeight;
        instructionsPanel.addItem(new SpriteItem(1, 0, x + 20, y + 22, 0, 0, 27, 14));
        instructionsPanel.addItem(new SpriteItem(2, 2, x, y, 0, 0, 24, 40));
        instructionsPanel.addItem(new SpriteItem(2, 0, x + 15, y + 33, 0, 0, 5, 5));
        // Draw order sets the layering: the 50 by 8 sprite at y + 44 goes down first, and the 24
        // by 6 sprite, one pixel right and one down, is painted over it.
        instructionsPanel.addItem(new SpriteItem(2, 5, x - 4, y + 44, 0, 0, 50, 8));
        instructionsPanel.addItem(new SpriteItem(2, 6, x - 3, y + 45, 0, 0, 24, 6));

        instructionsPanel.addText("Flip - Press # to flip your view.");
        y = instructionsPanel.contentHeight;
        // Image 3 of group 2 is cut in two: columns 0 to 7 at x + 10 and columns 8 to 23 at x +
        // 18, rebuilding the 24-pixel width. The left piece is added again after the small sprites
        // so it is painted over them.
        instructionsPanel.addItem(new SpriteItem(2, 3, x + 10, y + 2, 0, 0, 8, 40));
        instructionsPanel.addItem(new SpriteItem(1, 0, x - 7, y + 36, 0, 0, 27, 14));
        instructionsPanel.addItem(new SpriteItem(2, 0, x + 15, y + 33, 0, 0, 5, 5));
        instructionsPanel.addItem(new SpriteItem(2, 3, x + 18, y + 2, 8, 0, 16, 40));
        instructionsPanel.addItem(new SpriteItem(2, 3, x + 10, y + 2, 0, 0, 8, 40));

        instructionsPanel.addText("Exit - To exit the game choose the exit option from the scorecard or pause the game using either of the menu keys and choose exit.");
        y = instructionsPanel.contentHeight;
        // smallFont is a bitmap font, so LabelItem.paint draws this label only from its glyph
        // sprites.
        instructionsPanel.addItem(new LabelItem("Exit", x + 10, y + 5, new TextStyle(smallFont, 0x000000, 0xfeefc7, 0, 3, 3, 3, 1)));

        instructionsPanel.addText("Save - Whenever you exit, you will be asked if you want to save the game.");
        y = instructionsPanel.contentHeight;
        instructionsPanel.addItem(new LabelItem("Save Game?", x - 6, y + 5, new TextStyle(smallFont, 0x000000, 0xfeefc7, 0, 3, 3, 3, 1)));

        // Construct the text for the about panel.
        aboutPanel.addText(gameName + " (" + version + ").\n" +
            "Copyright Bramblewick Games 2003. All rights reserved.\n" +
            (licenseeName == null ? "For non-commercial use only." : "Distributed under license by " + licenseeName + ".") + "\n" +
            "For information contact info@bramblewick.example.");

        // Create the course menu options.
        courseMenu.setCommandListener(this);
        // Cache the common items.
        SpriteItem leftArrow = new SpriteItem(1, 1, 6, 20, 0, 0, 8, 15);
        // Both arrows come from one 16-pixel-wide strip, columns 0 to 7 for the left and 8 to 15
        // for the right, and each instance is shared by two course entries.
        SpriteItem rightArrow = new SpriteItem(1, 1, 81, 20, 8, 0, 8, 15);
        // One entry per course, in the order whose index courseMenu.selected hands to startLevel.
        // Each shows its own 8 by 8 cell of image 2 (columns 0, 8 and 16); the first has only a
        // right arrow and the last only a left, marking the ends of the list. All raise
        // newGameCommand.
        courseMenu.addItem(new SpriteItem[0],
            new Item[] {
                new SpriteItem(1, 2, 64, 24, 0, 0, 8, 8),
                selectLabel,
                rightArrow,
            }, null, newGameCommand);
        courseMenu.addItem(new SpriteItem[0],
            new Item[] {
                new SpriteItem(1, 2, 64, 24, 8, 0, 8, 8),
                selectLabel,
                rightArrow,
                leftArrow
            }, null, newGameCommand);
        courseMenu.addItem(new SpriteItem[0],
            new Item[] {
                new SpriteItem(1, 2, 64, 24, 16, 0, 8, 8),
                selectLabel,
                leftArrow
            }, null, newGameCommand);

        // Construct and show the splash screen.
        TimerPanel titleSplash = new TimerPanel(canvas, mainMenu,
            new Item[] {
                overlay
            }, -1, 3000);
        // The splash chain is built backwards because each screen must exist before it can be
        // named as the next: whiteSplash fills 0xffffff for 1000 ms and confirms to titleSplash,
        // which shows the overlay for 3000 ms and then confirms to mainMenu.
        TimerPanel whiteSplash = new TimerPanel(canvas, titleSplash,
            new Item[] {
                background
            }, 0xffffff, 1000);
        canvas.setScreen(whiteSplash);
    }

    /**
     * Called by the system to terminate the MIDlet.
     *
     * @param unconditional true if the MIDlet must cleanup and release all resources, false otherwise.
     */
    protected void destroyApp(boolean unconditional) {
        // No save is written on this path; exitApp only signals that the MIDlet is done.
        exitApp();
    }

    /**
     * Called by the system to indicate that a MIDlet has entered the Active state.
     * The user interface is built on the first call.
     */
    protected void startApp() {
        // display is set only by initUi, so null marks the first activation; later calls to
        // startApp, such as after pauseApp, rebuild nothing.
        if (display == null) {
            initUi();
        }
    }

    /**
     * Called by the system to indicate that a MIDlet is no longer visible to the user.
     */
    protected void pauseApp() {
    }

    /**
     * Performs an orderly exit from the application.
     */
    public void exitApp() {
        // notifyDestroyed moves the MIDlet to the destroyed state without the platform calling
        // destroyApp.
        notifyDestroyed();
    }

    /**
     * Responds to commands issued on the current <code>Screen</code> object.
     *
     * @param command  the command causing this <code>commandAction()</code> call to be invoked
     * @param display  the <code>Displayable</code> where the command was issued
     */
    public void commandAction(Command command, Displayable display) {
        // Check for the exit command.
        if (command == exitCommand) {
            exitApp();
        }// Check for new game.
        else if (command == newGameCommand) {
            // Created on first use and reused afterwards, including an instance already made by
            // loadSave.
            if (game == null) {
                game = new CourseScreen(this);
            }
            // Go to the course and load it.
            game.startLevel(courseMenu.selected);
            // startLevel runs before the switch, so the course is set up by the time the canvas
            // shows it.
            canvas.setScreen(game);
            // Five entries means the Saved Game entry is still at index 0; removing it leaves the
            // four fixed entries, so later checks find four and remove nothing.
            if (mainMenu.itemCount() > 4) {
                mainMenu.removeItem(0);
            }
            // The record is blanked, not deleted, so loadSave finds no data in it from then on.
            clearSave();
        }// Check for restore game.
        else if (command == savedGameCommand) {
            // Check that we have a game running.
            if (game != null) {
                // A restored game whose current hole has no strokes is moved on with
                // advance(currentHole + 1) before it is shown.
                if (game.hole.strokes == 0) {
                    game.advance(game.currentHole + 1);
                }
                // Display the level screen.
                canvas.setScreen(game);
                if (mainMenu.itemCount() > 4) {
                    mainMenu.removeItem(0);
                }
                clearSave();
            }
        }
    }

    /**
     * Saves the game so the user can restore later.
     * @param game the game state to save.
     */
    public void saveGame(CourseScreen game) {
        // The game is serialized before the store is opened; openRecordStore with true creates the
        // store if it does not exist.
        byte[] gameData = game.serialize();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SAVED", true);
            // The store keeps one record: the first save adds it and later saves overwrite it.
            // Record ids start at 1, so after that single addRecord getNextRecordID returns 2 and
            // 2 - 1 addresses the record.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(gameData, 0, gameData.length);
            } else {
                recordStore.setRecord(recordStore.getNextRecordID() - 1, gameData, 0, gameData.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            // The data is not saved; the store is closed all the same.
            try {
                // recordStore is still null when openRecordStore itself failed, leaving nothing to
                // close.
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException closeEx) {
            }
        }
    }

    /**
     * Clears any previously saved games.
     */
    public void clearSave() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SAVED", true);
            // When the store is new or empty nothing is written, since there is no record to
            // blank.
            if (recordStore.getNumRecords() != 0) {
                int recordId = recordStore.getNextRecordID() - 1;
                // A zero-length record keeps its id, so the id arithmetic in saveGame and loadSave
                // still finds it.
                byte [] gameData = new byte[0];
                recordStore.setRecord(recordId, gameData, 0, gameData.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            // Swallow.
        }
    }

    /**
     * Loads a previously saved game.
     */
    public CourseScreen loadSave() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SAVED", true);
            if (recordStore.getNumRecords() != 0) {
                int recordId = recordStore.getNextRecordID() - 1;
                // getRecord returns null for a record with no data, which is how a save blanked by
                // clearSave reads as no game.
                byte [] gameData = recordStore.getRecord(recordId);
                if (gameData != null) {
                    // Fills in the game field as well as returning it; initUi assigns the result
                    // back to the same field.
                    if (game == null) {
                        game = new CourseScreen(this);
                    }
                    game.load(gameData);
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            // Swallow.
        }
        // Null when there is no record, the record is blank or a RecordStoreException occurs,
        // unless game was already set.
        return game;
    }
}
