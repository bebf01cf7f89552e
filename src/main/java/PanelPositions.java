/**
 * Six rows of three values, plus offsets taken from the ScreenLayout width and
 * GameEngine.getCanvasSize; with width 320, edgeOffsetX is 305 and leftPanelX is 215.
 */
interface PanelPositions {
    int[][] spriteTable = {
        {70, 28, 12},
        {60, 80, 14},
        {60, 132, 16},
        {70, 184, 18},
        {235, 190, 20},
        {160, 222, 20}
    };

    int edgeOffsetX = ScreenLayout.screenWidth - 15;
    int leftPanelX = ScreenLayout.screenWidth - 105;
    int hudX = ScreenLayout.screenWidth - 20;
    int panelWidth = (GameEngine.getCanvasSize() << 1) / 4;
    int panelHeight = (GameEngine.getCanvasSize() << 1) / 4;
    int titleY = GameEngine.getCanvasSize() - 110;
    int bottomRowY = ScreenLayout.screenWidth - 3;
    int footerX = ScreenLayout.screenWidth - 10;
}
