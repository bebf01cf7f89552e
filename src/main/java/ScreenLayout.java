/**
 * Screen dimensions, timing and layout constants.
 */
public interface ScreenLayout {
    int frameRate = computeFrameRate();
    /**
     * Milliseconds per frame, 1000 / 20 = 50; frameRate must stay nonzero because it divides here.
     */
    int frameDelay = 1000 / frameRate;
    int tickDelay = computeTickDelay();
    int screenWidth = computeScreenWidth();
    int screenHeight = computeScreenHeight();
    /**
     * Right shift halves the size, so 320 by 240 centres at 160, 120.
     */
    int centerX = screenWidth >> 1;
    int centerY = screenHeight >> 1;
    int statusBarY = computeStatusBarY();

    /** Consecutive x, y coordinate pairs. */
    int[] waypointCoords = {
        140, 130,
        140, 90,
        30, 90,
        30, 280,
        140, 280,
        140, 180
    };

    int textWidth = screenWidth - 20;
    /**
     * The text area is 20 pixels narrower than the screen, so the margin is (320 - 300) / 2 = 10
     * on each side.
     */
    int textMarginX = (screenWidth - textWidth) / 2;
    int canvasWidth = screenWidth;
    int canvasHeight = screenHeight;
    int innerWidth = canvasWidth;
    int innerHeight = canvasHeight;
    int innerCenterX = innerWidth >> 1;
    int innerCenterY = innerHeight >> 1;
    int menuItemWidth = PanelPositions.panelWidth;
    int menuItemHeight = PanelPositions.panelHeight;

    int[] glyphCodes = {21, 5, 37, 10, 15, 24, 8, 16, 42, 48,
            29, 13, 7, 12, 36, 25, 6, 69, 70, 28,
            23, 35, 53, 71, 72
    };

    int leftMargin = screenWidth - 5;
    int topMargin = screenHeight - 28;
    int rightBound = screenWidth;
    int bottomBound = PanelPositions.footerX;
    /**
     * Dividing and then multiplying rounds down to a multiple of 24: (240 - 60) / 24 = 7, times 24
     * gives 168.
     */
    int rowY = (screenHeight - 60) / 24 * 24;
    int itemSpacing = PanelPositions.leftPanelX;
    int itemSize = PanelPositions.bottomRowY;
    int footerY = screenHeight - 20;
    /**
     * The two buttons sit 20 pixels either side of the centre, at 140 and 180.
     */
    int leftButtonX = (screenWidth / 2) - 20;
    int rightButtonX = (screenWidth / 2) + 20;

    /**
     * Constants above are filled from these methods when the interface initialises, so changing a
     * return value shifts every value derived from it.
     */
    static int computeFrameRate() {
        return 20;
    }

    static int computeTickDelay() {
        return 50;
    }

    static int computeScreenWidth() {
        return 320;
    }

    static int computeScreenHeight() {
        return 240;
    }

    /**
     * Returns screenWidth - 12, giving 308 for a width of 320.
     */
    static int computeStatusBarY() {
        final int[] unusedRatio = {
            frameRate << 3,
            frameRate << 4,
            frameRate * 20
        };
        return screenWidth - 12;
    }
}
