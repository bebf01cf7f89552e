import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Enemies, their attacks and the hero's attacks on them, through the real loop (GameHarness),
 * with the enemy units (ids 900..) of levels/0.txt and levels/1.txt.
 */
public class EnemiesTest {
    private static final int FIRE = 5;
    private static final int RIGHT = 4;

    private static int hp(Unit u) {
        return u.getHp();
    }

    /** Removes every enemy, hazard and breakable of the level but the given ids. */
    private static void only(int... keep) {
        // next is read before remove so that the walk continues past a removed unit.
        for (Unit u = Unit.listHeads[1]; u != null;) {
            Unit next = u.nextInList;
            boolean kept = false;
            for (int id : keep) {
                kept |= u.id == id;
            }
            int t = u.type;
            // Only these types are removed, so other units such as zones and triggers stay.
            if (!kept && (t == 11 || t == 14 || t == 45 || t == 56 || t == 63 || t == 71 || t == 89 || t == 90)) {
                u.remove();
            }
            u = next;
        }
    }

    private static Unit[] children(Unit u) throws Exception {
        Field f = Unit.class.getDeclaredField("children");
        f.setAccessible(true);
        return (Unit[]) f.get(u);
    }

    private static Unit inList3(int type) {
        for (Unit u = Unit.listHeads[3]; u != null; u = u.nextInList) {
            // Units carrying flag 4096 are skipped, since a dead unit can still be in the list.
            if (u.type == type && !u.hasFlag(4096)) {
                return u;
            }
        }
        return null;
    }

    // ---- one test per family, through the loop ----

    @Test
    public void groundSoldierShootsTheHeroAndTheHerosHitsLowerItsHealth() throws Exception {
        GameHarness.boot(0);
        only(906);
        // Camera arena 1100 would hold the view at 300..620, with the soldier out of it.
        Unit.findById(1100).remove();
        Unit hero = GameCanvas.hero;
        Unit soldier = Unit.findById(906);
        // A gap of 80 to 170 px between the two is its far band (0), where it walks at the hero;
        // 65 to 80 is band 1.
        Method band = Unit.class.getDeclaredMethod("findDistanceBand", int[].class);
        band.setAccessible(true);
        Field bands = Unit.class.getDeclaredField("frameOffsets");
        bands.setAccessible(true);
        hero.setPosition(soldier.posX - 100, 199);
        assertEquals(0, band.invoke(soldier, bands.get(null)));
        hero.setPosition(soldier.posX - 85, 199);
        assertEquals(1, band.invoke(soldier, bands.get(null)));
        // From 560 the soldier is close enough to fire.
        hero.setPosition(560, 199);
        int heroHp = hp(hero);
        boolean shot = false;
        // At most 200 frames (10 s at 50 ms), stopping at the first damage.
        for (int i = 0; i < 200 && hp(hero) == heroHp; i++) {
            GameHarness.run(1);
            shot |= inList3(-2) != null;
        }
        assertTrue("the soldier fired", shot);
        assertTrue("its shots hurt the hero", hp(hero) < heroHp);
        assertEquals(700, hp(soldier));
        for (int i = 0; i < 300 && hp(soldier) == 700; i++) {
            // Walks right to 645, then presses FIRE only on every 4th frame so that each press is
            // a new key edge.
            if (hero.posX < 645) {
                GameHarness.run(1, RIGHT);
            } else {
                GameHarness.run(1, i % 4 == 0 ? FIRE : 0);
            }
        }
        assertTrue("the hero's attack lowered its health", hp(soldier) < 700);
    }

    @Test
    public void flyerChasesTheHeroTakesAHitThenExplodesOnContact() throws Exception {
        GameHarness.boot(0);
        only(902);
        Unit hero = GameCanvas.hero;
        Unit flyer = Unit.findById(902);
        // Enough health that the hero's hit, whichever attack the hero picks, leaves it flying.
        flyer.stats[Unit.statSlot(45, 9)] = 5000;
        hero.setPosition(440, 199);
        int x = flyer.posX;
        for (int i = 0; i < 200 && Math.abs(flyer.posX - hero.posX) > 50; i++) {
            GameHarness.run(1);
        }
        assertEquals("woken, it chases", 1, flyer.actionState);
        assertTrue(flyer.posX < x && flyer.posY > 110);
        GameHarness.run(1, FIRE);
        for (int i = 0; i < 40 && hp(flyer) == 5000; i++) {
            GameHarness.run(1);
        }
        assertTrue("the hero's attack lowered its health", hp(flyer) < 5000);
        assertFalse(flyer.hasFlag(4096));
        int heroHp = hp(hero);
        int score = GameCanvas.score;
        for (int i = 0; i < 200 && hp(hero) == heroHp; i++) {
            GameHarness.run(1);
        }
        assertTrue("contact hurt the hero", hp(hero) < heroHp);
        assertTrue("and blew the flyer up", flyer.hasFlag(4096));
        assertNull(Unit.findById(902));
        // A kill is worth 10 points.
        assertEquals(score + 10, GameCanvas.score);
    }

    @Test
    public void phaseFighterAttacksFromItsBandAndTheHerosComboLowersItsHealth() throws Exception {
        GameHarness.boot(0);
        only(903);
        Unit.findById(1100).remove();
        Unit hero = GameCanvas.hero;
        Unit fighter = Unit.findById(903);
        hero.setPosition(620, 199);
        int heroHp = hp(hero);
        boolean attacked = false;
        for (int i = 0; i < 200 && hp(hero) == heroHp; i++) {
            GameHarness.run(1);
            attacked |= fighter.actionState == 7;
        }
        assertTrue("it woke, closed in and attacked (state 7)", attacked);
        assertTrue("the attack hurt the hero", hp(hero) < heroHp);
        // The fighter stays about 20 px off, where the hero picks the combo (within 30 px): the
        // combo's frames (sheet 0) reach 30 px ahead.
        boolean byCombo = false;
        for (int i = 0; i < 300 && !byCombo; i++) {
            int before = hp(fighter);
            // Closes in until within 25 px and presses FIRE every 6th frame.
            GameHarness.run(1, hero.posX < fighter.posX - 25 ? RIGHT : 0, i % 6 == 0 ? FIRE : 0);
            // actionState 25 is the combo, so only a hit taken during it counts.
            byCombo = hp(fighter) < before && hero.actionState == 25;
        }
        assertTrue("a combo hit lowered its health", byCombo);
    }

    // ---- the rules these rest on ----

    @Test
    public void levelLinesKeepTheirAttrsPastFourteen() throws Exception {
        GameHarness.boot(0);
        Unit fighter = Unit.findById(903);
        // Type 63 copies attrs[11..20] into stats[0..9] and reads its death hook from attrs[21].
        assertEquals(22, fighter.attrs.length);
        assertEquals(10, fighter.stats[9]);
        assertEquals(-1, fighter.attrs[21]);
        assertEquals(700, hp(fighter));
    }

    @Test
    public void deathHooksScoreAndWakeTheUnitTheyName() throws Exception {
        GameHarness.boot(0);
        only(20, 903, 906, 907);
        Unit hero = GameCanvas.hero;
        hero.setPosition(380, 199);
        Unit enemy = Unit.findById(20);
        int score = GameCanvas.score;
        // Message 1002 is a hit, here with strength 350.
        enemy.handleMessage(1002, 350, 0, 0, hero);
        for (int i = 0; i < 100 && !enemy.hasFlag(4096); i++) {
            GameHarness.run(1);
        }
        assertTrue("the enemy died", enemy.hasFlag(4096));
        assertNull(Unit.findById(20));
        assertEquals(score + 10, GameCanvas.score);
        // Its hook is -1: no unit is toggled, so the hero (id 0) stays active.
        assertFalse(hero.hasFlag(32));
        // Gate 908 waits for 903 and 906, then calls its hook 907: the hidden flyer wakes.
        Unit flyer = Unit.findById(907);
        assertTrue(flyer.hasFlag(32) && flyer.hasFlag(128));
        Unit.findById(903).remove();
        GameHarness.run(2);
        assertNotNull("one linked unit is still there", Unit.findById(908));
        Unit.findById(906).remove();
        GameHarness.run(2);
        assertNull(Unit.findById(908));
        assertFalse(flyer.hasFlag(32));
        assertFalse(flyer.hasFlag(128));
        // The flyer is at full health, 500, once woken.
        assertEquals(500, hp(flyer));
    }

    @Test
    public void offScreenTargetsGetAnEdgeIndicatorAndLoseItOnScreen() throws Exception {
        // A lock left by the last level's unit (an id no unit of this level has) is freed.
        Unit.indicatorOwnerId = 12345;
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        // One off-screen target at a time holds the indicator: its id is in indicatorOwnerId.
        Unit target = Unit.findById(Unit.indicatorOwnerId);
        assertNotNull("an off-screen target holds the indicator", target);
        assertTrue(target.posX > GameCanvas.cameraX + 320);
        GameHarness.run(1);
        Unit arrow = null;
        for (Unit c : children(target)) {
            if (c != null && c.type == -5) {
                arrow = c;
            }
        }
        assertNotNull("it got an indicator child", arrow);
        assertSame(arrow, inList3(-5));
        // 30 px from the camera origin, signed by the side of the hero the unit is on (right:
        // -30), pointing right (flag 1 clear).
        assertEquals(GameCanvas.cameraX - 30, arrow.posX);
        assertFalse(arrow.hasFlag(1));
        // Part 0 of its frame (sheet 8) is its bounds: in view, at the right edge, toward the target.
        assertEquals(GameCanvas.cameraX + 320, arrow.bounds[2]);
        assertTrue(arrow.bounds[1] > GameCanvas.cameraY && arrow.bounds[3] < GameCanvas.cameraY + 240);
        // Once the target is on screen its slot is cleared and the lock released.
        hero.setPosition(target.posX - 100, hero.posY);
        // Runs until the target's right edge is within the 320 view.
        for (int i = 0; i < 40 && GameCanvas.cameraX + 320 < target.bounds[2]; i++) {
            GameHarness.run(1);
        }
        GameHarness.run(1);
        assertTrue(Unit.indicatorOwnerId != target.id);
        for (Unit c : children(target)) {
            assertTrue(c == null || c.type != -5);
        }
    }

    @Test
    public void hazardBlockHurtsOnContactAndPushesTheHeroBack() throws Exception {
        GameHarness.boot(0);
        only(901);
        Unit hero = GameCanvas.hero;
        Unit block = Unit.findById(901);
        hero.setPosition(block.bounds[2] + 40, 199);
        // The camera eases over to the hero; off screen the block is not updated.
        GameHarness.run(30);
        int heroHp = hp(hero);
        int x = hero.posX;
        for (int i = 0; i < 20 && hp(hero) == heroHp; i++) {
            x = hero.posX;
            GameHarness.run(1, 3);
        }
        // 125, scaled by levelSpeeds[1] = 150 / 256, rounds down to -74.
        assertEquals(heroHp - 74, hp(hero));
        // The 7 is the hero's half width, so its left edge is clear of the block.
        assertTrue("knocked back, away from the block", hero.posX > x && hero.posX - 7 > block.bounds[2]);
    }

    @Test
    public void potTakesTwoHitsThenPaysOutAndDropsABonus() throws Exception {
        GameHarness.boot(0);
        only(905);
        Unit pot = Unit.findById(905);
        assertEquals(500, hp(pot));
        pot.handleMessage(1002, 350, 0, 0, GameCanvas.hero);
        assertEquals(1, pot.actionState);
        // 500 - 350 = 150.
        assertEquals(150, hp(pot));
        // Cleared so that only the second hit can set it.
        GameCanvas.resultReady = false;
        int coins = GameCanvas.hero.stats[10];
        int energy = Unit.getEnergy();
        pot.handleMessage(1002, 350, 0, 0, GameCanvas.hero);
        assertTrue("broken", pot.actionState >= 2);
        assertTrue(GameCanvas.resultReady);
        assertTrue("coins or energy paid out", GameCanvas.hero.stats[10] > coins || Unit.getEnergy() >= energy);
        assertNotNull("a bonus drop", inList3(32));
    }

    @Test
    public void groundBossLosesFiftyAHitAndPaysOnDeath() throws Exception {
        GameHarness.boot(1);
        only(904);
        Unit boss = Unit.findById(904);
        Unit hero = GameCanvas.hero;
        hero.setPosition(300, 199);
        GameHarness.run(20);
        // mode 65536 marks the boss as woken.
        assertEquals("woken on screen", 65536, boss.mode);
        // Every hit costs 50, whatever its strength.
        boss.handleMessage(1002, 999, 0, 0, hero);
        // 250 after one 50-point hit means the boss started at 300.
        assertEquals(250, hp(boss));
        assertEquals(250, boss.stats[Unit.statSlot(71, 9)]);
        // Left with 50, so the next hit, even one of strength 1, is lethal.
        boss.stats[Unit.statSlot(71, 9)] = 50;
        int score = GameCanvas.score;
        int coins = hero.stats[10];
        boss.handleMessage(1002, 1, 0, 0, hero);
        // 114 is the dying state, which ends in removal within the loop below.
        assertEquals(114, boss.actionState);
        for (int i = 0; i < 100 && !boss.hasFlag(4096); i++) {
            GameHarness.run(1);
        }
        assertTrue("it died", boss.hasFlag(4096));
        assertEquals(score + 10, GameCanvas.score);
        assertTrue(hero.stats[10] >= coins + 10);
        assertNotNull("a bonus drop", inList3(32));
    }
}
