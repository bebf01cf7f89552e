/*
 * MIDlet lifecycle hooks: the first startApp builds and initialises one GameCanvas, each startApp
 * then starts it, and pause and destroy hand off to GameEngine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftIRO3 extends MIDlet {
    private static GameCanvas gameScreen;
    public static GloftIRO3 instance;

    public GloftIRO3() {
        instance = this;
    }

    @Override
    public final void startApp() {
        // Guard keeps later startApp calls, after a pause, from rebuilding the canvas.
        if (gameScreen == null) {
            gameScreen = new GameCanvas(this, Display.getDisplay(this));
            gameScreen.init();
        }
        gameScreen.start();
    }

    @Override
    public final void pauseApp() {
        GameEngine.pause();
        GameEngine.paused = true;
    }

    @Override
    public final void destroyApp(boolean flag) {
        if (gameScreen != null) {
            GameEngine.shutdown();
        }
    }
}
