import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, with its record stores in memory, and drives
 * it by key codes through GameCanvas as the phone would.
 */
class Phone {
    /**
     * Number keys are sent as their characters; -6 and -7 are the soft keys.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', ZERO = '0', POUND = '#';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    MiniGolf midlet;

    /** Starts the emulator anew, so that no record store is left from another test. */
    static Phone start() {
        // Headless runs the MIDlet named last, with the given device and jad properties.
        Headless.main(new String[] {"--usesystemclassloader", "--device",
            "org/microemu/device/default/minigolf.xml", "--propertiesjad", "src/main/jad/minigolf.jad", "MiniGolf"});
        return new Phone();
    }

    /** Starts the MIDlet again in the same emulator, which keeps the record stores. */
    static Phone restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone();
    }

    Phone() {
        midlet = (MiniGolf) MIDletBridge.getCurrentMIDlet();
    }

    /** Leaves the splash screens for the main menu at once. */
    Phone atMainMenu() {
        // Setting the screen directly skips the splash timers.
        midlet.canvas.setScreen(midlet.mainMenu);
        return this;
    }

    GameScreen screen() {
        return midlet.canvas.screen;
    }

    void press(int... keys) {
        for (int key : keys) {
            // Each key is released before the next one is pressed.
            midlet.canvas.keyPressed(key);
            midlet.canvas.keyReleased(key);
        }
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is checked before the clock, so a condition that holds late still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Opens course 0 from the main menu and goes through its scorecard and intro into hole 1. */
    GolfCourse firstHole() throws Exception {
        atMainMenu();
        // New Game, course 0, scorecard, intro.
        press(FIRE, FIRE, FIRE, FIRE);
        return (GolfCourse) screen();
    }

    /** Aims and holds 5 until the full bar shoots by itself, then waits for the ball to stop. */
    void shootFullPower(GolfCourse hole) throws Exception {
        press(FIRE, FIRE);
        midlet.canvas.keyPressed(FIRE);
        // State 3 shows that the full bar has shot by itself; the release comes after, as it would
        // on the phone.
        waitFor(() -> hole.state == 3, 5000);
        midlet.canvas.keyReleased(FIRE);
        waitFor(() -> hole.state == 0 || hole.state == 4, 20000);
    }

    /** Ends the current hole with the given strokes, as the ball dropping into the cup does. */
    void holeOut(int strokes) throws Exception {
        GolfCourse hole = (GolfCourse) screen();
        hole.strokes = strokes;
        // A hidden ball in state 3 counts as one in the cup, and the hole moves to state 4 by
        // itself.
        hole.ball.hidden = true;
        hole.setState(3);
        waitFor(() -> hole.state == 4, 5000);
    }

    static List<String> entries(MenuScreen menu) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < menu.itemCount(); i++) {
            // Each entry is an Item[] whose first item is the label.
            texts.add(((LabelItem) ((Item[]) menu.normalItems.elementAt(i))[0]).text);
        }
        return texts;
    }

    /** The text of a scroll panel, its lines joined. */
    static String text(ScrollPanel panel) {
        StringBuilder text = new StringBuilder();
        for (Object item : panel.items) {
            if (item instanceof LabelItem) {
                text.append(((LabelItem) item).text);
            }
        }
        return text.toString();
    }

    /** Reads back the number that CourseScreen.digits laid out leftwards from x on row y. */
    static Integer number(Iterable<?> items, int x, int y) {
        List<SpriteItem> glyphs = new ArrayList<SpriteItem>();
        for (Object item : items) {
            // A number may reach 14 pixels left of x; the window ends 3 pixels right of it.
            if (item instanceof SpriteItem && ((SpriteItem) item).posY == y
                    && ((SpriteItem) item).posX >= x - 14 && ((SpriteItem) item).posX < x + 4) {
                glyphs.add((SpriteItem) item);
            }
        }
        glyphs.sort((a, b) -> a.posX - b.posX);
        String number = "";
        for (SpriteItem glyph : glyphs) {
            // An image that is not a digit glyph is read as the minus.
            int digit = Arrays.asList(CourseScreen.digitGlyphs).indexOf(glyph.image);
            number += digit < 0 ? "-" : String.valueOf(digit);
        }
        return number.isEmpty() ? null : Integer.valueOf(number);
    }

    /** The bytes of the first record of a store, or null when it is empty or missing. */
    static byte[] record(String store) throws Exception {
        // Passing true creates a missing store, so a missing store and an empty one both give
        // null.
        RecordStore records = RecordStore.openRecordStore(store, true);
        byte[] bytes = null;
        if (records.getNumRecords() > 0) {
            // Record IDs in a RecordStore start at 1.
            bytes = records.getRecord(1);
        }
        records.closeRecordStore();
        return bytes;
    }
}
