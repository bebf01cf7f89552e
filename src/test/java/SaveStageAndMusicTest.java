import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Checkpoint save and restart, stage end, pause and resume, and the tracks played through the
 * host's Manager.
 */
public class SaveStageAndMusicTest {
    /**
     * Input code for walking right; input 3 walks left.
     */
    static final int RIGHT = 4;

    static int hpSlot() {
        return Unit.statSlot(0, 9);
    }

    /** A hit that kills the hero, then frames until the restart has built a new one. */
    static Unit dieAndRestart() {
        Unit hero = GameCanvas.hero;
        // 10 hit points and a hit of 60 through message 1003 kill the hero.
        hero.stats[hpSlot()] = 10;
        hero.handleMessage(1003, 60, 0, 0, hero);
        // A restart shows as a new hero object; 120 frames at most.
        for (int i = 0; i < 120 && GameCanvas.hero == hero; i++) {
            GameHarness.run(1);
        }
        assertNotSame("restarted", hero, GameCanvas.hero);
        return GameCanvas.hero;
    }

    /** Warps the hero to x on the floor, holds RIGHT till the level changes, n frames at most. */
    static void walkIntoTheStageEnd(int x, int n) {
        int level = GameCanvas.currentLevel;
        GameCanvas.warpPending = true;
        GameCanvas.startWarp(0, 1 + level, x, 199);
        // One frame without input lets the warp land before RIGHT is held.
        GameHarness.run(1);
        // Stops as soon as the level changes; if it never does, the callers' asserts fail.
        for (int i = 0; i < n && GameCanvas.currentLevel == level; i++) {
            GameHarness.run(1, RIGHT);
        }
    }

    /** Waits for a Player other than old whose media clock runs. */
    static Player startedPlayer(Player old) throws Exception {
        // 1500 polls of 2 ms, about 3 s at least; a media time above 0 means the clock runs. Gives
        // null on timeout, so callers assert non-null.
        for (int i = 0; i < 1500; i++) {
            Player p = GameCanvas.player;
            if (p != null && p != old && p.getMediaTime() > 0) {
                return p;
            }
            Thread.sleep(2);
        }
        return null;
    }

    /** No player and no request left over from the frames of other tests. */
    static void quiet() throws Exception {
        // -1 clears any pending request; the sleep gives the music thread time to see it before
        // the player is stopped.
        MusicPlayerThread.setPendingTrack(-1);
        Thread.sleep(200);
        MusicPlayerThread.stopPlayer();
    }

    static byte[] track() throws Exception {
        try (InputStream in = GameCanvas.class.getResourceAsStream("/sounds/silence.wav")) {
            // A missing resource makes the stream null and this call fail.
            return in.readAllBytes();
        }
    }

    @Test
    public void aDeathAfterTheSaveRestartsThereWithItsCheckpointAndUnits() throws Exception {
        GameHarness.boot(0);
        // Set before the save, so the save records 3; after restart it comes back although it was
        // changed to 0.
        GameCanvas.checkpointId = 3;
        // Removed before the save, so its absence after restart shows the units come from the
        // save, not the level data.
        Unit.findById(1001).remove();
        Unit savePoint = Unit.findById(10);
        for (int i = 0; i < 60 && !savePoint.hasFlag(4096); i++) {
            GameHarness.run(1, RIGHT);
        }
        assertTrue("saved icon", Unit.savedIconShown);
        // The save record holds x at byte 2 and y at byte 4, as shorts.
        int x = GameEngine.readShort(Unit.saveRecord, 2);
        int y = GameEngine.readShort(Unit.saveRecord, 4);
        assertTrue(x >= 210 && x <= 250);
        Unit pot = Unit.findById(905);
        Unit chest = Unit.findById(1002);
        int potX = pot.posX;
        int chestX = chest.posX;
        // after the save: a unit is moved, one taken, the checkpoint changed
        pot.setPosition(500, 199);
        chest.remove();
        GameCanvas.checkpointId = 0;
        Unit hero = dieAndRestart();
        assertEquals(3, GameCanvas.checkpointId);
        assertEquals(x, hero.posX);
        assertEquals(y, hero.posY);
        assertEquals(potX, Unit.findById(905).posX);
        assertEquals(chestX, Unit.findById(1002).posX);
        assertNull("gone at save time", Unit.findById(1001));
        assertTrue("the save point stays used", Unit.findById(10).hasFlag(4096));
        // Wholly on screen, and it walks both ways.
        assertTrue(hero.bounds[0] >= GameCanvas.cameraX && hero.bounds[2] <= GameCanvas.cameraX + 320);
        // A frame with no input between the two directions.
        GameHarness.run(1);
        GameHarness.run(5, 3);
        assertTrue(hero.posX < x);
        GameHarness.run(1);
        GameHarness.run(10, RIGHT);
        assertTrue(hero.posX > x);
    }

    @Test
    public void aDeathBeforeAnySaveRestartsTheLevelFromItsStart() throws Exception {
        GameHarness.boot(0);
        // Ten frames do not reach the save point.
        GameHarness.run(10, RIGHT);
        assertFalse("not saved", Unit.findById(10).hasFlag(4096));
        Unit.findById(905).remove();
        // Never saved, so the restart puts the checkpoint back to 0.
        GameCanvas.checkpointId = 3;
        Unit hero = dieAndRestart();
        assertEquals(0, GameCanvas.currentLevel);
        // Level 0 starts at (60, 199).
        assertEquals(60, hero.posX);
        assertEquals(199, hero.posY);
        assertNotNull(Unit.findById(905));
        assertEquals(0, GameCanvas.checkpointId);
    }

    @Test
    public void aStageEndStartsTheNextLevelAndAfterTheLastANewGame() throws Exception {
        GameHarness.boot(0);
        // A score above 0 makes the reset to 0 after the last level visible.
        GameCanvas.addPoints(50);
        int score = GameCanvas.score;
        walkIntoTheStageEnd(880, 100);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(2, GameCanvas.gameMode);
        // Level 1 starts at x 40.
        assertEquals(40, GameCanvas.hero.posX);
        assertEquals("kept to the next level", score, GameCanvas.score);
        // Level 1 is the last, so its end starts a new game at level 0 with score 0.
        walkIntoTheStageEnd(560, 100);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(60, GameCanvas.hero.posX);
        assertEquals(0, GameCanvas.score);
    }

    @Test
    public void pauseStopsTheFramesAndTheTrackAndStartGoesOnOnTheSameCanvas() throws Exception {
        GameHarness.boot(0);
        GloftIRO3 midlet = GloftIRO3.instance;
        Display display = Display.getDisplay(midlet);
        Displayable canvas = display.getCurrent();
        assertTrue(canvas instanceof GameCanvas);
        try {
            quiet();
            // the loop that the harness stopped runs again
            midlet.startApp();
            GameCanvas.playSound(15);
            assertNotNull(startedPlayer(null));
            // a request the music thread has not taken yet is dropped as well
            GameCanvas.playSound(13);
            midlet.pauseApp();
            assertNull(GameCanvas.player);
            // The first sleep lets a frame in progress finish before tick is read.
            Thread.sleep(100);
            int tick = GameCanvas.tick;
            Thread.sleep(400);
            assertEquals("no frames while paused", tick, GameCanvas.tick);
            assertNull("no track while paused", GameCanvas.player);
            midlet.startApp();
            assertSame(canvas, display.getCurrent());
            Thread.sleep(400);
            assertTrue("frames again", GameCanvas.tick > tick);
        } finally {
            // Stops the loop so it does not race the frames of later tests; the sleep lets it end.
            GameCanvas.stop();
            Thread.sleep(300);
        }
    }

    @Test
    public void aRequestedTrackPlaysOnAStartedPlayerAndTheNextReplacesIt() throws Exception {
        GameHarness.boot(0);
        quiet();
        // Restored in finally, so other tests see the original stream.
        InputStream kept = GameCanvas.musicStreams[12];
        byte[] wav = track();
        GameCanvas.musicStreams[12] = new java.io.ByteArrayInputStream(wav);
        try {
            GameCanvas.playSound(12);
            Player first = startedPlayer(null);
            assertNotNull(first);
            // Nothing left to read: the player took the whole stream.
            assertEquals("its data went to the player", 0, GameCanvas.musicStreams[12].available());
            GameCanvas.playSound(13);
            Player second = startedPlayer(first);
            assertNotNull(second);
            // a request made while the thread is still starting another one is played after it
            Field pending = MusicPlayerThread.class.getDeclaredField("pendingTrack");
            pending.setAccessible(true);
            // Waits, about 3 s at most, until the thread has taken request 13.
            for (int i = 0; i < 1500 && pending.getInt(null) != -1; i++) {
                Thread.sleep(2);
            }
            GameCanvas.playSound(12);
            Player third = null;
            // the old player's close may take the sound system up to 2 s
            for (int i = 0; i < 3000 && (third == null || third == second); i++) {
                third = GameCanvas.player;
                Thread.sleep(1);
            }
            assertNotSame(second, third);
            GameCanvas.playSound(13);
            assertNotNull("the later request is not lost", startedPlayer(third));
            MusicPlayerThread.stopPlayer();
            assertNull(GameCanvas.player);
        } finally {
            GameCanvas.musicStreams[12] = kept;
        }
    }

    @Test
    public void aTrackThatCannotPlayIsDroppedAndTheNextRequestPlays() throws Exception {
        GameHarness.boot(0);
        quiet();
        InputStream kept = GameCanvas.musicStreams[12];
        // a stream that cannot be rewound, as a resource stream may be
        GameCanvas.musicStreams[12] = new InputStream() {
            public int read() {
                return -1;
            }
        };
        try {
            GameCanvas.playSound(12);
            Thread.sleep(300);
            assertNull(GameCanvas.player);
            // dropped, not retried: a good stream now is not picked up by the old request
            GameCanvas.musicStreams[12] = new java.io.ByteArrayInputStream(track());
            Thread.sleep(300);
            assertNull(GameCanvas.player);
            GameCanvas.playSound(13);
            assertNotNull(startedPlayer(null));
        } finally {
            GameCanvas.musicStreams[12] = kept;
            // Leaves no player or request behind for later tests.
            quiet();
        }
    }
}
