/*
 * Checks the rules under the game's jobs through direct calls rather than keys: clipping, bouncing
 * and dropping a ball, the 512-step circle, integer square roots, the scorecard's digits, menu
 * edits, text wrapping and the bitmap font. The phone starts once, and the menu test restores the
 * shared main menu it edits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: the ball's moves, the fixed-point maths, the scorecard's
 * digits, the menus, the scroll panels and the bitmap font.
 */
public class RulesTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start().atMainMenu();
    }

    /**
     * Velocity and the distance left to move start equal, so one call moves by the whole velocity.
     */
    static Ball rolling(int x, int y, int velX, int velY) {
        Ball ball = new Ball(x, y, 0);
        ball.velX = ball.remainingDx = velX;
        ball.velY = ball.remainingDy = velY;
        return ball;
    }

    @Test
    public void aBallIsClippedAtTheBoundsAndBouncesOnlyOffWalls() {
        Ball wall = rolling(2048, 2048, 1000, 0);
        // From x 2048 with 1000 to go, the wall at 2695 is reached after 647; the 353 left is
        // dropped, and velX becomes -750.
        wall.moveBounded(-1, -1, 4096, 2695, 1, 2);
        assertEquals(2695, wall.posX);
        assertEquals(-750, wall.velX);
        assertEquals(0, wall.remainingDx);

        Ball open = rolling(2048, 2048, 1000, 0);
        // With last argument 0 the ball is still clipped, but it keeps its velocity and the 353
        // left.
        open.moveBounded(-1, -1, 4096, 2695, 1, 0);
        assertEquals(2695, open.posX);
        assertEquals(1000, open.velX);
        assertEquals(353, open.remainingDx);

        Ball corner = rolling(2048, 2048, 1000, 3000);
        // y, three times as fast, reaches 2695 first; after 647 in y, x has moved 647 * 1000 /
        // 3000 = 215, and both speeds drop to three quarters with only velY reversed.
        corner.moveBounded(-1, -1, 2695, 2695, 1, 3);
        assertEquals(2695, corner.posY);
        assertEquals(2048 + 647 * 1000 / 3000, corner.posX);
        assertEquals(750, corner.velX);
        assertEquals(-2250, corner.velY);
    }

    @Test
    public void aBallGlancesOffADiagonalWall() {
        Ball ball = rolling(3448, 1000, 0, 2000);
        // Falling onto the diagonal wall, the ball ends near y 2048 with its speed turned almost
        // wholly into +x.
        ball.moveBounded(-1, -1, 4096, 4096, 3, 0);
        assertTrue(Math.abs(ball.posY - 2048) < 4);
        assertTrue(ball.velX > 1400);
        assertTrue(Math.abs(ball.velY) < 20);

        Ball parallel = rolling(2448, 1000, 1000, 1000);
        // Moving parallel to the wall, it is not turned and makes its whole move.
        parallel.moveBounded(-1, -1, 4096, 4096, 3, 0);
        assertEquals(2000, parallel.posY);
        assertEquals(1000, parallel.velX);
    }

    @Test
    public void aBallDropsIntoATileOnlyWhenItPassesNearItsCentre() {
        Ball fast = rolling(548, 2048, 300, 0);
        // Along the centre row both speeds drop in; the fast ball ends past 2948, the slow one
        // near 1024.
        assertTrue(fast.bounceFromTile(0, 0));
        assertTrue(fast.posX > 2048 + 900);
        Ball slow = rolling(548, 2048, 150, 0);
        assertTrue(slow.bounceFromTile(0, 0));
        assertTrue(Math.abs(slow.posX - (2048 - 1024)) < 4);
        // 1100 off the centre row, rolling away, or standing still, the ball does not drop in.
        assertFalse(rolling(548, 2048 + 1100, 300, 0).bounceFromTile(0, 0));
        assertFalse(rolling(548, 2048, -300, 0).bounceFromTile(0, 0));
        assertFalse(rolling(548, 2048, 0, 0).bounceFromTile(0, 0));
    }

    @Test
    public void frictionTakesAShareOfTheSpeed() {
        Ball ball = rolling(0, 0, 100, -100);
        ball.applyFriction(5);
        // The same speed of 100 loses 3 going positive but 4 going negative.
        assertEquals(97, ball.velX);
        assertEquals(-96, ball.velY);
    }

    @Test
    public void sinesAndCosinesCoverTheWholeCircle() {
        assertEquals(0, MathUtil.sineValue(0));
        // 128 is a quarter turn and 256 a half; angles wrap at 512, so 600 reads as 88 and -10 as
        // 502.
        assertEquals(128, MathUtil.sineValue(128));
        assertEquals(81, MathUtil.sineValue(200));
        assertEquals(-66, MathUtil.sineValue(300));
        assertEquals(-16, MathUtil.sineValue(-10));
        assertEquals(113, MathUtil.sineValue(600));
        assertEquals(128, MathUtil.cosValue(0));
        assertEquals(-128, MathUtil.cosValue(256));
        // wrapIndex adds and wraps: 500 + 20 = 520 gives 8, and 10 - 20 = -10 gives 502.
        assertEquals(8, MathUtil.wrapIndex(500, 20));
        assertEquals(502, MathUtil.wrapIndex(10, -20));
    }

    @Test
    public void squareRootsAreRoundedDown() {
        assertEquals(0, MathUtil.isqrt(0));
        assertEquals(3, MathUtil.isqrt(10));
        assertEquals(4, MathUtil.isqrt(16));
        // Rounded down: 46341 squared would exceed Integer.MAX_VALUE.
        assertEquals(46340, MathUtil.isqrt(Integer.MAX_VALUE));
        assertEquals(1000000L, MathUtil.isqrtLong(1000000000000L));
        assertEquals(3037000499L, MathUtil.isqrtLong(Long.MAX_VALUE));
        assertEquals(0, MathUtil.sumBytes(null));
        assertEquals(0, MathUtil.sumBytes(new byte[] {1, 2, -3}));
    }

    @Test
    public void digitsAreLaidOutRightAlignedWithTheMinusFirst() {
        assertEquals(Integer.valueOf(0), Phone.number(Arrays.asList(CourseScreen.digits(0, 40, 0)), 40, 0));
        assertEquals(Integer.valueOf(12), Phone.number(Arrays.asList(CourseScreen.digits(12, 40, 0)), 40, 0));
        assertEquals(Integer.valueOf(-5), Phone.number(Arrays.asList(CourseScreen.digits(-5, 40, 0)), 40, 0));
        assertEquals(Integer.valueOf(-12), Phone.number(Arrays.asList(CourseScreen.digits(-12, 40, 0)), 40, 0));
        assertEquals(Integer.valueOf(123), Phone.number(Arrays.asList(CourseScreen.digits(123, 40, 0)), 40, 0));
        // A lone 0 starts 6 pixels left of x, a lone 1 or 4 only 5.
        assertEquals(34, CourseScreen.digits(0, 40, 0)[0].posX);
        assertEquals(35, CourseScreen.digits(1, 40, 0)[0].posX);
        assertEquals(35, CourseScreen.digits(4, 40, 0)[0].posX);
    }

    @Test
    public void menuEntriesInsertedOrRemovedKeepTheSelection() {
        MenuScreen menu = phone.midlet.mainMenu;
        // Inserting above the selection carries it from 2 to 3, still on About, and pushes later
        // entries down by itemSpacing.
        menu.select(2);
        menu.insertItem(0, "Saved Game", null, phone.midlet.savedGameCommand);
        assertEquals(3, menu.selected);
        assertSame(phone.midlet.aboutPanel, menu.confirmScreen);
        assertEquals(menu.itemY + menu.itemSpacing, ((Item[]) menu.normalItems.elementAt(1))[0].posY);
        menu.removeItem(0);
        assertEquals(2, menu.selected);
        assertEquals(menu.itemY, ((Item[]) menu.normalItems.elementAt(0))[0].posY);
        menu.select(9);
        assertEquals(3, menu.selected);
        Command exit = menu.confirmCommand;
        // Removing the selected last entry moves the selection and the confirm target up to About.
        menu.removeItem(3);
        assertEquals(2, menu.selected);
        assertSame(phone.midlet.aboutPanel, menu.confirmScreen);
        // Exit goes back, as the main menu is shared with the class's other tests.
        menu.addItem("Exit", null, exit);
        MenuScreen single = new MenuScreen(phone.midlet.canvas, null, new Item[0], 0, 0, 10, null, null, -1);
        single.addItem(new Item[0], new Item[0], phone.midlet.aboutPanel, exit);
        single.removeItem(0);
        assertNull(single.confirmScreen);
        assertNull(single.confirmCommand);
    }

    @Test
    public void textIsWrappedToTheViewAndScrollingStaysInsideTheContent() {
        Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
        ScrollPanel panel = new ScrollPanel(phone.midlet.canvas, null, null, new Item[0], 0, 0, 0, 60, 40, 13, 1,
            font, 0, null, null);
        panel.scroll(13);
        assertEquals(0, panel.scrollOffset);
        panel.addText("Press and hold 5 and the power bar will grow, release 5 to shoot.");
        assertTrue(panel.items.size() > 2);
        StringBuilder joined = new StringBuilder();
        for (Object item : panel.items) {
            String line = ((LabelItem) item).text;
            assertTrue(line, font.stringWidth(line.trim()) <= 60);
            joined.append(line);
        }
        // Each line keeps the space after its last word, so the joined lines give the text back
        // with one space added.
        assertEquals("Press and hold 5 and the power bar will grow, release 5 to shoot. ", joined.toString());
        assertEquals(0, panel.contentHeight % 13);
        panel.scroll(-13);
        assertEquals(0, panel.scrollOffset);
        panel.scroll(1000);
        // Scrolling stops at the last full view, contentHeight - 40.
        assertEquals(panel.contentHeight - 40, panel.scrollOffset);
        int lines = panel.items.size();
        panel.addText("Hold 5, \nthen go.");
        assertEquals("Hold 5, ", ((LabelItem) panel.items.elementAt(lines)).text);
        assertEquals("then go. ", ((LabelItem) panel.items.elementAt(lines + 1)).text);
    }

    @Test
    public void theBitmapFontMeasuresAndLaysOutItsGlyphs() {
        BitmapFont font = MiniGolf.largeFont;
        assertEquals(5, font.measureWidth("!"));
        assertEquals(font.measureWidth("NEXT"), font.measureWidth("Next"));
        // '#' and '~' take no width, and lower case measures as upper case.
        assertEquals(font.measureWidth("AB"), font.measureWidth("A#B"));
        assertEquals(font.measureWidth("AB"), font.measureWidth("A~B"));
        SpriteItem[] glyphs = font.layoutChars("a~b");
        assertEquals(0, glyphs[0].posX);
        // '~' lays out no glyph, leaving a null slot, and 'b' starts after the width of 'A'.
        assertNull(glyphs[1]);
        assertEquals(font.measureWidth("A"), glyphs[2].posX);
        assertEquals(font.lineHeight, glyphs[2].height);
    }
}
