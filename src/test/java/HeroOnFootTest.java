import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero on foot (mode 65536) in level 0, through the real loop with key presses. */
public class HeroOnFootTest {
    /**
     * Key indexes as keyEvent takes them; the digits 2, 4, 5, 6 and 8 are indexes 8, 10, 11, 12
     * and 14.
     */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, STAR = 16;
    /**
     * Values of Unit.mode.
     */
    static final int FOOT = 65536, FLIGHT = 524288, KNOCKED = 131072, DEAD = 458752;

    @BeforeClass
    public static void stopTheMidletLoop() throws Exception {
        // GameHarness.boot sees the hero while the MIDlet is still in init, so startApp starts the
        // canvas loop after boot has stopped it; a frame of it may even run alongside boot's. It is
        // stopped again here and given time to finish its frame.
        try {
            GameHarness.boot(0);
        } catch (RuntimeException e) {
            // that frame of the loop ran alongside boot's
        }
        GameCanvas.stop();
        Thread.sleep(300);
    }

    static Unit hero() {
        return GameCanvas.hero;
    }

    /** Holds key for n frames without a new press edge per frame, then releases it. */
    static void hold(int key, int n) {
        GameEngine.keyEvent(key, true);
        GameHarness.run(n);
        GameEngine.keyEvent(key, false);
    }

    /** Holds key until the hero is in mode and state (state -1: any), at most n frames. */
    static void holdUntil(int key, int mode, int state, int n) {
        GameEngine.keyEvent(key, true);
        // The condition is checked before each frame, so the key is released on the frame the hero
        // gets there, and n bounds the wait if it never does.
        for (int i = 0; i < n && !(hero().mode == mode && (state < 0 || hero().actionState == state)); i++) {
            GameHarness.run(1);
        }
        GameEngine.keyEvent(key, false);
    }

    static void runUntilState(int state, int n) {
        for (int i = 0; i < n && hero().actionState != state; i++) {
            GameHarness.run(1);
        }
    }

    /** Level 0 with only the hero and the camera zone, so no other unit acts on it. */
    static void bootAlone() throws Exception {
        GameHarness.boot(0);
        // next is taken before remove(), so the walk never follows a link of a unit that has left
        // the list. Types 0 and 17 are kept.
        for (Unit u = Unit.listHeads[1]; u != null;) {
            Unit next = u.nextInList;
            if (u.type != 0 && u.type != 17) {
                u.remove();
            }
            u = next;
        }
    }

    static int hpSlot() {
        // Full health at this slot is 640, as a restarted hero shows.
        return Unit.statSlot(0, 9);
    }

    /** Walks right with a stop every 20 frames, so the 1.5 s of walking that takes off never adds up. */
    static void walkRight(int frames) {
        for (int i = 1; i <= frames; i++) {
            // Every 20th frame holds no key, so the next RIGHT also brings a fresh press edge.
            GameHarness.run(1, i % 20 == 0 ? new int[0] : new int[] {RIGHT});
        }
    }

    @Test
    public void walkRightThenUpLeavesTheGroundAndDownLandsAgain() throws Exception {
        GameHarness.boot(0);
        Unit h = hero();
        assertEquals(FOOT, h.mode);
        assertEquals(199, h.posY);
        int x = h.posX;
        for (int i = 0; i < 10; i++) {
            GameHarness.run(1, RIGHT);
            // The first frame of RIGHT is not required to move the hero.
            assertTrue("x grows", h.posX > x || i == 0);
            assertEquals("stays on the floor", 199, h.posY);
            x = h.posX;
        }
        assertEquals(FOOT, h.mode);
        // Two frames without keys end the walk before UP.
        GameHarness.run(2);
        // UP on foot takes off (aiEnabled is on by default)
        hold(UP, 6);
        assertEquals(FLIGHT, h.mode);
        assertTrue("left the ground", h.posY < 190);
        // Landing leaves the hero in action 4 on the floor at y 199.
        holdUntil(DOWN, FOOT, -1, 40);
        assertEquals("landed", FOOT, h.mode);
        assertEquals(4, h.actionState);
        assertEquals(199, h.posY);
    }

    @Test
    public void walkingFollowsSlopesAndStopsAtWalls() throws Exception {
        bootAlone();
        Unit h = hero();
        // up slope tile 13 (column 13) onto the raised floor, whose top is y 180
        walkRight(30);
        assertEquals(FOOT, h.mode);
        assertEquals(180, h.posY);
        // down slope tile 12 (column 22), then against the wall (tile 20) at column 25, x 500
        walkRight(40);
        assertEquals(199, h.posY);
        // 492 is 8 short of the wall at x 500.
        assertEquals(492, h.posX);
        assertEquals(FOOT, h.mode);
        // and back left: turning, walking the other way
        GameHarness.run(2);
        GameHarness.run(5, LEFT);
        assertTrue(h.posX < 480);
        assertEquals(FOOT, h.mode);
    }

    @Test
    public void upTakesOffOnlyWithAiEnabledAndLongWalksTakeOffToo() throws Exception {
        bootAlone();
        Unit h = hero();
        Unit.aiEnabled = false;
        try {
            // aiEnabled is static, so finally restores it even if the assert fails, keeping later
            // tests on the default.
            hold(UP, 3);
            assertEquals(FOOT, h.mode);
        } finally {
            Unit.aiEnabled = true;
        }
        hold(UP, 1);
        assertEquals(FLIGHT, h.mode);
        bootAlone();
        // 1500 ms of walking (30 frames) lifts the hero 20 and it flies
        hold(RIGHT, 29);
        assertEquals(FOOT, hero().mode);
        // Frames 30 and 31 pass 1500 ms at 50 ms a frame.
        hold(RIGHT, 2);
        assertEquals(FLIGHT, hero().mode);
    }

    @Test
    public void theLedgeIsLandedOnAndDownDropsThroughIt() throws Exception {
        bootAlone();
        Unit h = hero();
        hold(UP, 2);
        assertEquals(FLIGHT, h.mode);
        // above the ledge (tile 23, columns 37..41, top y 120)
        h.setPosition(790, 108);
        GameHarness.run(15);
        holdUntil(DOWN, FOOT, -1, 20);
        assertEquals(FOOT, h.mode);
        // One pixel above the ledge top at y 120.
        assertEquals(119, h.posY);
        GameHarness.run(3);
        assertEquals(119, h.posY);
        hold(DOWN, 1);
        assertEquals(FLIGHT, h.mode);
        // Dropping through moves the hero one 20-pixel tile down, from 119 to 139.
        assertEquals(139, h.posY);
    }

    @Test
    public void digitKeysActAsTheArrows() throws Exception {
        bootAlone();
        Unit h = hero();
        int x = h.posX;
        hold(12, 5); // '6'
        assertTrue(h.posX > x);
        GameHarness.run(2);
        x = h.posX;
        hold(10, 5); // '4'
        assertTrue(h.posX < x);
        GameHarness.run(2);
        hold(8, 1); // '2'
        assertEquals(FLIGHT, h.mode);
        holdUntil(14, FOOT, -1, 30); // '8'
        assertEquals(FOOT, h.mode);
        GameHarness.run(12);
        hold(11, 1); // '5'
        // After 12 idle frames, '5' acts as FIRE and starts the combo, action 25.
        assertEquals(25, h.actionState);
    }

    @Test
    public void fireMeleesWithNoTargetQueuesTheComboAndChargesWhileHeld() throws Exception {
        bootAlone();
        Unit h = hero();
        // with no target in reach, a tap starts the combo (action 25, pose 91); a tap while 91
        // plays queues 92
        hold(FIRE, 1);
        assertEquals(25, h.actionState);
        assertEquals(91, h.animator.getAnimation());
        GameHarness.run(1);
        hold(FIRE, 1);
        boolean next = false;
        // Pose 92 is looked for on every frame for as long as action 25 lasts.
        for (int i = 0; i < 20 && h.actionState == 25; i++) {
            GameHarness.run(1);
            next |= h.animator.getAnimation() == 92;
        }
        assertTrue(next);
        runUntilState(0, 30);
        assertEquals(0, h.actionState);
        // held: 300 ms to action 37, then 700 ms more; the release fires action 38 for 25 energy
        int energy = h.stats[43];
        // Held across several run calls, so only the first frame sees the press edge.
        GameEngine.keyEvent(FIRE, true);
        GameHarness.run(1);
        runUntilState(0, 30);
        runUntilState(37, 10);
        assertEquals(37, h.actionState);
        // 15 frames, 750 ms, go past the 700 ms a full charge needs.
        GameHarness.run(15);
        // the frame of the release still counts the key as down
        GameEngine.keyEvent(FIRE, false);
        GameHarness.run(2);
        assertEquals(38, h.actionState);
        assertEquals(energy - 25, h.stats[43]);
        // a short charge falls back to action 0 and costs nothing
        runUntilState(0, 30);
        GameEngine.keyEvent(FIRE, true);
        GameHarness.run(1);
        runUntilState(0, 30);
        runUntilState(37, 10);
        assertEquals(37, h.actionState);
        // 3 frames, 150 ms, fall short of the 700 ms.
        GameHarness.run(3);
        GameEngine.keyEvent(FIRE, false);
        GameHarness.run(2);
        assertEquals(0, h.actionState);
        assertEquals(energy - 25, h.stats[43]);
    }

    @Test
    public void fireAtATargetInViewShootsOrRushes() throws Exception {
        GameHarness.boot(0);
        for (Unit u = Unit.listHeads[1]; u != null;) {
            Unit next = u.nextInList;
            // Enemy 20 is kept as well as the hero and the camera zone.
            if (u.type != 0 && u.type != 17 && u.id != 20) {
                u.remove();
            }
            u = next;
        }
        Unit h = hero();
        // to x 300, on the raised floor, with enemy 20 (x 440) in view
        walkRight(31);
        GameHarness.run(12);
        boolean shot = false;
        for (int i = 0; i < 10 && !shot; i++) {
            // Before each tap the hero must be in action 0 or 14; FIRE is tried up to 10 times.
            for (int j = 0; j < 20 && h.actionState != 0 && h.actionState != 14; j++) {
                GameHarness.run(1);
            }
            hold(FIRE, 1);
            assertTrue("no melee beyond 30", h.actionState != 25);
            // Taking flight with action 42 counts as the rush and also passes.
            if (h.mode == FLIGHT) {
                assertEquals("or the rush", 42, h.actionState);
                return;
            }
            // (action 6: a shot of the enemy's came first)
            shot = h.actionState == 3;
        }
        assertTrue(shot);
        boolean bullet = false;
        for (int i = 0; i < 4 && !bullet; i++) {
            // The bullet, type -8, is looked for in list 3 over at most 4 frames.
            for (Unit u = Unit.listHeads[3]; u != null; u = u.nextInList) {
                bullet |= u.type == -8;
            }
            GameHarness.run(1);
        }
        assertTrue(bullet);
    }

    @Test
    public void theSpecialTurnsEnergyIntoHealth() throws Exception {
        bootAlone();
        Unit h = hero();
        int hp = hpSlot();
        // at full health it does nothing
        hold(STAR, 2);
        assertEquals(0, h.actionState);
        assertEquals(100, h.stats[43]);
        h.stats[hp] = 400;
        // Cleared so that a later check only sees what the special sets.
        GameCanvas.hudDirty = false;
        hold(STAR, 1);
        assertEquals(34, h.actionState);
        assertEquals(90, h.stats[43]);
        // 10 energy becomes 10 * 640 / 200 = 32 health, so 400 becomes 432.
        assertEquals(400 + 10 * 640 / 200, h.stats[hp]);
        hold(STAR, 2);
        // Two more held frames take 20 more energy, from 90 to 70.
        assertEquals(70, h.stats[43]);
        GameHarness.run(2);
        assertEquals(35, h.actionState);
        // with no energy left it does nothing
        runUntilState(0, 20);
        h.stats[43] = 0;
        hold(STAR, 2);
        assertEquals(0, h.actionState);
    }

    @Test
    public void hitsCostHealthAndKnockbackFallsAndLands() throws Exception {
        bootAlone();
        Unit h = hero();
        int hp = h.stats[hpSlot()];
        // Cleared first so that the assert below proves the hit set it.
        GameCanvas.hudDirty = false;
        h.handleMessage(1003, 60, 0, 0, h);
        assertEquals(6, h.actionState);
        assertTrue(h.stats[hpSlot()] < hp);
        assertTrue(GameCanvas.hudDirty);
        runUntilState(0, 20);
        // a charge (1006) throws the hero up and right; gravity brings it down onto the floor
        h.handleMessage(1006, 60, 1536, -3584, h);
        assertEquals(KNOCKED, h.mode);
        int top = h.posY;
        int x = h.posX;
        for (int i = 0; i < 30 && h.mode == KNOCKED; i++) {
            GameHarness.run(1);
            top = Math.min(top, h.posY);
        }
        assertTrue("rose", top < 180);
        assertTrue(h.posX > x);
        assertEquals(FOOT, h.mode);
        assertEquals(199, h.posY);
    }

    @Test
    public void deathPlaysOutIntoScreen27AndTheLevelRestarts() throws Exception {
        bootAlone();
        Unit h = hero();
        // With 10 health left, the 60 hit is fatal: mode DEAD, action 701, and the hero can no
        // longer be found by id 0.
        h.stats[hpSlot()] = 10;
        h.handleMessage(1003, 60, 0, 0, h);
        assertEquals(DEAD, h.mode);
        assertEquals(701, h.actionState);
        assertNull("removed", Unit.findById(0));
        for (int i = 0; i < 40 && GameCanvas.gameState != 27; i++) {
            GameHarness.run(1);
        }
        assertEquals(27, GameCanvas.gameState);
        // Action 702 lasts while screen 27 shows.
        assertEquals(702, h.actionState);
        // the world holds still until the restart, which brings a new hero at full health
        for (int i = 0; i < 45 && GameCanvas.hero == h; i++) {
            GameHarness.run(1);
        }
        assertNotSame(h, hero());
        assertEquals(0, GameCanvas.gameState);
        assertEquals(640, hero().stats[hpSlot()]);
    }

    @Test
    public void thePitIsAFallThatEndsInScreen27() throws Exception {
        bootAlone();
        Unit h = hero();
        walkRight(58);
        // The same stop as at the wall, 8 short of x 500.
        assertEquals(492, h.posX);
        // over the wall, then down into the pit at column 26
        hold(UP, 6);
        hold(RIGHT, 5);
        // A fall into the pit dies with action 703, not 701.
        holdUntil(DOWN, DEAD, 703, 30);
        assertEquals(703, h.actionState);
        for (int i = 0; i < 30 && GameCanvas.gameState != 27; i++) {
            GameHarness.run(1);
        }
        assertEquals(27, GameCanvas.gameState);
        int y = h.posY;
        GameHarness.run(10);
        assertEquals("held still", y, h.posY);
        GameHarness.run(35);
        assertNotSame(h, hero());
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void aQuickDoubleTapInFlightDashes() throws Exception {
        bootAlone();
        Unit h = hero();
        hold(UP, 3);
        GameHarness.run(3);
        assertEquals(FLIGHT, h.mode);
        // taps 12 frames (600 ms) apart do not dash
        hold(RIGHT, 1);
        GameHarness.run(11);
        hold(RIGHT, 1);
        assertTrue(h.actionState != 41);
        GameHarness.run(11);
        // taps 3 frames apart do
        hold(LEFT, 1);
        GameHarness.run(2);
        hold(LEFT, 1);
        // 41 is the dash, and a negative velX means it goes left.
        assertEquals(41, h.actionState);
        assertTrue(h.velX < 0);
    }
}
