import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Pickups, coins, energy, bonus drops, score and the scorecard messages. */
public class PickupsTest {
    /** Calls a Unit method by name and argument count; target null for a static one. */
    static Object call(Unit target, String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count, so two overloads with
        // the same count would make the pick depend on reflection order.
        for (Method m : Unit.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // Arguments are boxed, so int parameters take Integer values; the result comes
                // back boxed, which is why the asserts compare it with 100, true or false.
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static String notice() throws Exception {
        // notice is static, so the field is read with a null target.
        return (String) get(GameCanvas.class, null, "notice");
    }

    /** The type-32 drops alive in their pool. */
    static int liveDrops() {
        int n = 0;
        Unit[] pool = Unit.byLayer[0];
        // A null pool counts as no drops.
        for (int i = 0; pool != null && i < pool.length; i++) {
            if (pool[i] != null && pool[i].type == 32 && !pool[i].hasFlag(4096)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void walkingIntoPickupsTakesThemForACoinAndEnergyWithTheirScorecards() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        // Starting energy at 50 lets the orb's 30 show as 80, with no clamp at 100 getting in the
        // way.
        hero.stats[43] = 50;
        int score = GameCanvas.score;
        // The scorecard timer is not reset by a level load: let one left by a former test run out.
        GameHarness.run(5);
        Unit first = Unit.findById(30);
        Unit coin = Unit.findById(1000);
        Unit orb = Unit.findById(1001);
        // Up to 40 single frames holding input 4 (RIGHT), stopping as soon as the first coin is
        // taken.
        for (int i = 0; i < 40 && !first.hasFlag(4096); i++) {
            GameHarness.run(1, 4);
        }
        assertTrue("the coin at x 200 was taken", first.hasFlag(4096));
        // stats[10] counts coins.
        assertEquals(1, hero.stats[10]);
        for (int i = 0; i < 12 && !coin.hasFlag(4096); i++) {
            // Up to 12 steps of 5 frames, each holding RIGHT.
            GameHarness.run(5, 4);
        }
        assertTrue("the coin pickup was taken", coin.hasFlag(4096));
        assertEquals(2, hero.stats[10]);
        // A coin leaves energy untouched.
        assertEquals(50, hero.stats[43]);
        assertFalse(orb.hasFlag(4096));
        assertTrue("a bonus drop flies off", liveDrops() > 0);
        GameHarness.run(6);
        // Message 21 is the coin's scorecard; message 22, below, is the energy one.
        assertEquals(GameCanvas.getText(21), notice());
        for (int i = 0; i < 12 && !orb.hasFlag(4096); i++) {
            GameHarness.run(5, 4);
        }
        assertTrue("the energy pickup was taken", orb.hasFlag(4096));
        // 50 + 30 = 80.
        assertEquals(80, hero.stats[43]);
        assertEquals(2, hero.stats[10]);
        GameHarness.run(6);
        assertEquals(GameCanvas.getText(22), notice());
        assertEquals("pickups give no points", score, GameCanvas.score);
    }

    @Test
    public void energyIsClampedToZeroAndItsMaximum() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        // Example: 90 + 30 clamps to 100; then -130 clamps to 0.
        hero.stats[43] = 90;
        call(null, "addEnergy", 30);
        assertEquals(100, hero.stats[43]);
        assertEquals(100, call(null, "getEnergy"));
        call(null, "addEnergy", -130);
        assertEquals(0, hero.stats[43]);
        // stats[44] is the energy maximum, so 0 + 75 stops at 60.
        hero.stats[44] = 60;
        call(null, "addEnergy", 75);
        assertEquals(60, hero.stats[43]);
    }

    @Test
    public void spendEnergyHealsFromEnergyAndRefusesWhenEmptyOrHealthy() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        // Group 9 holds hit points, with the maximum in the next slot.
        int hp = Unit.statSlot(0, 9);
        int max = hero.stats[hp + 1];
        // Half health leaves room to heal.
        hero.stats[hp] = max / 2;
        hero.stats[43] = 0;
        assertEquals(false, call(null, "spendEnergy"));
        assertEquals(max / 2, hero.stats[hp]);
        // Up to 10 energy a call, each point worth 1/200 of the maximum (globalCounter is set).
        hero.stats[43] = 25;
        assertEquals(true, call(null, "spendEnergy"));
        assertEquals(15, hero.stats[43]);
        // Java evaluates 10 * max / 200 left to right, so with max 150 this is 75 + 1500 / 200 =
        // 75 + 7 = 82.
        assertEquals(max / 2 + 10 * max / 200, hero.stats[hp]);
        // With less than 10 left, the rest is moved, and health stops at its maximum.
        hero.stats[43] = 4;
        // One point short of the maximum, so the 4 points would overshoot and are clamped.
        hero.stats[hp] = max - 1;
        assertEquals(true, call(null, "spendEnergy"));
        assertEquals(0, hero.stats[43]);
        assertEquals(max, hero.stats[hp]);
        // At full health the call refuses and keeps the energy.
        hero.stats[43] = 40;
        assertEquals(false, call(null, "spendEnergy"));
        assertEquals(40, hero.stats[43]);
    }

    @Test
    public void spawnBonusRollsDropsAndTheScorecardNamesTheRepeat() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        Unit chest = Unit.findById(1002);
        int total = GameCanvas.bonusTotal;
        GameHarness.run(5);
        // Zero rolls give no bonus; a type other than 70 counts in bonusTotal and drops particles.
        call(chest, "spawnBonus", 0);
        assertEquals(total + 1, GameCanvas.bonusTotal);
        assertEquals(0, get(Unit.class, null, "bonus"));
        assertEquals(false, get(Unit.class, null, "goldDrop"));
        Unit drop = null;
        for (Unit u : Unit.byLayer[0]) {
            if (u != null && u.type == 32 && !u.hasFlag(4096)) {
                drop = u;
            }
        }
        // The drop appears at the centre of the chest's bounds, e.g. x from 100 to 140 gives 120.
        assertEquals((chest.bounds[0] + chest.bounds[2]) >> 1, drop.posX);
        assertEquals((chest.bounds[1] + chest.bounds[3]) >> 1, drop.posY);
        // A pickup (type 70) always gives one, outside bonusTotal, as a gold drop; animation 8
        // pays it in coins.
        Unit coin = Unit.findById(1000);
        // 40 rolls still give a bonus of exactly 1.
        call(coin, "spawnBonus", 40);
        assertEquals(total + 1, GameCanvas.bonusTotal);
        assertEquals(1, get(Unit.class, null, "bonus"));
        assertEquals(true, get(Unit.class, null, "goldDrop"));
        assertEquals(1, hero.stats[10]);
        // Two drops within 200 ms show the repeat message, whatever the animations.
        GameHarness.run(5);
        assertEquals(GameCanvas.getText(23), notice());
        // A drop from animation 9 pays 30 energy; alone it shows message 22.
        hero.stats[43] = 10;
        call(Unit.findById(1001), "spawnBonus", 1);
        assertEquals(40, hero.stats[43]);
        // Four frames on, the earlier repeat message is still up; one more frame and message 22
        // replaces it.
        GameHarness.run(4);
        assertEquals(GameCanvas.getText(23), notice());
        GameHarness.run(1);
        assertEquals(GameCanvas.getText(22), notice());
    }

    @Test
    public void anOpenedChestPaysCoinsOrEnergyAndADrop() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        Unit chest = Unit.findById(1002);
        hero.stats[43] = 50;
        int total = GameCanvas.bonusTotal;
        // The first message opens the chest (actionState 1) and pays nothing; only the second
        // pays.
        chest.handleMessage(1002, 300, 0, 0, hero);
        assertEquals(1, chest.actionState);
        assertEquals(0, hero.stats[10]);
        chest.handleMessage(1002, 300, 0, 0, hero);
        assertEquals(total + 1, GameCanvas.bonusTotal);
        // choice 2 pays 25 energy (50 to 75); any other choice pays (choice + 1) * 5 coins, e.g.
        // choice 1 gives 10.
        int choice = (Integer) get(Unit.class, chest, "choice");
        if (choice == 2) {
            assertEquals(75, hero.stats[43]);
            assertEquals(0, hero.stats[10]);
        } else {
            assertEquals(50, hero.stats[43]);
            assertEquals((choice + 1) * 5, hero.stats[10]);
        }
        assertTrue(liveDrops() > 0);
        assertFalse("an opened chest stays", chest.hasFlag(4096));
        // It shows frame 2 of sheet 10, which has no parts: point bounds, which no hit overlaps,
        // so the hero's attacks beside it pay nothing more.
        assertEquals(chest.bounds[0], chest.bounds[2]);
        // Removes the enemy, the pot and both pickups, so only the chest could pay during the loop
        // below.
        for (int id : new int[] {20, 905, 1000, 1001}) {
            Unit.findById(id).remove();
        }
        hero.setPosition(370, 199);
        int coins = hero.stats[10];
        int energy = hero.stats[43];
        for (int i = 0; i < 60; i++) {
            // Input 5 on one frame in six and none between: 60 frames give ten presses.
            GameHarness.run(1, i % 6 == 0 ? 5 : 0);
        }
        assertEquals(coins, hero.stats[10]);
        assertEquals(energy, hero.stats[43]);
    }

    @Test
    public void processActionRemovesAndScoresByType() throws Exception {
        GameHarness.boot(0);
        Unit hero = GameCanvas.hero;
        int score = GameCanvas.score;
        Unit enemy = Unit.findById(20);
        // Despawning type 11 gives 10 points.
        call(enemy, "despawn");
        assertTrue(enemy.hasFlag(4096));
        assertEquals(score + 10, GameCanvas.score);
        // Types 29 and 59 go without points; 54 only goes with attrs[3] 1.
        Unit a = Unit.spawnSimple(29, new int[] {1090, 100, 199, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Unit b = Unit.spawnSimple(54, new int[] {1091, 120, 199, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Unit c = Unit.spawnSimple(54, new int[] {1092, 140, 199, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        call(a, "despawn");
        call(b, "despawn");
        call(c, "despawn");
        assertTrue(a.hasFlag(4096));
        assertTrue(c.hasFlag(4096));
        // Type 54 with attrs[3] 0 stays listed.
        assertNotNull(Unit.findById(1091));
        assertEquals(score + 10, GameCanvas.score);
        // Type 71 stays, gives 10 coins and 10 points and rolls a drop of up to 45.
        Unit boss = Unit.spawnSimple(71, new int[] {1093, 160, 199, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0});
        int total = GameCanvas.bonusTotal;
        call(boss, "despawn");
        assertEquals(10, hero.stats[10]);
        assertEquals(score + 20, GameCanvas.score);
        assertEquals(total + 1, GameCanvas.bonusTotal);
        int bonus = (Integer) get(Unit.class, null, "bonus");
        // The roll runs from 0 to 45 inclusive.
        assertTrue(bonus >= 0 && bonus <= 45);
        assertNotNull(Unit.findById(1093));
    }
}
