/*
 * Checks Unit's private static helpers for rectangles, angles and tile paths, then its flag bits,
 * unit lists, draw-order key and per-type stat slots. The `call` helper reaches private static
 * methods by reflection, and the tests work through the class as the game runs it. Tests that
 * touch live units boot level 0 first, so ids such as 20, 21 and 30 refer to that level's units.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules in Unit that the game rests on, through the real class. */
public class UnitRulesTest {
    /** Calls a static Unit method that the game only calls from inside Unit. */
    static Object call(String name, Object... args) throws Exception {
        // The first declared method whose name and argument count match is used, so overloads with
        // the same count are not told apart; a null target means only static methods can be
        // called.
        for (Method m : Unit.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void rectanglesAndPoints() throws Exception {
        int[] a = {0, 0, 10, 10};
        // Edges count as overlapping: a's corner (10,10) touching the second rectangle's corner
        // gives true, while a start at x 11 lies just past a's right edge 10.
        assertEquals(true, call("rectsOverlap", a, new int[] {5, 5, 20, 20}));
        assertEquals(true, call("rectsOverlap", a, new int[] {10, 10, 20, 20}));
        assertEquals(false, call("rectsOverlap", a, new int[] {11, 0, 20, 10}));
        // A zero-area rectangle lying inside a is expected not to overlap.
        assertEquals(false, call("rectsOverlap", a, new int[] {5, 5, 5, 5}));
        // Arguments are x, y, then the rectangle; (10,0) sits on the edge and counts, and a null
        // rectangle gives false.
        assertEquals(true, call("pointInRect", 10, 0, a));
        assertEquals(false, call("pointInRect", 5, 11, a));
        assertEquals(false, call("pointInRect", 5, 5, null));
    }

    @Test
    public void computeAngleGivesTheDirectionInDegrees() throws Exception {
        // Degrees run from +x toward +y, so (0,7) is 90 and (-7,7) is 135.
        assertEquals(0, call("computeAngle", 7, 0));
        assertEquals(90, call("computeAngle", 0, 7));
        assertEquals(180, call("computeAngle", -7, 0));
        assertEquals(270, call("computeAngle", 0, -7));
        assertEquals(45, call("computeAngle", 7, 7));
        assertEquals(135, call("computeAngle", -7, 7));
    }

    @Test
    public void buildLinePathWalksTheTileCells() throws Exception {
        // p[0] holds the cell count; each entry packs the column in the high 16 bits and the row
        // in the low 16, so columns 0 to 3 on row 0.
        int[] p = (int[]) call("buildLinePath", 5, 5, 65, 5);
        assertEquals(4, p[0]);
        for (int i = 0; i < 4; i++) {
            assertEquals((i << 16) + 0, p[1 + i]);
        }
        p = (int[]) call("buildLinePath", 65, 45, 5, 45);
        assertEquals(4, p[0]);
        // On the reversed path at y 45 the row is 2.
        assertEquals(2, p[1] & 0xffff);
        // A negative start coordinate gives an empty path.
        assertEquals(0, ((int[]) call("buildLinePath", -1, 5, 65, 5))[0]);
    }

    @Test
    public void flagBitsStayApartFromExtraFlags() throws Exception {
        GameHarness.boot(0);
        Unit u = Unit.findById(20);
        int extra = u.flagsExtra;
        u.addFlags(64);
        assertTrue(u.hasFlag(64));
        assertFalse(u.hasFlag(128));
        u.clearFlags(64);
        assertFalse(u.hasFlag(64));
        assertEquals(extra, u.flagsExtra);
    }

    @Test
    public void unitListsFindAndDropUnits() throws Exception {
        GameHarness.boot(0);
        Unit enemy = Unit.findById(20);
        assertEquals(11, enemy.type);
        assertSame(GameCanvas.hero, Unit.player);
        enemy.remove();
        assertNull(Unit.findById(20));
        // A unit with flag 8192 that nothing keeps alive (16384) leaves list 1 once; later frames,
        // while roomUnits still holds it, leave the list alone.
        Unit coin = Unit.findById(30);
        coin.addFlags(8192);
        GameHarness.run(2);
        assertNull(Unit.findById(30));
        assertSame(GameCanvas.hero, Unit.findById(0));
        // A pooled unit flagged removed while it still heads list 3 is taken again from the pool:
        // list 3 keeps the units behind it and does not loop.
        Unit marker = (Unit) call("spawnDefault", -6, 0, 0);
        assertSame(marker, Unit.listHeads[3]);
        Unit behind = marker.nextInList;
        marker.addFlags(4096);
        assertSame(marker, call("spawnDefault", -6, 0, 0));
        int n = 0;
        boolean kept = behind == null;
        // The walk is capped at 100 steps so a list that loops fails the assertion instead of
        // hanging.
        for (Unit u = Unit.listHeads[3]; u != null && n < 100; u = u.nextInList, n++) {
            kept |= u == behind;
        }
        assertTrue("list 3 ends", n < 100);
        assertTrue(kept);
    }

    @Test
    public void drawOrderSortsByLayerThenYThenX() throws Exception {
        GameHarness.boot(0);
        Unit a = Unit.findById(20);
        Unit b = Unit.findById(21);
        Method key = Unit.class.getDeclaredMethod("packedKey");
        key.setAccessible(true);
        a.sortLayer = b.sortLayer = 200;
        a.posY = 100;
        b.posY = 101;
        a.posX = 900;
        b.posX = 0;
        // With equal layers, the smaller y sorts first even though its x is 900 against 0.
        assertTrue((Integer) key.invoke(a) < (Integer) key.invoke(b));
        b.posY = 100;
        // With equal y, the smaller x sorts first.
        assertTrue((Integer) key.invoke(b) < (Integer) key.invoke(a));
        b.sortLayer = 199;
        b.posY = 999;
        // A lower sortLayer sorts first whatever its y.
        assertTrue((Integer) key.invoke(b) < (Integer) key.invoke(a));
    }

    @Test
    public void reachTablesGiveEachTypeTheSlotsItsCodeReads() throws Exception {
        GameHarness.boot(0);
        assertTrue(Unit.statSlot(0, 16) >= 48);
        assertTrue(Unit.statSlot(-15, 16) >= 34);
        assertTrue(Unit.statSlot(63, 16) >= 10);
        assertTrue((Integer) call("childSlot", 56, 16) >= 4);
        // Enemies hold hit points (group 9) and are targetable (group 2).
        int hp = Unit.statSlot(11, 9);
        // The hit-point slot and the one after it must both lie before the group 16 slot of type
        // 11.
        assertTrue(hp >= 0 && hp + 1 < Unit.statSlot(11, 16));
        Unit enemy = Unit.findById(21);
        assertTrue(enemy.inTypeGroup(2));
        assertFalse(GameCanvas.hero.inTypeGroup(2));
        // A group that does not list the type gives -1.
        assertEquals(-1, Unit.statSlot(32, 9));
    }
}
