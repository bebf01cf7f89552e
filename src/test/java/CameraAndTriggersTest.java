import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** Camera, zones, triggers, dialogs, world objects and warps, through the loop and level 0. */
public class CameraAndTriggersTest {
    static Object canvasField(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        // The fields are static, so get takes null. setAccessible opens private ones.
        f.setAccessible(true);
        return f.get(null);
    }

    /** The text box queue; its first entry is the text on screen. */
    static Vector texts() throws Exception {
        return (Vector) canvasField("textQueue");
    }

    static Unit popup() {
        // Popups are looked for in list 3.
        for (Unit u = Unit.listHeads[3]; u != null; u = u.nextInList) {
            if (u.type == -13) {
                return u;
            }
        }
        return null;
    }

    /** The hero goes to x, y the way a warp takes it there: the camera jumps along. */
    static void warpTo(int x, int y) {
        GameCanvas.warpPending = true;
        GameCanvas.startWarp(0, 1 + GameCanvas.currentLevel, x, y);
        // One frame runs so that the pending warp is carried out.
        GameHarness.run(1);
    }

    static boolean listed(Unit u) {
        // The roomUnits array ends at its first null.
        for (int i = 0; i < Unit.roomUnits.length && Unit.roomUnits[i] != null; i++) {
            if (Unit.roomUnits[i] == u) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void walkingIntoTheTextAndDialogTriggersShowsTheirTexts() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        // Holds RIGHT (4) for at most 60 frames, so a trigger that never fires fails the assertion
        // instead of hanging the test.
        for (int i = 0; i < 60 && texts().isEmpty(); i++) {
            GameHarness.run(1, 4);
        }
        // Text trigger 11 (100..140) sends message 8 with text id 1.
        assertEquals(GameCanvas.getText(1), texts().firstElement());
        // The hero's box reaches 7 px to each side, so this checks that it overlaps the trigger
        // span.
        assertTrue(hero.posX + 7 >= 100 && hero.posX - 7 <= 140);
        // FIRE (5) closes the first text before the hero walks on.
        GameHarness.run(1, 5);
        for (int i = 0; i < 60 && texts().isEmpty(); i++) {
            GameHarness.run(1, 4);
        }
        assertEquals(GameCanvas.getText(8), texts().firstElement());
        assertTrue(hero.posX + 7 >= 160 && hero.posX - 7 <= 200);
        // Not modal: the hero walks on; FIRE closes it, 3 s do not.
        int x = hero.posX;
        GameHarness.run(4, 4);
        assertTrue(hero.posX > x);
        // 70 frames at 50 ms each is 3.5 s, and the text is still showing.
        GameHarness.run(70);
        assertEquals("Text 8", texts().firstElement());
        GameHarness.run(1, 5);
        assertTrue(texts().isEmpty());
        // Message 8 shows the text it names alone, not also the receiver's own (dialog 1101's is 8).
        Unit.findById(1101).handleMessage(8, 1, 0, 0, hero);
        assertEquals(1, texts().size());
        assertEquals(GameCanvas.getText(1), texts().firstElement());
    }

    @Test
    public void cameraStaysOnTheHeroInsideTheArenaClamps() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        int held = 0;
        for (int i = 0; i < 200 && hero.posX < 470; i++) {
            GameHarness.run(1, 4);
            // The view is 320 wide, starting at cameraX.
            assertTrue("hero on screen", hero.posX >= GameCanvas.cameraX && hero.posX <= GameCanvas.cameraX + 320);
            if (hero.posX >= 400) {
                // Arena 1100 spans 300..620 and clamps its left edge: once the camera has eased in,
                // the view does not start left of 300, where the hero alone would put it.
                assertTrue(GameCanvas.cameraX >= 300);
                held += GameCanvas.cameraX == 300 ? 1 : 0;
            }
        }
        // More than five frames at exactly 300 show that the clamp holds the view there.
        assertTrue(held > 5);
        // In action 27 the camera aims to centre the hero: half the view's width left of it.
        GameHarness.boot(0);
        hero = GameCanvas.hero;
        hero.actionState = 27;
        Method aim = Unit.class.getDeclaredMethod("updateCamera", Unit.class, int.class);
        aim.setAccessible(true);
        aim.invoke(GameCanvas.camera, hero, 0);
        // 160 is half of the 320 view width.
        assertEquals(hero.posX - 160, GameCanvas.targetX);
    }

    @Test
    public void theCameraNeverPassesTheLevelEdges() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        // A negative scrollStep pushes the camera left. Two frames from the start must still stop
        // at 0.
        GameCanvas.scrollStep = -20;
        GameHarness.run(2);
        assertEquals(0, GameCanvas.cameraX);
        GameCanvas.scrollStep = 0;
        warpTo(860, 199);
        // 640 is the level's right edge, 960, minus the 320 view width, as viewBounds shows.
        assertEquals(640, GameCanvas.cameraX);
        GameCanvas.scrollStep = 20;
        GameHarness.run(3);
        assertEquals(640, GameCanvas.cameraX);
        assertArrayEquals(new int[] {640, 0, 960, 240}, GameCanvas.viewBounds);
        assertEquals(0, GameCanvas.cameraY);
    }

    /** The look-out (message 14) scrolls left until the kind-5 trigger at 330 comes into view. */
    @Test
    public void aScriptedScrollRunsUntilItsStopTriggerIsInView() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        warpTo(780, 119);
        GameHarness.run(5);
        // There is no scripted scroll before the hero reaches the look-out.
        assertEquals(0, GameCanvas.scrollStep);
        hero.setPosition(727, 119);
        GameHarness.run(1);
        assertEquals(-6, GameCanvas.scrollStep);
        int x = GameCanvas.cameraX;
        GameHarness.run(1);
        assertEquals(x - 6, GameCanvas.cameraX);
        int lowest = x;
        for (int i = 0; i < 80 && GameCanvas.scrollStep != 0; i++) {
            lowest = GameCanvas.cameraX;
            GameHarness.run(1);
        }
        assertEquals(0, GameCanvas.scrollStep);
        // The scroll stops once the trigger at 330 is in view, so the last camera position before
        // stopping is just above 330.
        assertTrue(lowest <= 340 && lowest > 330);
        // Then the camera eases back, at most 20 a frame, until the hero is on screen.
        x = GameCanvas.cameraX;
        GameHarness.run(1);
        assertTrue(GameCanvas.cameraX > x && GameCanvas.cameraX <= x + 20);
        GameHarness.run(20);
        assertTrue(hero.posX >= GameCanvas.cameraX && hero.posX <= GameCanvas.cameraX + 320);
    }

    /** The door (type 57, UP) passes 1004 to relay object 1150: warp to the ledge and notice text 1. */
    @Test
    public void theDoorWarpsTheHeroAndAWarpCanTargetAUnit() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        // Walks LEFT (3) for at most 10 frames toward the door at 45.
        for (int i = 0; i < 10 && hero.posX > 45; i++) {
            GameHarness.run(1, 3);
        }
        assertTrue(hero.posX - 7 <= 45);
        // UP (1) uses the door.
        GameHarness.run(1, 1);
        assertFalse(GameCanvas.warpPending);
        assertEquals(780, hero.posX);
        assertEquals(119, hero.posY);
        assertEquals(GameCanvas.getText(1), canvasField("notice"));
        assertEquals(620, GameCanvas.cameraX);
        assertNull("no text popup left frozen on screen", popup());

        // Message 64 with a unit id puts the hero on that unit; an id with no unit uses x, y.
        Unit lever = Unit.findById(1106);
        hero.handleMessage(64, 1106, 0, 0, hero);
        assertTrue(GameCanvas.warpPending);
        assertEquals(1106, GameCanvas.warpTarget);
        GameHarness.run(1);
        assertEquals(lever.posX, hero.posX);
        // No unit has id 1199, so the warp falls back to x = 500, y = 199.
        hero.handleMessage(64, 1199, 500, 199, hero);
        GameHarness.run(1);
        assertEquals(500, hero.posX);
    }

    /** Message 58 spawns a type -13 popup with getString; sheet 8 keeps it in view wherever the camera is. */
    @Test
    public void theTextPopupShowsItsWholeStringAndCloses() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        for (int i = 0; i < 10 && popup() == null; i++) {
            GameHarness.run(1, 4);
        }
        Unit p = popup();
        assertNotNull(p);
        // stats[0] holds the string index, the 9 of getString(1, 9).
        assertEquals(9, p.stats[0]);
        GameHarness.run(1);
        assertEquals(2, p.actionState);
        // The draw's character limit is the end of the last wrapped line: the whole string.
        assertEquals(GameCanvas.getString(1, 9).length(), p.stats[1]);
        // It closes after 2 s even when the hero walks on and the camera leaves its corner 0,0.
        GameHarness.run(20, 4);
        assertTrue(GameCanvas.cameraX > 0);
        GameHarness.run(40);
        assertTrue(p.hasFlag4096());
        assertNull(popup());
    }

    /**
     * The lever (type 57, UP) has relay 1151 set flag 32 on 1109; type 88 unit 1107 then goes and
     * triggers world object 1152 (the bridge), and dialog 1108, linked to 1107, shows a modal text.
     */
    @Test
    public void theLeverOpensTheBridgeAndItsDialogHoldsTheGameUntilFire() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        Unit builder = Unit.findById(1107);
        warpTo(810, 119);
        GameHarness.run(3);
        // The bridge tiles are empty before the lever and become 23 across columns 41..44
        // afterward.
        assertEquals(0, GameCanvas.tileAt(41, 6));
        // UP pulls the lever, and the next frame lets the relay and the builder act.
        GameHarness.run(1, 1);
        GameHarness.run(1);
        assertTrue(Unit.findById(1109).hasFlag(32));
        assertTrue(builder.hasFlag4096());
        assertNull(Unit.findById(1107));
        for (int c = 41; c <= 44; c++) {
            assertEquals(23, GameCanvas.tileAt(c, 6));
        }
        assertTrue(GameCanvas.interactionPending);
        for (int i = 0; i < 10 && texts().isEmpty(); i++) {
            GameHarness.run(1);
        }
        assertEquals(GameCanvas.getText(10), texts().firstElement());
        assertTrue(GameCanvas.isInputLocked());
        int x = hero.posX;
        // Five frames of RIGHT while input is locked must leave the hero where it stood.
        GameHarness.run(5, 4);
        assertEquals(x, hero.posX);
        GameHarness.run(1, 5);
        assertTrue(texts().isEmpty());
        assertFalse(GameCanvas.isInputLocked());
    }

    /** interactWith: id triggers a world object, -id releases it, -1 is ignored, a unit id toggles flag 32. */
    @Test
    public void interactWithReachesWorldObjectsAndUnitsById() throws Exception {
        GameHarness.boot(0);
        UnitRulesTest.call("interactWith", 1152);
        assertEquals(23, GameCanvas.tileAt(43, 6));
        assertTrue(GameCanvas.interactionPending);
        UnitRulesTest.call("interactWith", -1);
        assertEquals(23, GameCanvas.tileAt(43, 6));
        UnitRulesTest.call("interactWith", -1152);
        assertEquals(0, GameCanvas.tileAt(43, 6));
        assertFalse(GameCanvas.interactionPending);
        // Relay 1151 is entry 1 of the object table. 1109 is a unit, not an object, so it gives
        // -1.
        assertEquals(1, GameCanvas.findObjectIndex(1151));
        assertEquals(-1, GameCanvas.findObjectIndex(1109));

        Unit lock = Unit.findById(1109);
        assertFalse(lock.hasFlag(32));
        UnitRulesTest.call("interactWith", 1109);
        assertTrue(lock.hasFlag(32) && lock.hasFlag(128));
        UnitRulesTest.call("interactWith", 1109);
        assertFalse(lock.hasFlag(32) || lock.hasFlag(128));

        // A beaten type 11 reaches attrs[11]; the enemies carry -1, so the hero (id 0) stays on.
        Method beaten = Unit.class.getDeclaredMethod("despawn");
        beaten.setAccessible(true);
        beaten.invoke(Unit.findById(20));
        assertNull(Unit.findById(20));
        assertFalse(GameCanvas.hero.hasFlag(32));
    }

    @Test
    public void leavingTheZoneResetsTheSelectionAndEnteringTakesItAgain() throws Exception {
        GameHarness.boot(0);
        Unit zone = Unit.findById(1);
        Unit hero = GameCanvas.hero;
        assertSame(zone, GameCanvas.cameraZone);
        // These are set to nonzero values so that leaving the zone visibly resets them.
        GameCanvas.selectionState = 3;
        GameCanvas.statusPanel.state = 6;
        // y = -100 puts the hero outside zone 1.
        hero.setPosition(100, -100);
        GameHarness.run(1);
        assertNull(GameCanvas.cameraZone);
        assertEquals(0, GameCanvas.selectionState);
        assertEquals(0, GameCanvas.statusPanel.state);
        hero.setPosition(100, 199);
        GameHarness.run(1);
        assertSame(zone, GameCanvas.cameraZone);
    }

    /** findTarget takes the first listed room holding the hero; collectVisible the units overlapping it. */
    @Test
    public void theRoomHoldingTheHeroPicksTheUnitsThatRun() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        // The room list ends at -1. Arena 1100 is listed first, so it wins while the hero is
        // inside both.
        Unit.roomIds[0] = 1100;
        Unit.roomIds[1] = 1;
        Unit.roomIds[2] = -1;
        // x = 400 lies in arena 1100, which spans 300..620.
        hero.setPosition(400, 199);
        Unit.findTarget();
        Unit.collectVisible();
        assertTrue(listed(hero));
        assertTrue(listed(Unit.findById(99)));
        assertTrue(listed(Unit.findById(20)));
        assertFalse(listed(Unit.findById(30)));
        assertFalse(listed(Unit.findById(21)));
        hero.setPosition(100, 199);
        Unit.findTarget();
        Unit.collectVisible();
        assertTrue(listed(Unit.findById(30)));
        assertTrue(listed(Unit.findById(21)));
    }
}
