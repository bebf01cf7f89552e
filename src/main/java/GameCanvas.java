import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen: loads the data, runs the frame loop and draws into a 320x240 offscreen image.
 * Almost everything is static because the Unit code reaches it as GameCanvas.member.
 */
final class GameCanvas extends Canvas implements Runnable {
    /** Tile size in pixels; tile maps are addressed as (x / TILE, y / TILE). */
    static final int TILE = 20;
    /** Returned by tileAt for cells left, right of or below the map. */
    static final int WALL_TILE = 20;
    /**
     * Sizes both musicStreams and trackTypes.
     */
    static final int TRACK_COUNT = 33;
    /**
     * Sheets are loaded from /sprites/0.txt to /sprites/75.txt.
     */
    static final int SHEET_COUNT = 76;

    private static MIDlet midlet;
    private static Display display;
    private static Thread loopThread;
    /**
     * Written by stop() on the MIDlet's thread and read by the loop thread.
     */
    private static volatile boolean running = false;
    private static Image offscreen;
    private static Graphics offscreenGraphics;

    // ---- sound (MusicPlayerThread) ----
    static Player player;
    static InputStream[] musicStreams;
    static int[] trackTypes;

    // ---- clock and state ----
    static int tick;
    static long playTime;
    static long lastEventTime;
    private static long clock;
    static int gameState;
    static int nextState = -1;
    static int stageIndex;
    static int[] stageResults = new int[2];
    static int resultCode = -1;
    static boolean resultReady;
    static boolean skipIntro;
    static boolean invulnerable;
    static int bonusTotal;
    static int score;

    // ---- level and map ----
    static int[] levelModes = {0, 2};
    static int currentLevel;
    static int gameMode;
    private static byte[] tiles = new byte[0];
    private static int mapCols;
    private static int mapRows;
    static int pixelHeight;
    static int[] levelBounds = new int[4];
    /** Trigger kind 5 fires on overlap with this rect; it is kept equal to the visible view. */
    static int[] goalArea = new int[4];
    static Image background;
    static byte[] currentScript;
    static int eventStep;
    /**
     * clearEvents restores this same value.
     */
    static int eventTarget = -86065491;
    static int scrollX;
    static int scrollY;
    static boolean scrolling;
    static int scrollStep;
    static boolean warpPending;
    static int warpTarget;
    private static int warpLevel = -1;
    private static int warpX;
    private static int warpY;
    static boolean interactionPending;
    /** World objects of the level (createTyped), and whether each one is triggered. */
    private static Unit[] objects = new Unit[0];
    private static boolean[] objectOn = new boolean[0];
    /** First type-500 unit of the level; its attrs[6..9] hold the goal rect. */
    private static Unit stageEnd;
    private static int pendingLevel = -1;
    private static int pendingCount;
    private static boolean pendingRestart;
    private static boolean pendingNewGame;

    // ---- units held by the canvas ----
    static Unit hero;
    static Unit focusUnit;
    static Unit cameraZone;
    static boolean cameraLocked;
    static int selectionState;
    static final StatusPanel statusPanel = new StatusPanel();
    private static Unit room;

    // ---- camera ----
    static int cameraX;
    static int cameraY;
    static int[] viewBounds = new int[4];
    static Unit camera;
    /** Camera request: [0] x, [yIndex] y, [lockIndex] lock mode, [extraIndex] steps. */
    static int[] bounds = new int[4];
    /**
     * The fixed positions inside bounds used by setCamera and updateCamera.
     */
    static final int yIndex = 1;
    static final int lockIndex = 2;
    static final int extraIndex = 3;
    static int targetX;
    static int targetY;
    static int stepCount;
    static int lastFocusX;
    private static boolean altCamera;
    private static boolean viewFlipped;

    // ---- sprites, text, HUD ----
    static Animation[] spriteSets;
    private static String[] texts = new String[0];
    static boolean hudDirty;
    static boolean coinsChanged;
    static boolean itemChanged;
    static boolean specialTriggered;
    static boolean specialDrawn;
    private static final Vector textQueue = new Vector();
    private static boolean textTop;
    private static boolean textModal;
    private static boolean textDismiss;
    private static int textTimer;
    private static String notice;
    private static int noticeTimer;
    private static int savedIconTimer;

    // ---- save (kept in memory until a restart) ----
    static byte[] saveBuffer = new byte[256];
    static int checkpointId;
    private static boolean saveValid;
    private static int savedLevel = -1;
    private static byte[] savedBuffer = new byte[256];
    private static byte[] savedRecord = new byte[64];
    private static int[][] unitRecords = new int[0][];
    private static int[][] objectRecords = new int[0][];
    private static final Vector recordScratch = new Vector();
    private static final Vector objectScratch = new Vector();

    GameCanvas(MIDlet owner, Display screen) {
        setFullScreenMode(true);
        midlet = owner;
        display = screen;
    }

    /** Loads sheets, texts and sounds, builds Unit's tables, starts the music thread and level 0. */
    final void init() {
        // Every slot gets an Animation even when its file is missing, so spriteSets[i] is never
        // null; a missing sheet draws grey default boxes.
        spriteSets = new Animation[SHEET_COUNT];
        for (int i = 0; i < SHEET_COUNT; i++) {
            spriteSets[i] = new Animation();
            spriteSets[i].load("/sprites/" + i + ".txt");
        }
        loadTexts();
        loadSounds();
        // Unit's tables must exist before loadLevel spawns any unit.
        Unit.buildTypeGroups();
        Unit.buildSlotTables();
        new Thread(new MusicPlayerThread()).start();
        Unit.globalCounter = 1;
        loadLevel(0, false);
    }

    /** Called on every startApp; a resumed MIDlet reuses the canvas and its loop. */
    final void start() {
        display.setCurrent(this);
        GameEngine.paused = false;
        Unit.requestReset();
        // Calling start() again while the loop is alive does not start a second loop.
        if (loopThread == null || !loopThread.isAlive()) {
            running = true;
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    static void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            if (!GameEngine.paused) {
                step();
                // serviceRepaints waits for paint, so the next step never redraws the offscreen
                // image while it is being shown.
                repaint();
                serviceRepaints();
            }
            long spent = System.currentTimeMillis() - begin;
            try {
                // Sleeps for the rest of the frame, at least 1 ms. For example, frameDelay 50 and
                // 30 ms spent sleeps 20 ms; 60 ms spent sleeps 1 ms.
                Thread.sleep(Math.max(1L, ScreenLayout.frameDelay - spent));
            } catch (InterruptedException e) {
                // The loop only ends through stop().
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        // The offscreen image is centred and can be smaller than the canvas, so the border is
        // cleared to black first.
        g.fillRect(0, 0, getWidth(), getHeight());
        if (offscreen == null) {
            return;
        }
        int x = (getWidth() - ScreenLayout.screenWidth) / 2;
        int y = (getHeight() - ScreenLayout.screenHeight) / 2;
        if (viewFlipped) {
            // Negative gravity shows the world upside down, so the hero stands upright.
            g.drawRegion(offscreen, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight,
                    Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(offscreen, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode) {
        int k = keyIndex(keyCode);
        if (k > 0) {
            GameEngine.keyEvent(k, true);
        }
    }

    protected final void keyReleased(int keyCode) {
        int k = keyIndex(keyCode);
        if (k > 0) {
            GameEngine.keyEvent(k, false);
        }
    }

    /** Digits are checked first, since some phones also give them game actions. */
    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits map to 6..15, star and pound to 16, and the game actions to 1..5. Anything
            // else gives -1 and is dropped.
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return 16;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return -1;
        }
    }

    // ------------------------------------------------------------------ frame

    /** One frame: logic, camera, animators, then drawing into the offscreen image. */
    static void step() {
        // Time advances by a fixed step, not by measured time, so a slow device plays slower
        // rather than skipping.
        int dt = ScreenLayout.frameDelay;
        GameEngine.frameDelta = dt;
        tick++;
        playTime += dt;
        clock += dt;
        // FIRE is sampled before latchInput runs, and the text box uses this value.
        boolean fire = GameEngine.isPressed(5);
        // Screen 27 (the hero died) holds the world still until the restart.
        boolean frozen = hero == null || textModal && !textQueue.isEmpty() || gameState == 27;
        // While frozen, neither units nor animators advance, but the camera, text and drawing
        // still run.
        if (!frozen) {
            Unit.updateUnits();
            if (hero.actionState == 701 && hero.hasFlag(4096)) {
                // State 701 unlinks the dying hero, so no list runs it; its pose 3 must still
                // run out into state 702, which calls setScreen(27).
                hero.animator.update(dt);
                hero.handleEvent(0, -1, -1);
            }
        }
        GameEngine.latchInput();
        if (!frozen) {
            Unit.updateBonusMessage();
        }
        updateText(fire, dt);
        if (hero != null) {
            updateCamera();
        }
        // Set after the camera moves, so this frame's drawing uses this frame's camera.
        Animator.setView(0, cameraX, cameraY);
        if (!frozen) {
            for (int l = 0; l < 4; l++) {
                for (Unit u = Unit.listHeads[l]; u != null; u = u.nextInList) {
                    if (u.animator != null) {
                        u.animator.update(dt);
                    }
                }
            }
        }
        if (hero != null) {
            Unit.markHidden(0);
        }
        // Created on the first frame, at the fixed screen size.
        if (offscreen == null) {
            offscreen = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            offscreenGraphics = offscreen.getGraphics();
        }
        Graphics g = offscreenGraphics;
        GameEngine.graphics = g;
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        drawMap(g);
        if (hero != null) {
            Unit.drawAll();
        }
        // The clip is reset because unit drawing may have narrowed it.
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        drawHud(g);
        drawTextBox(g);
        afterFrame();
    }

    /** Save, warps, stage end and restarts run here, once every unit is done with the frame. */
    private static void afterFrame() {
        if (Unit.saveRequested) {
            Unit.saveRequested = false;
            // The snapshot is copied, so later changes to saveBuffer do not alter the save.
            System.arraycopy(saveBuffer, 0, savedBuffer, 0, saveBuffer.length);
            System.arraycopy(Unit.saveRecord, 0, savedRecord, 0, savedRecord.length);
            unitRecords = new int[recordScratch.size()][];
            recordScratch.copyInto(unitRecords);
            objectRecords = new int[objectScratch.size()][];
            objectScratch.copyInto(objectRecords);
            saveValid = true;
            savedLevel = currentLevel;
            // Milliseconds, counted down by frameDelta in the block below.
            savedIconTimer = 2000;
        }
        if (savedIconTimer > 0 && (savedIconTimer -= GameEngine.frameDelta) <= 0) {
            Unit.savedIconShown = false;
        }
        if (warpPending) {
            warpPending = false;
            doWarp();
        }
        if (hero != null && room != null && !pointIn(hero.posX, hero.posY, room.bounds)) {
            // The hero left its room: pick the room that holds it now and its units.
            refreshRoom();
        }
        // pendingCount counts frames. For example, 40 frames at 50 ms each is 2 s. Only one of the
        // three actions runs, in the order shown.
        if (pendingCount > 0 && --pendingCount == 0) {
            if (pendingNewGame) {
                pendingNewGame = false;
                saveValid = false;
                score = 0;
                loadLevel(0, false);
            } else if (pendingLevel >= 0) {
                int next = pendingLevel;
                pendingLevel = -1;
                loadLevel(next, false);
            } else if (pendingRestart) {
                pendingRestart = false;
                // The save is used only if it was taken on this same level; otherwise the level
                // starts fresh.
                loadLevel(currentLevel, saveValid && savedLevel == currentLevel);
            }
        }
    }

    // ------------------------------------------------------------------ level

    /**
     * Level start. With fromSave the hero, the saved units
     * and objects, Unit.saveRecord and the stats come back from the last save of this level.
     */
    static void loadLevel(int level, boolean fromSave) {
        Unit.clearLists();
        Unit.resetAll();
        // The off-screen indicator lock holds the id of the last level's unit; a new level frees it.
        Unit.indicatorOwnerId = 0;
        // A fresh load drops the save, so a later restart begins at the level start.
        if (!fromSave) {
            saveValid = false;
        }
        currentLevel = level;
        stageIndex = level;
        if (stageResults.length < levelModes.length) {
            stageResults = new int[levelModes.length];
        }
        // Requires 0 <= level < levelModes.length; otherwise this line or levelModes[level]
        // throws.
        stageResults[stageIndex] = 0;
        // A missing file gives null text: a 0x0 map and no units.
        String text = readText("/levels/" + level + ".txt");
        Vector unitLines = new Vector();
        Vector objectLines = new Vector();
        parseLevel(level, text, unitLines, objectLines);
        gameMode = levelModes[level];
        pixelHeight = mapRows * TILE;
        levelBounds[0] = 0;
        levelBounds[1] = 0;
        levelBounds[2] = mapCols * TILE;
        levelBounds[3] = pixelHeight;
        camera = new Unit();
        hero = null;
        focusUnit = null;
        stageEnd = null;
        int roomCount = 0;
        // -1 ends the room list; roomOf and findTarget stop at the first -1.
        for (int i = 0; i < Unit.roomIds.length; i++) {
            Unit.roomIds[i] = -1;
        }
        for (int i = 0; i < unitLines.size(); i++) {
            int[] line = (int[]) unitLines.elementAt(i);
            // At least 14 attrs; type 63 reads up to attrs[21].
            int[] attrs = new int[Math.max(14, line.length - 1)];
            // Attrs the line does not give stay 0.
            System.arraycopy(line, 1, attrs, 0, line.length - 1);
            Unit u = Unit.spawnSimple(line[0], attrs);
            // Rooms are the zones that take the camera (flag 1); a zone without it only clamps.
            if (line[0] == 17 && (attrs[4] & 1) != 0 && roomCount < Unit.roomIds.length - 1) {
                // The last slot is never filled, so the list always keeps a -1 terminator.
                Unit.roomIds[roomCount++] = attrs[0];
            } else if (line[0] == 500 && stageEnd == null) {
                stageEnd = u;
            }
        }
        objects = new Unit[objectLines.size()];
        objectOn = new boolean[objects.length];
        for (int i = 0; i < objects.length; i++) {
            int[] line = (int[]) objectLines.elementAt(i);
            int[] props = new int[Math.max(8, line.length - 1)];
            System.arraycopy(line, 1, props, 0, line.length - 1);
            objects[i] = Unit.createTyped(line[0], props);
            // Every object starts released and writes its released tile code into the map.
            setObjectTiles(i, false);
        }
        hero = Unit.player;
        focusUnit = hero;
        // Runs before restoreSave, which expects the units to have ticked once.
        Unit.tickAll(0);
        if (fromSave && hero != null) {
            restoreSave();
        }
        // Comes after the save is restored, so the camera starts on the restored hero position.
        resetCamera();
        if (hero != null) {
            // findTarget and collectVisible need a type-17 room that holds the hero.
            refreshRoom();
        }
        Unit.requestReset();
        tick = 0;
    }

    /**
     * Level text: `mode m`, `size cols rows`, one `row` line of tile codes per map row (top row
     * first), `unit type attrs...` (attrs as spawnSimple reads them, padded to 14 with 0) and
     * `object type props...` (createTyped). `#` starts a comment line.
     */
    private static void parseLevel(int level, String text, Vector unitLines, Vector objectLines) {
        mapCols = 0;
        mapRows = 0;
        int row = 0;
        int start = 0;
        while (text != null && start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            // Only a '#' at the start of a line marks a comment; unlike sheet files, a '#' after
            // text is not cut off.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            // A word that is not a number throws NumberFormatException out of loadLevel.
            int[] nums = parseInts(space < 0 ? "" : line.substring(space + 1));
            // A mode line for a level beyond levelModes is ignored.
            if (key.equals("mode") && nums.length > 0 && level < levelModes.length) {
                levelModes[level] = nums[0];
            } else if (key.equals("size") && nums.length > 1) {
                mapCols = nums[0];
                mapRows = nums[1];
                // A size line must come before the row lines. Tile codes are stored as bytes, and
                // cells a row does not give stay 0.
                tiles = new byte[mapCols * mapRows];
            } else if (key.equals("row") && row < mapRows) {
                for (int c = 0; c < mapCols && c < nums.length; c++) {
                    tiles[row * mapCols + c] = (byte) nums[c];
                }
                row++;
            } else if (key.equals("unit") && nums.length > 0) {
                unitLines.addElement(nums);
            } else if (key.equals("object") && nums.length > 0) {
                objectLines.addElement(nums);
            }
        }
    }

    private static int[] parseInts(String s) {
        String[] tok = Animation.tokens(s);
        int[] out = new int[tok.length];
        for (int k = 0; k < out.length; k++) {
            out[k] = Integer.parseInt(tok[k]);
        }
        return out;
    }

    /**
     * Tile code of cell (col,row). Outside the map: rows above the top are open (0), so jumps are
     * not capped by the map edge; cells left, right and below are wall (20), so nothing walks or
     * falls out of the level.
     */
    static int tileAt(int col, int row) {
        if (row < 0) {
            return col < 0 || col >= mapCols ? WALL_TILE : 0;
        }
        if (col < 0 || col >= mapCols || row >= mapRows) {
            return WALL_TILE;
        }
        // Codes above 127 come back negative because tiles are bytes.
        return tiles[row * mapCols + col];
    }

    /** Called from Unit.resetPools; clears the canvas's per-level state. */
    static void resetLevel() {
        textQueue.removeAllElements();
        notice = null;
        cameraZone = null;
        room = null;
        cameraLocked = false;
        altCamera = false;
        viewFlipped = false;
        warpPending = false;
        warpTarget = 0;
        interactionPending = false;
        stepCount = 0;
        lastFocusX = 0;
        bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
        resultCode = -1;
        resultReady = false;
        nextState = -1;
        gameState = 0;
    }

    /** Called from Unit.clearPools. */
    static void releaseResources() {
        objects = new Unit[0];
        objectOn = new boolean[0];
        stageEnd = null;
    }

    static void clearEvents() {
        eventStep = 0;
        eventTarget = -86065491;
        pendingCount = 0;
        pendingLevel = -1;
        pendingRestart = false;
        pendingNewGame = false;
    }

    /** The type-500 unit calls this every frame; it only schedules, so repeated calls are safe. */
    static void endStage() {
        // Once a change is scheduled, further calls do nothing until it runs.
        if (pendingCount > 0 || hero == null) {
            return;
        }
        int result = stageResults[stageIndex];
        if (result == 0 && stageEnd != null && stageEnd.attrs != null) {
            int[] a = stageEnd.attrs;
            // attrs[6..9] are left, top, right and bottom offsets from the unit's position.
            // pointIn includes the edges.
            int[] goal = {stageEnd.posX + a[6], stageEnd.posY + a[7], stageEnd.posX + a[8], stageEnd.posY + a[9]};
            if (pointIn(hero.posX, hero.posY, goal)) {
                result = 5;
            }
        }
        // The result is used once; a result set elsewhere is cleared here too.
        stageResults[stageIndex] = 0;
        if (result == 5) {
            if (currentLevel + 1 < levelModes.length) {
                pendingLevel = currentLevel + 1;
                showNotice(getText(5));
            } else {
                pendingNewGame = true;
                showNotice(getText(6));
            }
            pendingCount = 40;
        } else if (result == 6) {
            pendingRestart = true;
            pendingCount = 40;
        }
    }

    /** 27 is sent after the player dies: back to the last save of the level after 2 s. */
    static void setScreen(int screen) {
        gameState = screen;
        // A death while a level change or restart is already scheduled does not replace it.
        if (screen == 27 && pendingCount == 0) {
            pendingRestart = true;
            pendingCount = 40;
            showNotice(getText(4));
        }
    }

    /** kind 0; level is 1-based; x, y place the hero when warpTarget names no unit. */
    static void startWarp(int kind, int level, int x, int y) {
        // Level 0 gives -1, which means stay on the current level. Only the destination is stored
        // here; doWarp runs from afterFrame once warpPending is set.
        warpLevel = level - 1;
        warpX = x;
        warpY = y;
    }

    private static void doWarp() {
        // A level load clears the warp fields, so they are read first.
        int id = warpTarget;
        int x = warpX;
        int y = warpY;
        // Moving to the current level does not reload it; only the hero moves.
        if (warpLevel >= 0 && warpLevel < levelModes.length && warpLevel != currentLevel) {
            loadLevel(warpLevel, false);
        }
        warpLevel = -1;
        if (hero == null) {
            return;
        }
        Unit target = id > 0 ? Unit.findById(id) : null;
        if (target != null) {
            hero.setPosition(target.posX, target.posY);
        } else if (x != 0 || y != 0) {
            hero.setPosition(x, y);
        }
        refreshRoom();
        resetCamera();
        Unit.requestReset();
    }

    private static void refreshRoom() {
        Unit next = roomOf(hero.posX, hero.posY);
        if (next != null) {
            room = next;
            Unit.findTarget();
            Unit.collectVisible();
        }
    }

    /** Same search as Unit.findTarget: the first room id whose unit holds the point. */
    private static Unit roomOf(int x, int y) {
        // The first match wins where rooms overlap.
        for (int i = 0; i < Unit.roomIds.length && Unit.roomIds[i] != -1; i++) {
            Unit t = Unit.findById(Unit.roomIds[i]);
            if (t != null && pointIn(x, y, t.bounds)) {
                return t;
            }
        }
        return null;
    }

    private static boolean pointIn(int x, int y, int[] r) {
        // r is {left, top, right, bottom}, and all four edges count as inside.
        return r != null && x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    // ------------------------------------------------------------------ world objects

    /**
     * Object props: [0] id, [1] col, [2] row, [3] width, [4] height in tiles, [5] tile code while
     * released, [6] tile code while triggered (a gate or a bridge).
     */
    static int findObjectIndex(int id) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && objects[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    static void triggerObject(int index) {
        // index must come from findObjectIndex and be 0 or more.
        objectOn[index] = true;
        interactionPending = true;
        setObjectTiles(index, true);
    }

    static void releaseObject(int index, boolean silent, boolean keep, boolean redraw) {
        objectOn[index] = false;
        setObjectTiles(index, false);
    }

    private static void setObjectTiles(int index, boolean on) {
        int[] p = objects[index].attrs;
        if (p == null || p.length < 7 || p[3] <= 0 || p[4] <= 0) {
            return;
        }
        for (int r = p[2]; r < p[2] + p[4]; r++) {
            for (int c = p[1]; c < p[1] + p[3]; c++) {
                // Cells outside the map are skipped, so an object may hang over the map edge.
                if (c >= 0 && c < mapCols && r >= 0 && r < mapRows) {
                    tiles[r * mapCols + c] = (byte) (on ? p[6] : p[5]);
                }
            }
        }
    }

    // ------------------------------------------------------------------ camera

    /**
     * Stores a camera request. steps is the most the camera moves per frame on each axis; below 0
     * it jumps. src 0 is the focus, 1 a zone clamp, 2 a script. The lock mode is kept in bounds
     * only: zone clamping is applied again in updateCamera.
     */
    static void setCamera(int x, int y, int steps, int lock, int src) {
        bounds[0] = x;
        bounds[yIndex] = y;
        bounds[lockIndex] = lock;
        bounds[extraIndex] = steps;
        if (src == 0) {
            targetX = x;
            targetY = y;
        }
    }

    static void useAltCamera() {
        altCamera = true;
    }

    static void useDefaultCamera() {
        altCamera = false;
    }

    static void flipView() {
        viewFlipped = true;
    }

    static void resetView() {
        viewFlipped = false;
    }

    private static void updateCamera() {
        // A scroll step moves only x and overrides any camera request.
        if (scrollStep != 0) {
            cameraX += scrollStep;
        } else {
            int steps = bounds[extraIndex];
            if (altCamera || steps < 0) {
                cameraX = bounds[0];
                cameraY = bounds[yIndex];
            } else {
                // Eases toward the request by at most steps on each axis. For example, 100 px away
                // with steps 12 moves 12 px this frame.
                cameraX += clampStep(bounds[0] - cameraX, steps);
                cameraY += clampStep(bounds[yIndex] - cameraY, steps);
            }
        }
        clampCamera();
        // A jump request is used once; later frames ease again.
        if (bounds[extraIndex] < 0) {
            bounds[extraIndex] = 12;
        }
    }

    private static int clampStep(int d, int steps) {
        if (d > steps) {
            return steps;
        }
        return d < -steps ? -steps : d;
    }

    /** Zone edges (attrs[11]: 1 left, 2 top, 4 right, 8 bottom), then the map. */
    private static void clampCamera() {
        int w = ScreenLayout.screenWidth;
        int h = ScreenLayout.screenHeight;
        Unit z = cameraZone;
        if (z != null && z.bounds != null && z.attrs != null && z.attrs.length > 11) {
            int mask = z.attrs[11];
            // Right and bottom edges are applied before left and top, so a zone narrower than the
            // screen pins to its left or top edge.
            if ((mask & 4) != 0 && cameraX > z.bounds[2] - w) {
                cameraX = z.bounds[2] - w;
            }
            if ((mask & 1) != 0 && cameraX < z.bounds[0]) {
                cameraX = z.bounds[0];
            }
            if ((mask & 8) != 0 && cameraY > z.bounds[3] - h) {
                cameraY = z.bounds[3] - h;
            }
            if ((mask & 2) != 0 && cameraY < z.bounds[1]) {
                cameraY = z.bounds[1];
            }
        }
        // The map clamp comes last and always wins over the zone. A map narrower than the screen
        // keeps x at 0.
        cameraX = Math.max(0, Math.min(cameraX, levelBounds[2] - w));
        cameraY = Math.max(0, Math.min(cameraY, levelBounds[3] - h));
        if (levelBounds[2] < w) {
            cameraX = 0;
        }
        if (levelBounds[3] < h) {
            cameraY = 0;
        }
        // goalArea always equals the visible view, so trigger kind 5 follows the camera.
        viewBounds[0] = goalArea[0] = cameraX;
        viewBounds[1] = goalArea[1] = cameraY;
        viewBounds[2] = goalArea[2] = cameraX + w;
        viewBounds[3] = goalArea[3] = cameraY + h;
    }

    private static void resetCamera() {
        if (hero != null) {
            cameraX = hero.posX - ScreenLayout.centerX;
            // The hero is placed at the horizontal centre and three quarters of the way down the
            // view.
            cameraY = hero.posY - GameEngine.viewHeight() * 3 / 4;
        } else {
            cameraX = 0;
            cameraY = 0;
        }
        scrollStep = 0;
        clampCamera();
        // With src 0, the target equals the current position, so nothing eases after a reset.
        setCamera(cameraX, cameraY, 12, 0, 0);
        lastFocusX = hero != null ? hero.posX : 0;
        Animator.setView(0, cameraX, cameraY);
    }

    // ------------------------------------------------------------------ save

    static void beginUnitSave() {
        recordScratch.removeAllElements();
    }

    /** Record: id, x, y, flags, flagsExtra, sortLayer. */
    static void saveUnit(Unit u) {
        recordScratch.addElement(new int[]{u.id, u.posX, u.posY, u.flags, u.flagsExtra, u.sortLayer});
    }

    static void beginObjectSave() {
        objectScratch.removeAllElements();
    }

    /** Record: id, triggered (1) or not (0). */
    static void saveObject(Unit u) {
        int i = findObjectIndex(u.id);
        objectScratch.addElement(new int[]{u.id, i >= 0 && objectOn[i] ? 1 : 0});
    }

    /**
     * Runs after tickAll. Units with an id that were gone at save time are removed; the others
     * take their saved place and flags, flag 4096 included: a save point that has saved (it runs
     * despawn before the records are written) or a unit taken stays so. Unit.saveRecord: [2] x,
     * [4] y, [6] sortLayer, [10] facing flag 1; on a mode-2 level also the odd offsets 27..43 that
     * Unit.saveGameState adds.
     */
    private static void restoreSave() {
        // Both buffers must be back in place before loadGameState reads them.
        System.arraycopy(savedRecord, 0, Unit.saveRecord, 0, savedRecord.length);
        System.arraycopy(savedBuffer, 0, saveBuffer, 0, saveBuffer.length);
        Unit.loadGameState();
        hero.setPosition(GameEngine.readShort(Unit.saveRecord, 2), GameEngine.readShort(Unit.saveRecord, 4));
        hero.sortLayer = GameEngine.readShort(Unit.saveRecord, 6);
        if (GameEngine.readShort(Unit.saveRecord, 10) != 0) {
            hero.flags |= 1;
        } else {
            hero.flags &= ~1;
        }
        if (levelModes[currentLevel] == 2) {
            Unit.fastCamera = GameEngine.readShort(Unit.saveRecord, 27) != 0;
            Unit.gameState = GameEngine.readShort(Unit.saveRecord, 29);
            Unit.autoScroll = GameEngine.readShort(Unit.saveRecord, 31) != 0;
            Unit.debugEnabled = GameEngine.readShort(Unit.saveRecord, 33) != 0;
            Unit.allowDrop = GameEngine.readShort(Unit.saveRecord, 35) != 0;
            Unit.clickMode = GameEngine.readShort(Unit.saveRecord, 37);
            Unit.seed = GameEngine.readShort(Unit.saveRecord, 39);
            Unit.debugEnabled2 = GameEngine.readShort(Unit.saveRecord, 41) != 0;
            Unit.scale = GameEngine.readShort(Unit.saveRecord, 43);
        }
        // Only list 1 is restored. next is read first because remove() unlinks u.
        Unit u = Unit.listHeads[1];
        while (u != null) {
            Unit next = u.nextInList;
            // The hero and units with an id of 0 or less keep their freshly spawned state.
            if (u != hero && u.id > 0) {
                int[] rec = null;
                for (int i = 0; i < unitRecords.length; i++) {
                    if (unitRecords[i][0] == u.id) {
                        rec = unitRecords[i];
                        break;
                    }
                }
                if (rec == null) {
                    u.remove();
                } else {
                    u.setPosition(rec[1], rec[2]);
                    // Flag 1024 is never restored from a save.
                    u.flags = rec[3] & ~1024;
                    u.flagsExtra = rec[4];
                    u.sortLayer = rec[5];
                }
            }
            u = next;
        }
        for (int i = 0; i < objectRecords.length; i++) {
            int k = findObjectIndex(objectRecords[i][0]);
            if (k >= 0) {
                if (objectRecords[i][1] != 0) {
                    triggerObject(k);
                } else {
                    releaseObject(k, false, false, true);
                }
            }
        }
        // triggerObject sets this flag during the restore; it is cleared so the restore does not
        // count as an interaction.
        interactionPending = false;
    }

    // ------------------------------------------------------------------ misc queries

    static long currentTime() {
        return clock;
    }

    static boolean isPaused() {
        return GameEngine.paused;
    }

    /** True while a modal text box, a warp or a scheduled restart or level change is pending. */
    static boolean isInputLocked() {
        return textModal && !textQueue.isEmpty() || warpPending || pendingCount > 0;
    }

    static void addPoints(int points) {
        score += points;
        hudDirty = true;
    }

    static void playSound(int id) {
        if (musicStreams != null && id >= 0 && id < musicStreams.length && musicStreams[id] != null) {
            MusicPlayerThread.setPendingTrack(id);
        }
    }

    static String contentType(int type) {
        switch (type) {
            case 1:
                return "audio/midi";
            default:
                return "audio/x-wav";
        }
    }

    // ------------------------------------------------------------------ text

    static String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /** One shared table: the table number (1 + level) is not used. */
    static String getString(int table, int id) {
        return getText(id);
    }

    /**
     * Queues a text box. top draws it at the top of the screen; modal stops the units until it
     * closes; dismiss closes it with FIRE, otherwise it closes after 3 s.
     */
    static void showText(String text, boolean top, boolean modal, boolean dismiss) {
        if (text == null || text.length() == 0) {
            return;
        }
        // The timer restarts only when the queue was empty, so queueing more text does not
        // lengthen the text on screen. top, modal and dismiss apply to the whole queue, and the
        // last call wins.
        if (textQueue.isEmpty()) {
            textTimer = 3000;
        }
        textQueue.addElement(text);
        textTop = top;
        textModal = modal;
        textDismiss = dismiss;
    }

    static void clearText() {
        textQueue.removeAllElements();
        textModal = false;
    }

    static void showNotice(String text) {
        notice = text;
        noticeTimer = 2000;
    }

    /** Scorecard messages 21..23. */
    static void showMessage(int id) {
        showNotice(getText(id));
    }

    private static void updateText(boolean fire, int dt) {
        if (noticeTimer > 0 && (noticeTimer -= dt) <= 0) {
            notice = null;
        }
        if (textQueue.isEmpty()) {
            return;
        }
        // With dismiss, only FIRE closes the box and the timer does not run.
        boolean close = textDismiss ? fire : (textTimer -= dt) <= 0;
        if (close) {
            textQueue.removeElementAt(0);
            // The next queued text gets its own 3 s.
            textTimer = 3000;
            if (textQueue.isEmpty()) {
                textModal = false;
            }
            Unit.requestReset();
        }
    }

    /** Draws frame id of the shared sheet 8 centred on x, y. */
    static void drawIcon(int id, int x, int y) {
        spriteSets[8].drawFrame(GameEngine.graphics, id, x, y, 0);
    }

    // ------------------------------------------------------------------ drawing

    private static void drawMap(Graphics g) {
        g.setColor(gameMode == 2 ? 0x203050 : 0x6090c0);
        g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        // Includes the partly visible column and row at the far edges. A 0x0 map draws no tiles.
        int c0 = Math.max(0, cameraX / TILE);
        int r0 = Math.max(0, cameraY / TILE);
        int c1 = Math.min(mapCols - 1, (cameraX + ScreenLayout.screenWidth) / TILE);
        int r1 = Math.min(mapRows - 1, (cameraY + ScreenLayout.screenHeight) / TILE);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = tiles[r * mapCols + c];
                if (t != 0) {
                    drawTile(g, t, c * TILE - cameraX, r * TILE - cameraY);
                }
            }
        }
    }

    /** Flat colours; slopes as triangles (12 falls to the right, 13 rises, 14-17 half slopes). */
    private static void drawTile(Graphics g, int t, int x, int y) {
        int s = TILE;
        switch (t) {
            case 1:
                g.setColor(0x7aa0c8);
                g.fillRect(x, y, s, s);
                break;
            case 2:
                g.setColor(0xc03020);
                g.fillRect(x, y, s, s);
                break;
            case 8:
            case 9:
                g.setColor(0x508040);
                g.fillRect(x, y + s / 2, s, s / 2);
                break;
            case 12:
                g.setColor(0x806040);
                g.fillTriangle(x, y, x, y + s, x + s, y + s);
                break;
            case 13:
                g.setColor(0x806040);
                g.fillTriangle(x + s, y, x + s, y + s, x, y + s);
                break;
            case 14:
                slope(g, x, y, 0, s / 2);
                break;
            case 15:
                slope(g, x, y, s / 2, s);
                break;
            case 16:
                slope(g, x, y, s, s / 2);
                break;
            case 17:
                slope(g, x, y, s / 2, 0);
                break;
            case 20:
                g.setColor(0x404048);
                g.fillRect(x, y, s, s);
                g.setColor(0x606068);
                g.drawRect(x, y, s - 1, s - 1);
                break;
            case 23:
                g.setColor(0xa08050);
                g.fillRect(x, y, s, 5);
                break;
            default:
                // Other codes from 12 up draw as solid ground; lower codes draw as light blocks.
                g.setColor(t >= 12 ? 0x806040 : 0x90b0d0);
                g.fillRect(x, y, s, s);
                break;
        }
    }

    /** Solid below a surface from (x, y+left) to (x+20, y+right). */
    private static void slope(Graphics g, int x, int y, int left, int right) {
        int s = TILE;
        g.setColor(0x806040);
        int top = Math.max(left, right);
        g.fillRect(x, y + top, s, s - top);
        // Example, tile 14 (left 0, right 10): a rectangle from y+10 down, plus the triangle (x,
        // y), (x+20, y+10), (x, y+10).
        g.fillTriangle(x, y + left, x + s, y + right, left > right ? x + s : x, y + top);
    }

    private static void drawHud(Graphics g) {
        // The HUD is redrawn in full every frame, so these change flags are cleared here.
        hudDirty = false;
        coinsChanged = false;
        itemChanged = false;
        if (specialDrawn) {
            // One white frame when the special attack fires.
            specialDrawn = false;
            specialTriggered = false;
            g.setColor(0xffffff);
            g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        }
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        if (hero != null && hero.stats != null) {
            int[] st = hero.stats;
            // Group 9 is the HP current/max pair, so hp + 1 is the max.
            int hp = Unit.statSlot(0, 9);
            // The bars sit right of the 80x40 debug overlay that Unit.drawAll draws in the corner.
            if (hp >= 0 && hp + 1 < st.length) {
                bar(g, 150, 4, st[hp], st[hp + 1], 0xd02020);
            }
            if (st.length > 44) {
                bar(g, 150, 12, st[43], st[44], 0x2080e0);
            }
            if (st.length > 10) {
                g.setColor(0xffd020);
                g.drawString("$ " + st[10], 100, 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0xffffff);
        g.drawString(String.valueOf(score), ScreenLayout.screenWidth - 4, 3, Graphics.TOP | Graphics.RIGHT);
        if (Unit.savedIconShown) {
            drawIcon(24, ScreenLayout.screenWidth - 20, 30);
        }
        if (notice != null) {
            g.setColor(0xffffff);
            g.drawString(notice, ScreenLayout.centerX, 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void bar(Graphics g, int x, int y, int value, int max, int colour) {
        int w = 80;
        g.setColor(0x202020);
        g.fillRect(x, y, w + 2, 6);
        if (max > 0) {
            g.setColor(colour);
            // For example, 30 of 60 fills 40 of the 80 px. The fill is kept within 0..80, and a
            // max of 0 draws only the frame.
            g.fillRect(x + 1, y + 1, Math.max(0, Math.min(w, value * w / max)), 4);
        }
    }

    private static void drawTextBox(Graphics g) {
        if (textQueue.isEmpty()) {
            return;
        }
        String text = (String) textQueue.elementAt(0);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        int w = ScreenLayout.screenWidth - 20;
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            // Wraps again every frame. The text gets the box width minus 12 px, and the line
            // breaks after its last space.
            while (end < text.length() && f.substringWidth(text, start, end - start + 1) <= w - 12) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && lastSpace > start) {
                end = lastSpace + 1;
            } else if (end == start) {
                // A first char wider than the box still gets its own line, so the loop always
                // advances.
                end++;
            }
            lines.addElement(text.substring(start, end).trim());
            start = end;
        }
        int lh = f.getHeight();
        int h = lines.size() * lh + 10;
        int y = textTop ? 26 : ScreenLayout.screenHeight - h - 6;
        g.setColor(0x101830);
        g.fillRect(10, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(10, y, w - 1, h - 1);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 16, y + 5 + i * lh, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ------------------------------------------------------------------ resources

    private static void loadTexts() {
        String all = readText("/texts.txt");
        Vector v = new Vector();
        int start = 0;
        // Line n of the file is text id n. A trailing newline adds no empty entry, but blank lines
        // in the middle do.
        while (all != null && start <= all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                if (start < all.length()) {
                    v.addElement(stripCr(all.substring(start)));
                }
                break;
            }
            v.addElement(stripCr(all.substring(start, end)));
            start = end + 1;
        }
        texts = new String[v.size()];
        v.copyInto(texts);
    }

    private static String stripCr(String s) {
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Every track id plays the same short WAV; each id has its own resettable stream. */
    private static void loadSounds() {
        byte[] wav = readResource("/sounds/silence.wav");
        musicStreams = new InputStream[TRACK_COUNT];
        trackTypes = new int[TRACK_COUNT];
        for (int i = 0; i < TRACK_COUNT; i++) {
            trackTypes[i] = 0;
            if (wav != null) {
                // Each track gets its own stream over the same bytes, so reading one does not move
                // another's position.
                musicStreams[i] = new ByteArrayInputStream(wav);
            }
        }
    }

    private static String readText(String name) {
        byte[] data = readResource(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            return new String(data);
        }
    }

    private static byte[] readResource(String name) {
        InputStream in = null;
        try {
            in = GameCanvas.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads until read() returns 0 or -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // Nothing left to release.
            }
        }
    }

    /** Receiver of Unit's statusPanel.clearState calls: a set of HUD state bits. */
    static final class StatusPanel {
        int state;

        void clearState(int bits) {
            // Clears only the given bits; the others stay set.
            state &= ~bits;
        }
    }
}
