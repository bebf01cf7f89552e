/*
 * Checks GameEngine's static helpers on their own, without booting the game. Key state is
 * two-layered: keyEvent sets edges and levels at once, latchInput clears the one-frame edges, and
 * resetInput clears all of it. The other tests cover the fixed-point trig, segment crossing, byte
 * packing and random ranges.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameEngine: key edges across frames, trig, line crossing and byte packing. */
public class GameEngineTest {
    @Test
    public void keyEdgesLastOneFrameAndLevelsLastWhileHeld() {
        GameEngine.resetInput();
        GameEngine.keyEvent(4, true);
        assertTrue(GameEngine.isPressed(4));
        assertTrue(GameEngine.isHeld(4));
        assertEquals(4, GameEngine.lastKey());
        // Latching ends the frame, so the press edge and lastKey are cleared while the held level
        // stays.
        GameEngine.latchInput();
        assertFalse(GameEngine.isPressed(4));
        assertTrue(GameEngine.isHeld(4));
        assertTrue(GameEngine.isReleased(4));
        assertEquals(-1, GameEngine.lastKey());
        // A tap between two frames is still seen by isPressed and isReleased, not by isHeld.
        GameEngine.keyEvent(4, false);
        GameEngine.keyEvent(5, true);
        GameEngine.keyEvent(5, false);
        assertTrue(GameEngine.isReleased(4));
        assertTrue(GameEngine.isPressed(5));
        assertFalse(GameEngine.isHeld(5));
        GameEngine.latchInput();
        assertFalse(GameEngine.isReleased(4));
        assertFalse(GameEngine.isPressed(5));
        GameEngine.keyEvent(1, true);
        // resetInput drops both the level and the edge of a key still down.
        GameEngine.resetInput();
        assertFalse(GameEngine.isHeld(1));
        assertFalse(GameEngine.isPressed(1));
    }

    @Test
    public void trigFollowsTheAngleConventionOfComputeAngle() throws Exception {
        int[][] dirs = {{10, 0}, {0, 10}, {-10, 0}, {0, -10}, {10, 10}};
        for (int[] d : dirs) {
            // computeAngle is private and is reached by reflection through UnitRulesTest.call.
            int a = (Integer) UnitRulesTest.call("computeAngle", d[0], d[1]);
            // The shift by 4 turns any value from 0 to 15 into zero, so a near-zero cosine or sine
            // counts as zero.
            assertEquals(Integer.signum(d[0]), Integer.signum(GameEngine.cos(a) >> 4));
            assertEquals(Integer.signum(d[1]), Integer.signum(GameEngine.sin(a) >> 4));
            assertEquals(a, GameEngine.degToAngle(GameEngine.angleToDeg(a)));
        }
        assertEquals(GameEngine.QUARTER_TURN, GameEngine.degToAngle(90));
        // Trig values are fixed point with 256 standing for 1.0.
        assertEquals(256, GameEngine.sin(GameEngine.QUARTER_TURN));
        // Angles wrap every FULL_TURN, negative ones included.
        assertEquals(GameEngine.sin(30), GameEngine.sin(30 - 2 * GameEngine.FULL_TURN));
        assertEquals(-256, GameEngine.cos(-GameEngine.HALF_TURN));
        assertEquals(256, GameEngine.tan(45));
        // A quarter turn has no finite tangent, so tan returns Integer.MAX_VALUE there.
        assertEquals(Integer.MAX_VALUE, GameEngine.tan(GameEngine.QUARTER_TURN));
    }

    @Test
    public void linesIntersectOnlyWhenSegmentsCross() {
        assertEquals(1, GameEngine.linesIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertEquals(0, GameEngine.linesIntersect(0, 0, 10, 0, 0, 5, 10, 5));
        // The lines y = x and y = 6 - x meet at (3, 3). That point is on the first segment but
        // outside the second, whose x runs from 6 to 10, so there is no crossing.
        assertEquals(0, GameEngine.linesIntersect(0, 0, 4, 4, 6, 0, 10, -4));
    }

    @Test
    public void bytesWrittenReadBack() {
        byte[] b = new byte[8];
        GameEngine.writeInt(b, 1, -123456789);
        GameEngine.writeShort(b, 5, -2);
        assertEquals(-123456789, GameEngine.readInt(b, 1));
        assertEquals(-2, GameEngine.readShort(b, 5));
        // -2 as a short is 0xFFFE. The high byte 0xFF reads as -1 at index 5, so the high byte
        // comes first.
        assertEquals(-1, b[5]);
    }

    @Test
    public void randomRangeStaysInItsBounds() {
        for (int i = 0; i < 200; i++) {
            int r = GameEngine.randomRange(-10, 10);
            // The upper bound is exclusive.
            assertTrue(r >= -10 && r < 10);
        }
        // Equal bounds return that bound.
        assertEquals(7, GameEngine.randomRange(7, 7));
    }
}
