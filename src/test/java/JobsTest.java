/*
 * Drives the whole game through Phone by key presses on the canvas, as a player would, and checks
 * the screens, values and record stores that result. Each test starts a fresh emulator so that no
 * record store leaks between tests, except where Phone.restart keeps the stores to test resuming.
 */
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
        // The white splash is a 1000 ms timer panel, and the wait below allows it 3000 ms to give
        // way.
        assertEquals(1000, white.delay);
        Phone.waitFor(() -> phone.screen() != white, 3000);
        TimerPanel title = (TimerPanel) phone.screen();
        assertSame(phone.midlet.overlay, title.sprites[0]);
        long shown = System.currentTimeMillis();
        Phone.waitFor(() -> phone.screen() == phone.midlet.mainMenu, 6000);
        // The title stays for more than 2500 ms before the main menu replaces it.
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertEquals(Arrays.asList("New Game", "Instructions", "About", "Exit"), Phone.entries(phone.midlet.mainMenu));
        phone.midlet.canvas.setScreen(title);
        Phone.waitFor(() -> phone.screen() == phone.midlet.mainMenu, 6000);
    }

    @Test
    public void mainMenuMovesTheSelectionAndOpensTheSelectedEntry() {
        Phone phone = Phone.start().atMainMenu();
        MenuScreen menu = phone.midlet.mainMenu;
        // The selection stops at the ends rather than wrapping: UP on the first entry stays at 0.
        phone.press(Phone.UP);
        assertEquals(0, menu.selected);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, menu.selected);
        phone.press(Phone.UP, Phone.UP);
        assertEquals(1, menu.selected);
        phone.press(Phone.FIRE);
        assertSame(phone.midlet.instructionsPanel, phone.screen());
        // Back from the instructions the selection is still 1, so one DOWN reaches About, and
        // SOFT_LEFT opens it as FIRE does.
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
        // (38, 56) is where the up arrow shows and (49, 56) the down arrow; at the top only the
        // down arrow is drawn.
        assertFalse(arrowShown(panel, 38, 56));
        assertTrue(arrowShown(panel, 49, 56));
        phone.press(Phone.DOWN);
        assertEquals(13, panel.scrollOffset);
        assertTrue(arrowShown(panel, 38, 56));
        for (int i = 0; i < 100; i++) {
            phone.press(Phone.DOWN);
        }
        // A hundred presses overshoot, so the offset is clamped at contentHeight - viewHeight, the
        // last full view.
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
        // Pixel (0, 0) of image 10 on page 1 gives the arrow's colour.
        ResourceCache.getImage(1, 10).getRGB(arrow, 0, 1, 0, 0, 1, 1);
        // The alpha byte that getRGB returns is masked off, so only the colour is compared.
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
        // Exit is the fourth entry; once it is chosen, the emulator no longer reports this MIDlet
        // as current.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void newGameOffersThreeCoursesAndShowsTheChosenScorecard() {
        Phone phone = Phone.start().atMainMenu();
        phone.press(Phone.FIRE);
        MenuScreen courses = phone.midlet.courseMenu;
        assertSame(courses, phone.screen());
        assertEquals(3, courses.itemCount());
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, courses.selected);
        phone.press(Phone.LEFT, Phone.SOFT_RIGHT);
        assertSame(phone.midlet.mainMenu, phone.screen());
        // The course menu kept its selection of 1, so these two presses open course 1.
        phone.press(Phone.FIRE, Phone.FIRE);
        CourseScreen card = phone.midlet.game;
        assertSame(card, phone.screen());
        assertEquals(1, card.levelIndex);
        // Pars of course 1 in hole order, right-aligned at x 37, one row every 9 pixels.
        int[] pars = {2, 3, 2, 3, 3, 2, 2, 3, 2};
        for (int hole = 0; hole < 9; hole++) {
            assertEquals(Integer.valueOf(pars[hole]), Phone.number(card.items, 37, hole * 9));
        }
        // Row 81 holds their sum: 2+3+2+3+3+2+2+3+2 = 22.
        assertEquals(Integer.valueOf(22), Phone.number(card.items, 37, 81));
        // No best score is shown at x 76 yet, in the fresh emulator.
        assertNull(Phone.number(card.items, 76, 0));
    }

    @Test
    public void scorecardScrollsLeadsToTheHoleIntroAndExitsWithOrWithoutSaving() throws Exception {
        Phone phone = Phone.start().atMainMenu();
        phone.press(Phone.FIRE, Phone.FIRE);
        CourseScreen card = phone.midlet.game;
        phone.press(Phone.DOWN);
        assertEquals(9, card.scrollOffset);
        phone.press(Phone.SOFT_RIGHT);
        // With no hole played, SOFT_RIGHT leaves at once.
        assertSame(phone.midlet.mainMenu, phone.screen());

        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        ScrollPanel intro = (ScrollPanel) phone.screen();
        // Row 22 at x 61 shows the hole's number, and row 31 shows 2, equal to this hole's par.
        assertEquals(Integer.valueOf(1), Phone.number(intro.items, 61, 22));
        assertEquals(Integer.valueOf(2), Phone.number(intro.items, 61, 31));
        phone.press(Phone.FIRE);
        assertSame(card.hole, phone.screen());
        phone.holeOut(3);
        phone.press(Phone.FIRE);
        assertSame(card, phone.screen());

        // Once a hole has been played, the first SOFT_RIGHT opens a save question; the second
        // declines, so no SAVED record is written.
        phone.press(Phone.SOFT_RIGHT);
        assertSame(card, phone.screen());
        phone.press(Phone.SOFT_RIGHT);
        assertSame(phone.midlet.mainMenu, phone.screen());
        assertNull(Phone.record("SAVED"));
        assertEquals(4, phone.midlet.mainMenu.itemCount());

        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.holeOut(3);
        phone.press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertSame(phone.midlet.mainMenu, phone.screen());
        // SOFT_LEFT at the question saves the card alone, 17 bytes, and Saved Game becomes the
        // first and selected entry.
        assertEquals(17, Phone.record("SAVED").length);
        assertEquals("Saved Game", Phone.entries(phone.midlet.mainMenu).get(0));
        assertEquals(0, phone.midlet.mainMenu.selected);
    }

    @Test
    public void aHoleIsViewedAimedAndShotAndTheBallRolls() throws Exception {
        Phone phone = Phone.start();
        GolfCourse hole = phone.firstHole();
        int cameraX = hole.cameraX;
        phone.press(Phone.RIGHT);
        // In state 0 the arrows move the view, not the aim.
        assertTrue(hole.cameraX > cameraX);
        phone.press(Phone.FIRE);
        assertEquals(1, hole.state);
        int aim = hole.aimAngle;
        phone.press(Phone.RIGHT);
        assertTrue(hole.aimAngle > aim);
        aim = hole.aimAngle;
        phone.press(Phone.DOWN);
        // FIRE entered aiming, state 1, and DOWN turns the aim back by at most 3.
        assertTrue(hole.aimAngle < aim && hole.aimAngle >= aim - 3);
        phone.press(Phone.ZERO);
        assertEquals(0, hole.state);
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(2, hole.state);
        // Held rather than pressed: power grows while 5 is down, and the release shoots and counts
        // the stroke.
        phone.midlet.canvas.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> hole.powerCharge > 400, 3000);
        phone.midlet.canvas.keyReleased(Phone.FIRE);
        assertEquals(1, hole.strokes);
        int startX = hole.ball.startPosX;
        Phone.waitFor(() -> hole.state == 0 || hole.state == 4, 20000);
        assertTrue(hole.ball.posX != startX);
        assertEquals(1, hole.strokes);

        int layer = hole.layer;
        int ballX = hole.ball.posX;
        // # flips the layer and mirrors the ball across the map: on hole 1, five tiles wide, x
        // becomes 20479 - x, so 10240 turns into 10239.
        phone.press(Phone.POUND);
        assertEquals(1 - layer, hole.layer);
        assertEquals(hole.mapWidth * 4096 - 1 - ballX, hole.ball.posX);
    }

    @Test
    public void aHoledBallShowsItsResultAndFillsTheScorecardRow() throws Exception {
        Phone phone = Phone.start();
        GolfCourse hole = phone.firstHole();
        phone.shootFullPower(hole);
        assertEquals(4, hole.state);
        assertEquals("Hole in One!", ((LabelItem) hole.scoreLabel()).text);
        phone.press(Phone.FIRE);
        CourseScreen card = phone.midlet.game;
        assertSame(card, phone.screen());
        // Hole 1's row shows 1 stroke at x 52 and -1 against par 2 at x 64, and row 81 keeps the
        // totals.
        assertEquals(Integer.valueOf(1), Phone.number(card.items, 52, 0));
        assertEquals(Integer.valueOf(-1), Phone.number(card.items, 64, 0));
        assertEquals(Integer.valueOf(1), Phone.number(Arrays.asList(card.strokeDigits), 52, 81));
        assertEquals(Integer.valueOf(-1), Phone.number(Arrays.asList(card.diffDigits), 64, 81));
        phone.press(Phone.FIRE);
        // The next intro shows hole 2, and that hole opens with holeIndex 1.
        assertEquals(Integer.valueOf(2), Phone.number(((ScrollPanel) phone.screen()).items, 61, 22));
        phone.press(Phone.FIRE);
        assertSame(card.hole, phone.screen());
        assertEquals(1, card.hole.holeIndex);
    }

    @Test
    public void pauseContinuesOrExitsWithASavePrompt() throws Exception {
        Phone phone = Phone.start();
        GolfCourse hole = phone.firstHole();
        // SOFT_LEFT opens the pause menu and a second SOFT_LEFT exits; with no stroke taken,
        // nothing is asked or saved.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(hole.menuOpen);
        phone.press(Phone.SOFT_LEFT);
        assertSame(phone.midlet.mainMenu, phone.screen());
        assertNull(Phone.record("SAVED"));

        hole = phone.firstHole();
        hole.strokes = 1;
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(hole.menuOpen);
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(hole.menuOpen);
        // With a stroke taken, exiting asks to save, and SOFT_RIGHT declines.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertTrue(hole.saveDialogOpen);
        phone.press(Phone.SOFT_RIGHT);
        assertSame(phone.midlet.mainMenu, phone.screen());
        assertNull(Phone.record("SAVED"));

        hole = phone.firstHole();
        hole.strokes = 1;
        // Open, exit, accept: the save holds the card's 17 bytes and the hole's 32.
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertSame(phone.midlet.mainMenu, phone.screen());
        assertEquals(17 + 32, Phone.record("SAVED").length);
        assertEquals("Saved Game", Phone.entries(phone.midlet.mainMenu).get(0));
    }

    @Test
    public void aSavedGameResumesAtTheNextStartAndANewGameClearsIt() throws Exception {
        Phone phone = Phone.start();
        GolfCourse hole = phone.firstHole();
        // Aim, turn right and reach the power stage, then a press released at once, for a short
        // shot.
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        phone.midlet.canvas.keyPressed(Phone.FIRE);
        phone.midlet.canvas.keyReleased(Phone.FIRE);
        Phone.waitFor(() -> hole.state == 0, 20000);
        int ballX = hole.ball.posX;
        int aim = hole.aimAngle;
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);

        phone = Phone.restart();
        assertEquals("Saved Game", Phone.entries(phone.midlet.mainMenu).get(0));
        // Saved Game goes straight back into the hole, not the scorecard, with its stroke, ball
        // and aim.
        phone.atMainMenu().press(Phone.FIRE);
        GolfCourse resumed = (GolfCourse) phone.screen();
        assertEquals(1, resumed.strokes);
        assertEquals(ballX, resumed.ball.posX);
        assertEquals(aim, resumed.aimAngle);
        // Resuming removes the Saved Game entry, leaving the four usual ones.
        assertEquals(4, phone.midlet.mainMenu.itemCount());

        phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        phone = Phone.restart();
        assertEquals("Saved Game", Phone.entries(phone.midlet.mainMenu).get(0));
        // After one more save, New Game (one DOWN below Saved Game) and course 0 remove the save,
        // as the next start shows.
        phone.atMainMenu().press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone = Phone.restart();
        assertEquals("New Game", Phone.entries(phone.midlet.mainMenu).get(0));
    }

    @Test
    public void aCompletedCourseKeepsTheBestScoreAndAnnouncesANewRecord() throws Exception {
        Phone phone = Phone.start();
        byte[] first = {3, 3, 3, 3, 3, 3, 3, 3, 3};
        playCourse(phone, first);
        CourseScreen card = phone.midlet.game;
        // The first completed course is not announced as a new record; SCR holds its nine strokes
        // as bytes.
        assertFalse(card.newRecord);
        assertArrayEquals(first, Phone.record("SCR"));
        phone.press(Phone.FIRE);
        assertSame(phone.midlet.mainMenu, phone.screen());

        byte[] better = {2, 3, 3, 3, 3, 3, 3, 3, 3};
        playCourse(phone, better);
        // 26 strokes beat 27, so this round is a new record.
        assertTrue(card.newRecord);
        // Main menu, New Game, course 0: the best column at x 76 now shows 2 for hole 1 and 26 as
        // the total.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(Integer.valueOf(2), Phone.number(card.items, 76, 0));
        assertEquals(Integer.valueOf(26), Phone.number(card.items, 76, 81));
    }

    /** Plays course 0 from the main menu to the scorecard after hole 9. */
    static void playCourse(Phone phone, byte[] strokes) throws Exception {
        // Each hole then takes intro, hole, hole out, and back to the card.
        phone.atMainMenu().press(Phone.FIRE, Phone.FIRE);
        for (int hole = 0; hole < 9; hole++) {
            phone.press(Phone.FIRE, Phone.FIRE);
            phone.holeOut(strokes[hole]);
            phone.press(Phone.FIRE);
        }
        assertSame(phone.midlet.game, phone.screen());
        // After the ninth hole the card's confirm target is the main menu, which the caller's next
        // FIRE relies on.
        assertSame(phone.midlet.mainMenu, phone.midlet.game.confirmScreen);
    }
}
