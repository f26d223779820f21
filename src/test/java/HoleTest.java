/*
 * Plays holes of course 0 without keys: hole() loads one on a fresh CourseScreen as the scorecard
 * does, and shoot() sets aim and power, fires, and steps updateBall while the ball rolls. One
 * MIDlet, started once, serves every test, and each hole() call replaces midlet.game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a hole on the game's own courses: slopes, diagonal walls, tunnels, water, the
 * result label, and a game in progress saved and loaded again.
 */
public class HoleTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start().atMainMenu();
    }

    /** Loads hole number (1 to 9) of a course as the scorecard does. */
    static GolfCourse hole(int course, int number) {
        CourseScreen card = new CourseScreen(phone.midlet);
        // Set first, so that code reaching the game through the MIDlet finds this card.
        phone.midlet.game = card;
        card.startLevel(course);
        // Two below the wanted number: for hole 1 it is -1, from which loadHole yields hole 1.
        card.currentHole = number - 2;
        return card.loadHole();
    }

    /** Shoots and runs the ball tick by tick until it stops; returns the heights it had. */
    static Set<Integer> shoot(GolfCourse hole, int angle, int power) {
        hole.aimAngle = angle;
        hole.setState(1);
        hole.powerCharge = power;
        hole.shoot();
        Set<Integer> heights = new HashSet<Integer>();
        // At most 2000 ticks, so a ball that never stops still ends the loop; otherwise the loop
        // ends once the state leaves 3, rolling.
        for (int tick = 0; tick < 2000 && hole.state == 3; tick++) {
            hole.updateBall();
            heights.add(hole.ball.height);
        }
        return heights;
    }

    @Test
    public void theBallRunsDownASlopeFartherThanOnTheFlat() {
        GolfCourse flat = hole(0, 1);
        shoot(flat, 0, 300);
        assertEquals(0, flat.state);
        GolfCourse slope = hole(0, 2);
        // The ball starts one step up, at 8 height units a step, so it passes 4 on the slope and 0
        // below it.
        assertEquals(8, slope.ball.height);
        Set<Integer> heights = shoot(slope, 0, 300);
        assertEquals(4, slope.state);
        assertTrue(heights.toString(), heights.contains(0) && heights.contains(4));
    }

    @Test
    public void theBallGlancesOffADiagonalWallIntoTheCup() {
        GolfCourse bend = hole(0, 3);
        assertEquals(128, bend.aimAngle);
        shoot(bend, 128, 1600);
        assertEquals(4, bend.state);
    }

    @Test
    public void theBallGoesThroughATunnelToItsEnd() {
        GolfCourse tunnel = hole(0, 6);
        assertEquals(24, tunnel.ball.height);
        shoot(tunnel, 0, 450);
        // posY / 4096 is the tile row, and row 2 holds both the tunnel's end and the cup.
        assertTrue(tunnel.state == 4 || tunnel.ball.posY / 4096 == 2);
        assertEquals(0, tunnel.ball.height);
    }

    @Test
    public void waterCostsAStrokeAndPutsTheBallBackWhereTheShotStarted() {
        GolfCourse water = hole(0, 4);
        int startX = water.ball.posX;
        int startY = water.ball.posY;
        shoot(water, 64, 600);
        assertEquals(0, water.state);
        assertTrue(water.waterJump);
        // One stroke for the shot and one for the water.
        assertEquals(2, water.strokes);
        assertEquals(startX, water.ball.posX);
        assertEquals(startY, water.ball.posY);
        water.setState(1);
        // waterJump stays set until the next aim begins.
        assertFalse(water.waterJump);
    }

    @Test
    public void theResultLabelNamesTheScoreAgainstPar() {
        GolfCourse hole = hole(0, 1);
        // Pairs of par and strokes: two strokes three under par read '2 Shots. Wow!' but two under
        // read 'Eagle', and seven strokes four over par read '7 Shots. Oh No!'.
        int[][] cases = {{3, 1}, {5, 2}, {4, 2}, {3, 2}, {3, 3}, {3, 4}, {3, 5}, {3, 6}, {3, 7}};
        String[] labels = {"Hole in One!", "2 Shots. Wow!", "Eagle", "Birdie", "Par", "Bogey", "Double Bogey",
            "Triple Bogey", "7 Shots. Oh No!"};
        for (int i = 0; i < cases.length; i++) {
            hole.par = cases[i][0];
            hole.strokes = cases[i][1];
            assertEquals(labels[i], ((LabelItem) hole.scoreLabel()).text);
        }
    }

    @Test
    public void aGameInProgressIsSavedAndLoadedWithItsHole() {
        hole(0, 1);
        CourseScreen card = phone.midlet.game;
        // Just after a hole is loaded, the save is only the card's 17 bytes.
        assertEquals(17, card.serialize().length);
        card.setStroke(0, 3);
        card.advance(1);
        card.hole.strokes = 2;
        card.hole.ball.posX = 5000;
        card.hole.ball.posY = 2100;
        card.hole.aimAngle = 100;
        card.hole.state = 3;
        byte[] saved = card.serialize();
        // With strokes on the hole and the ball in play, 32 bytes of the hole follow the card's
        // 17, carrying the fields checked below.
        assertEquals(17 + 32, saved.length);

        CourseScreen loaded = new CourseScreen(phone.midlet);
        loaded.load(saved);
        assertEquals(0, loaded.currentHole);
        assertArrayEquals(card.strokes, loaded.strokes);
        assertEquals(3, loaded.totalStrokes);
        assertEquals(1, loaded.hole.holeIndex);
        assertEquals(2, loaded.hole.strokes);
        assertEquals(3, loaded.hole.state);
        assertEquals(5000, loaded.hole.ball.posX);
        assertEquals(2100, loaded.hole.ball.posY);
        assertEquals(100, loaded.hole.aimAngle);
        assertEquals(2, loaded.hole.shadowIndex);
    }
}
