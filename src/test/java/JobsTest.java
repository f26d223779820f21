import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, through the MIDlet as MicroEmulator starts it.
 */
public class JobsTest {

    @Test
    public void startShowsTheWhiteSplashThenTheTitleThenTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        TimerPanel white = (TimerPanel) phone.screen();
        assertEquals(0xffffff, white.backgroundColor);
        assertEquals(1000, white.delay);
        Phone.waitFor(() -> phone.screen() != white, 3000);
        TimerPanel title = (TimerPanel) phone.screen();
        assertSame(phone.midlet.overlay, title.sprites[0]);
        long shown = System.currentTimeMillis();
        Phone.waitFor(() -> phone.screen() == phone.midlet.mainMenu, 6000);
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertEquals(Arrays.asList("New Game", "Instructions", "About", "Exit"), Phone.entries(phone.midlet.mainMenu));
    }

    @Test
    public void mainMenuMovesTheSelectionAndOpensTheSelectedEntry() {
        Phone phone = Phone.start().atMainMenu();
        MenuScreen menu = phone.midlet.mainMenu;
        phone.press(Phone.UP);
        assertEquals(0, menu.selected);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, menu.selected);
        phone.press(Phone.UP, Phone.UP);
        assertEquals(1, menu.selected);
        phone.press(Phone.FIRE);
        assertSame(phone.midlet.instructionsPanel, phone.screen());
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SOFT_LEFT);
        assertSame(phone.midlet.aboutPanel, phone.screen());
    }

    @Test
    public void instructionsScrollWithArrowsWhileThereIsMore() throws Exception {
        Phone phone = Phone.start().atMainMenu();
        phone.press(Phone.DOWN, Phone.FIRE);
        ScrollPanel panel = phone.midlet.instructionsPanel;
        assertSame(panel, phone.screen());
        assertTrue(Phone.text(panel).startsWith("View - Use 2, 8, 4 and 6"));
        assertFalse(arrowShown(panel, 38, 56));
        assertTrue(arrowShown(panel, 49, 56));
        phone.press(Phone.DOWN);
        assertEquals(13, panel.scrollOffset);
        assertTrue(arrowShown(panel, 38, 56));
        for (int i = 0; i < 100; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(panel.contentHeight - panel.viewHeight, panel.scrollOffset);
        assertFalse(arrowShown(panel, 49, 56));
        phone.press(Phone.UP);
        assertEquals(panel.contentHeight - panel.viewHeight - 13, panel.scrollOffset);
        phone.press(Phone.SOFT_RIGHT);
        assertSame(phone.midlet.mainMenu, phone.screen());
    }

    /** Paints the panel and tells whether the pixel at x, y has the colour of the arrow image. */
    static boolean arrowShown(ScrollPanel panel, int x, int y) throws Exception {
        Image screen = Image.createImage(96, 65);
        panel.paint(screen.getGraphics());
        int[] painted = new int[1];
        int[] arrow = new int[1];
        screen.getRGB(painted, 0, 1, x, y, 1, 1);
        ResourceCache.getImage(1, 10).getRGB(arrow, 0, 1, 0, 0, 1, 1);
        return (painted[0] & 0xffffff) == (arrow[0] & 0xffffff);
    }

    @Test
    public void aboutShowsNameVersionLicenceAndContact() {
        Phone phone = Phone.start().atMainMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        ScrollPanel panel = phone.midlet.aboutPanel;
        assertSame(panel, phone.screen());
        String text = Phone.text(panel);
        assertTrue(text, text.startsWith("MiniGolf (1.0.0). Copyright Bramblewick Games 2003. All rights reserved."));
        assertTrue(text, text.contains(" For non-commercial use only. "));
        assertTrue(text, text.contains("For information contact info@bramblewick.example."));
        phone.press(Phone.DOWN);
        assertEquals(13, panel.scrollOffset);
        phone.press(Phone.SOFT_RIGHT);
        assertSame(phone.midlet.mainMenu, phone.screen());
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.start().atMainMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
