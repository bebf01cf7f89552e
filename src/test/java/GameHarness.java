/**
 * Starts the MIDlet GloftIRO3 in the emulator with no window, once per test run, then stops its
 * loop so that each test runs frames itself through GameCanvas.step().
 */
final class GameHarness {
    private static boolean started;

    static synchronized void boot(int level) throws Exception {
        if (!started) {
            started = true;
            new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--device", "d/device.xml", "GloftIRO3"})).start();
            // At most 30 s is waited for the first tick; stop() is called either way.
            long until = System.currentTimeMillis() + 30000;
            // The loop has run once the tick moves; only then can stop() end it.
            while (GameCanvas.tick == 0 && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
            GameCanvas.stop();
            // Lets a frame already running on the loop thread finish before tests step frames
            // themselves.
            Thread.sleep(300);
        }
        // Keys left down by an earlier test would otherwise carry into the new level.
        GameEngine.resetInput();
        GameCanvas.loadLevel(level, false);
        // The level start asks for an input reset, which the first frame carries out.
        run(1);
    }

    /** Runs n frames with the given key indexes held down. */
    static void run(int n, int... keys) {
        // Keys go down before the first frame and up after the last, so only the first frame sees
        // a press edge.
        for (int k : keys) {
            GameEngine.keyEvent(k, true);
        }
        for (int i = 0; i < n; i++) {
            GameCanvas.step();
        }
        for (int k : keys) {
            GameEngine.keyEvent(k, false);
        }
    }
}
