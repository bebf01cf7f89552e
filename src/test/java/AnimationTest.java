/*
 * Checks Animation and Animator against the sheet loaded from /sprites/test.txt, and text wrapping
 * against sheet 75 after GameHarness.boot(0).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sprite sheet rectangles, animation playback and text wrapping. */
public class AnimationTest {
    private static Animation sheet() {
        Animation a = new Animation();
        a.load("/sprites/test.txt");
        return a;
    }

    @Test
    public void partRectanglesFollowEachFlipFlag() {
        Animation a = sheet();
        int[] box = new int[4];
        // Indexed by flag value: flag 1 mirrors x (2 with width 6 becomes -8), flag 2 mirrors y
        // (-10 with height 4 becomes 6), flag 4 turns the box so x becomes -(y + h) = 6 and width
        // and height swap; slot 3 is never read.
        int[][] expected = {{2, -10, 6, 4}, {-8, -10, 6, 4}, {2, 6, 6, 4}, null, {6, 2, 4, 6}};
        for (int flags : new int[] {0, 1, 2, 4}) {
            a.getPartRect(1, 0, 0, box, flags);
            assertArrayEquals("flags " + flags, expected[flags], box);
        }
        // Corners around origin 100, 50 with flag 1: offset -8, -10 gives 92, 40, plus the 6 by 4
        // size gives 98, 44.
        a.getFrameRect(box, 1, 0, 100, 50, 1);
        assertArrayEquals(new int[] {92, 40, 98, 44}, box);
    }

    @Test
    public void playOnceFinishesLoopDoesNotAndARepeatDoesNotRestart() {
        Animator an = new Animator(sheet(), 0, 0);
        an.setAnimation(1, 1);
        an.update(50);
        assertEquals(1, an.getFrameIndex());
        assertFalse(an.isFinished());
        // Setting the running animation again keeps the frame reached.
        an.setAnimation(1, 1);
        assertEquals(1, an.getFrameIndex());
        an.update(50);
        assertTrue(an.isFinished());
        an.setAnimation(2, -1);
        an.update(1000);
        assertFalse(an.isFinished());
        assertTrue(an.isRunning());
    }

    @Test
    public void wrapTextBreaksLongTextAndGivesNoLinesForEmptyText() throws Exception {
        GameHarness.boot(0);
        Animation font = GameCanvas.spriteSets[75];
        String s = "one two three four five six seven eight nine ten";
        // Slot 0 holds the line count, then one triple per line: start, end, width.
        short[] lines = font.wrapText(s, 60, -1);
        assertTrue(lines[0] > 2);
        int next = 0;
        for (int i = 0; i < lines[0]; i++) {
            assertTrue(lines[1 + 3 * i] >= next);
            assertTrue(lines[3 + 3 * i] <= 60);
            next = lines[2 + 3 * i];
        }
        // Index 3n - 1 is the last line's end, which reaches the string's length.
        assertEquals(s.length(), lines[3 * lines[0] - 1]);
        assertEquals(0, font.wrapText("", 60, -1)[0]);
    }
}
