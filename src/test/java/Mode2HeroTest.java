import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The hero in the mode-2 level (levels/1.txt), where it flies in mode 524288. */
public class Mode2HeroTest {
    /**
     * Key indexes as keyEvent takes them.
     */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5;
    /** Digits 1, 3, 7 and 9: the diagonals up-left, up-right, down-left and down-right. */
    static final int D1 = 7, D3 = 9, D7 = 13, D9 = 15;

    /**
     * Reads a static field by reflection, private ones included.
     */
    static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Takes the enemies of the enemy tests out of level 1, so that they do not meet the hero here. */
    static void withoutEnemies() {
        // Each of these ids must be present in the freshly loaded level.
        for (int id : new int[] {904, 909, 910, 911}) {
            Unit.findById(id).remove();
        }
    }

    /** Holds key for 6 frames: one to leave action 0, one to set the speed, four steps of 8. */
    static void fly(int key, int dx, int dy) {
        Unit hero = GameCanvas.hero;
        int x = hero.posX;
        int y = hero.posY;
        // 4 steps of 8 give 32 px on each axis the key moves along.
        GameHarness.run(6, key);
        assertEquals("mode while flying key " + key, 524288, hero.mode);
        assertEquals("x after key " + key, x + dx, hero.posX);
        assertEquals("y after key " + key, y + dy, hero.posY);
        // With no key action 1 stops the hero; a released digit still counts for one frame.
        GameHarness.run(3);
        assertEquals(0, hero.velX);
        assertEquals(0, hero.velY);
    }

    @Test
    public void theHeroFliesEachWayTheKeysGiveTurnsAndAttacks() throws Exception {
        GameHarness.boot(0);
        // Level 0 starts the hero on foot, and level 1 starts it in flight.
        assertEquals("on foot outside mode 2", 65536, GameCanvas.hero.mode);
        GameHarness.boot(1);
        withoutEnemies();
        Unit hero = GameCanvas.hero;
        assertEquals(524288, hero.mode);
        fly(UP, 0, -32);
        fly(RIGHT, 32, 0);
        // Keys with a right part leave the hero unmirrored and D1 mirrors it; keys moving only up
        // or down keep the facing.
        assertFalse(hero.isMirrored());
        fly(12, 32, 0); // digit 6
        fly(D3, 32, -32);
        fly(D9, 32, 32);
        fly(D1, -32, -32);
        assertTrue("turned to the left", hero.isMirrored());
        fly(D7, -32, 32);
        fly(LEFT, -32, 0);
        fly(8, 0, -32); // digit 2
        fly(DOWN, 0, 32);
        fly(10, -32, 0); // digit 4
        fly(14, 0, 32); // digit 8
        assertTrue(hero.isMirrored());
        // FIRE with no enemy on screen: checkThreat holds, so the combo (action 25) starts.
        GameHarness.run(1, FIRE);
        assertEquals(25, hero.actionState);
        assertEquals(524288, hero.mode);
        // A tap quicker than a frame (down and up between two frames) attacks from idle flight too.
        for (int i = 0; i < 60 && hero.actionState != 0 && hero.actionState != 14; i++) {
            GameHarness.run(1);
        }
        GameEngine.keyEvent(FIRE, true);
        GameEngine.keyEvent(FIRE, false);
        GameHarness.run(1);
        assertEquals(25, hero.actionState);
    }

    @Test
    public void theTilesTheFlightCodeTestsStopTheHero() throws Exception {
        GameHarness.boot(1);
        Unit hero = GameCanvas.hero;
        // A second press of the same key within 500 ms dashes (action 41 at 4608), unless planLane
        // finds tile 20 one tile past the hero's edge: here the left wall, column 0.
        hero.setPosition(40, 150);
        // 12 idle frames, 600 ms, exceed the 500 ms window, so older presses do not count.
        GameHarness.run(12);
        GameHarness.run(1, LEFT);
        GameHarness.run(1);
        GameHarness.run(1, LEFT);
        assertNotEquals(41, hero.actionState);
        assertEquals(0, hero.velX);
        hero.setPosition(200, 150);
        GameHarness.run(12);
        GameHarness.run(1, LEFT);
        GameHarness.run(1);
        GameHarness.run(1, LEFT);
        assertEquals(41, hero.actionState);
        // -4608 is -18 << 8, the dash speed to the left.
        assertEquals(-4608, hero.velX);
        // The dash turns into flight (action 24), which ends against the wall tile: back to
        // action 0, set back 20 pixels from where the wall stopped it.
        for (int i = 0; i < 30 && hero.actionState != 0; i++) {
            GameHarness.run(1);
        }
        assertEquals(0, hero.actionState);
        // Flight at 13 px a frame with the wide flight box (x - 27): the wall pushes the hero
        // clear to x 45, then the flight's end sets it 20 back, away from the wall.
        assertEquals(65, hero.posX);
        // Flying down onto a tile-23 ledge lands on it (mode 65536); held DOWN on tile 23 drops
        // the hero through it, back into flight.
        hero.setPosition(200, 60);
        GameHarness.run(3);
        GameHarness.run(6, DOWN);
        GameHarness.run(10);
        assertEquals("standing on the ledge (row 5, y 100)", 99, hero.posY);
        GameHarness.run(3, DOWN);
        // 119 is 99 plus one 20-pixel tile.
        assertEquals(119, hero.posY);
        assertEquals(524288, hero.mode);
    }

    @Test
    public void tileOneBlocksTheAimOnlyWhileTheHeroFlies() throws Exception {
        GameHarness.boot(1);
        Unit hero = GameCanvas.hero;
        Unit enemy = Unit.findById(21);
        // The tile-1 column at x 460..479 stands between the hero and enemy 21 at x 500.
        hero.setPosition(400, 185);
        GameHarness.run(40);
        assertNull(field(Unit.class, "currentTarget"));
        // A row is 32 tiles wide, so row * 32 + 23 is column 23, x 460..479, in rows 6..9.
        byte[] tiles = (byte[]) field(GameCanvas.class, "tiles");
        // The column is restored in finally, so the checks below see it even if the assert fails.
        try {
            for (int row = 6; row <= 9; row++) {
                tiles[row * 32 + 23] = 0;
            }
            GameHarness.run(2);
            assertSame("seen once the column is gone", enemy, field(Unit.class, "currentTarget"));
        } finally {
            for (int row = 6; row <= 9; row++) {
                tiles[row * 32 + 23] = 1;
            }
        }
        GameHarness.run(2);
        assertNull(field(Unit.class, "currentTarget"));
        // On foot (landed with DOWN) the same column no longer blocks.
        GameHarness.run(12, DOWN);
        assertEquals(65536, hero.mode);
        assertSame(enemy, field(Unit.class, "currentTarget"));
        // Sixteen targets in clear view, more than fifteen: the aim still picks one.
        GameHarness.boot(1);
        withoutEnemies();
        hero = GameCanvas.hero;
        hero.setPosition(150, 185);
        for (int i = 0; i < 16; i++) {
            // Ids 950..965 stand 8 px apart, from x 170 to 290, at y 199.
            Unit.spawnSimple(11, new int[] {950 + i, 170 + 8 * i, 199, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0});
        }
        // Collects the spawned units before the frames run.
        Unit.collectVisible();
        GameHarness.run(2);
        assertNotNull(field(Unit.class, "currentTarget"));
    }

    @Test
    public void aModeTwoSaveBringsBackItsExtraFieldsOnRestart() throws Exception {
        GameHarness.boot(1);
        Unit hero = GameCanvas.hero;
        GameHarness.run(4, UP);
        GameHarness.run(2);
        // Trigger 801 (x 200..220) sends command 50: debugEnabled on, scale 3 << 8. Save point 802
        // saves as soon as it comes on screen.
        for (int i = 0; i < 60 && GameEngine.readShort(Unit.saveRecord, 43) != 768; i++) {
            GameHarness.run(1, RIGHT);
        }
        assertTrue(Unit.debugEnabled);
        // Offset 33 holds debugEnabled as 1 and offset 43 holds the scale.
        assertEquals(1, GameEngine.readShort(Unit.saveRecord, 33));
        assertEquals(768, GameEngine.readShort(Unit.saveRecord, 43));
        assertEquals(1, GameEngine.readShort(Unit.saveRecord, 31));
        int x = GameEngine.readShort(Unit.saveRecord, 2);
        GameHarness.run(1, FIRE);
        GameCanvas.setScreen(27);
        GameHarness.run(45);
        assertNotSame(hero, GameCanvas.hero);
        assertEquals(x, GameCanvas.hero.posX);
        assertEquals(524288, GameCanvas.hero.mode);
        assertTrue("debugEnabled from saveRecord[33]", Unit.debugEnabled);
        assertEquals("scale from saveRecord[43]", 768, Unit.scale);
    }

    /** A pixel inside the debug overlay's 80x40 corner box, as the last frame drew it. */
    static int overlayPixel() throws Exception {
        int[] px = new int[1];
        ((javax.microedition.lcdui.Image) field(GameCanvas.class, "offscreen")).getRGB(px, 0, 1, 60, 34, 1, 1);
        return px[0] & 0xffffff;
    }

    /** Command 50 (trigger 801) switches on the debug overlay: the hero's position on a black box. */
    @Test
    public void theDebugCommandShowsThePositionOverlay() throws Exception {
        GameHarness.boot(1);
        withoutEnemies();
        // Before command 50, that pixel is not black.
        assertNotEquals(0, overlayPixel());
        GameHarness.run(4, UP);
        for (int i = 0; i < 60 && !Unit.debugEnabled; i++) {
            GameHarness.run(1, RIGHT);
        }
        // One more frame draws the overlay once debugEnabled is on.
        GameHarness.run(1);
        assertEquals(0, overlayPixel());
    }

    @Test
    public void aSelfMovingUnitKeepsFlyingWhileItAttacks() throws Exception {
        GameHarness.boot(1);
        withoutEnemies();
        Unit drone = Unit.findById(803);
        // attrs[6..9] all 0: flag 134217728, and in mode 2 the speed attrs[11] << 8.
        assertTrue(drone.hasFlag(134217728));
        assertEquals(-256, drone.velX);
        GameCanvas.hero.setPosition(480, 120);
        // Waits at most 60 frames for the drone to attack.
        for (int i = 0; i < 60 && drone.actionState != 1; i++) {
            GameHarness.run(1);
        }
        assertEquals("attacking the hero", 1, drone.actionState);
        int x = drone.posX;
        GameHarness.run(5);
        // A velX of -256 is -1 << 8, one pixel a frame to the left, and the attack does not change
        // it.
        assertEquals(x - 5, drone.posX);
        assertEquals(-256, drone.velX);
        // Its body is the type's fixed box, not its frame: 40 wide, 45 to 15 px above it.
        Method body = Unit.class.getDeclaredMethod("updateBounds");
        body.setAccessible(true);
        assertArrayEquals(new int[] {drone.posX - 20, drone.posY - 45, drone.posX + 20, drone.posY - 15},
                (int[]) body.invoke(drone));
    }
}
