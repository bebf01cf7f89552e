/*
 * Each test boots level 0 through GameHarness, runs frames of the real loop and checks the static
 * state GameCanvas leaves behind. Tile lookup, unit building, text lookup, walking and the
 * save-and-restart cycle share that one static world, so every test boots again first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The game loop, levels, texts and saves of GameCanvas. */
public class GameCanvasTest {
    @Test
    public void tileAtOutsideTheMapIsWallBesideAndBelowAndOpenAbove() throws Exception {
        GameHarness.boot(0);
        // Column -1 and column 48 lie to either side of the map and read as tile 20.
        assertEquals(20, GameCanvas.tileAt(-1, 5));
        assertEquals(20, GameCanvas.tileAt(48, 5));
        assertEquals(20, GameCanvas.tileAt(5, 12));
        // A row above the map reads as open tile 0, so the hero can leave the top.
        assertEquals(0, GameCanvas.tileAt(5, -1));
        assertEquals(18, GameCanvas.tileAt(5, 10));
    }

    @Test
    public void levelResourceBuildsItsUnits() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        assertEquals(0, hero.type);
        assertEquals(60, hero.posX);
        assertEquals(199, hero.posY);
        // 65536 is the on-foot mode.
        assertEquals(65536, hero.mode);
        assertEquals(17, Unit.findById(1).type);
        assertEquals(500, Unit.findById(99).type);
        assertEquals(70, Unit.findById(30).type);
        assertEquals(1, Unit.roomIds[0]);
        assertEquals(-1, Unit.roomIds[1]);
    }

    @Test
    public void textIdsAreLinesOfTheTextResource() throws Exception {
        GameHarness.boot(0);
        assertEquals("Text 1", GameCanvas.getText(1));
        assertEquals("Text 75", GameCanvas.getText(75));
    }

    @Test
    public void walkingRightMovesTheHeroAlongTheFloor() throws Exception {
        GameHarness.boot(0);
        GameHarness.run(20, 4);
        assertTrue(GameCanvas.hero.posX > 150);
        assertEquals(199, GameCanvas.hero.posY);
    }

    @Test
    public void aSaveIsReadBackWhenTheHeroRestarts() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        hero.stats[10] = 7;
        // Runs single frames with RIGHT until the save point shows its icon, at most 40 frames.
        for (int i = 0; i < 40 && !Unit.savedIconShown; i++) {
            GameHarness.run(1, 4);
        }
        assertTrue("the save point saved", Unit.savedIconShown);
        // Offset 2 of the save record holds the hero's x as a short.
        int x = GameEngine.readShort(Unit.saveRecord, 2);
        GameHarness.run(10, 4);
        // Zeroing the stat after the save shows that the restart takes it from the save record,
        // not from the live hero.
        hero.stats[10] = 0;
        assertTrue(hero.posX > x);
        // Screen 27 is the one that restarts the level; 45 frames give it time to build a new
        // hero.
        GameCanvas.setScreen(27);
        GameHarness.run(45);
        assertNotSame(hero, GameCanvas.hero);
        assertEquals(x, GameCanvas.hero.posX);
        assertEquals("7 and the coin at x 200", 8, GameCanvas.hero.stats[10]);
    }
}
