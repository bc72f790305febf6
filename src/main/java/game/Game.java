/*
 * Runs the game on a canvas with a fixed 40 ms step: step adds the wall time measured by
 * readClock, runs updateWorld and processInput once per whole tick, then renderFrame draws into an
 * off-screen 240x378 image that paint copies to the screen. runGame loads fonts, sprites, tiles,
 * sounds and the text table, then loops over the main menu; runList and playMission each call step
 * repeatedly until their exit condition holds (listChoice set, or screen no longer 2). The mission
 * lives in static fields that newGame resets and that loadMission can then overwrite from the "sv"
 * record, read in the same order saveMission writes it. Key presses and releases are queued in
 * KeyQueue by keyPressed and keyReleased and consumed only inside processInput.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.playw.commandos.Mid;

/**
 * The canvas that runs the game: the 40 ms frame loop, keys, the menus and the mission in play.
 * Screens: 0 start, 1 language choice, 2 mission, 3 main menu, 4 mission lost, 5 mission won.
 */
public final class Game extends Canvas {
    // Main menu item ids: 0 new game, 1 continue, 2 help, 9 language, 10 more games, 5 exit.
    public static short[][] menus = { { 0, 1, 2, 9, 10, 5 } };
    /**
     * Stays false until runGame starts, and until then paint fills the screen with black instead
     * of showing the frame.
     */
    public static boolean started;
    /**
     * Chooses how processInput treats keys, what renderFrame draws, and when the runList and
     * playMission loops end.
     */
    public static int screen;
    public static int viewState;
    /**
     * While set, processInput leaves keys queued, updateWorld skips the tick, and paint draws the
     * box over the frame.
     */
    public static MessageBox messageBox;
    public static KeyQueue keyboard = new KeyQueue();
    /**
     * Time of the last readClock call; it is reset before each loop starts so the first tick does
     * not count time spent outside the loop.
     */
    public static long frameStart;
    /**
     * Milliseconds not yet used by ticks; step keeps the remainder below one tick for the next
     * pass.
     */
    public static long elapsed;
    /**
     * True only when at least one tick ran in the current step, so renderFrame and repaint are
     * skipped on passes where time has not moved.
     */
    public static boolean repaintNeeded;
    public static boolean quitting;
    public static boolean topDirty;
    public static boolean bottomDirty;
    public static boolean debugMode;
    /**
     * Indexed by fixed positions, such as 11 and 12 for the soft keys and 16 plus the member type
     * for names; null until loadTexts first succeeds.
     */
    public static String[] texts;
    public static Image frameImage;
    public static Image bgImage;
    public static TextLayout font;
    public static TextLayout textLayout;
    public static TextLayout textPalette;
    public static AnimatedSprite spriteSheet;
    public static AnimatedSprite greenSprite;
    public static AnimatedSprite blueSprite;
    public static AnimatedSprite dogSprite;
    public static AnimatedSprite catSprite;
    public static AnimatedSprite ghostSprite;
    public static AnimatedSprite guardAnimator;
    public static AnimatedSprite itemSprites;
    public static AnimatedSprite propSprites;
    public static AnimatedSprite trapSprites;
    public static AnimatedSprite explosionAnimator;
    public static AnimatedSprite barSprite;
    public static AnimatedSprite effects;
    public static byte clickSound;
    /**
     * One slot per sound id; -1 marks an id with no loaded sound, which playSound skips.
     */
    private static byte[] soundSlots = new byte[14];

    // The mission in play
    public static TileSet tileInfo;
    /**
     * The four squad members made by newGame; HUD, update and drawing go through this array.
     */
    public static Actor[] actors;
    /**
     * Member that receives keys and that the camera follows; switchMember requires it to be one of
     * actors.
     */
    public static Actor controlledActor;
    /**
     * Level entity list indexed by position; slots may be null, and the save record stores one
     * flag per index.
     */
    public static GameObject[] entities;
    /**
     * GameObjects that are in play; only these are updated each tick and considered for drawing.
     */
    public static Vector objects;
    public static Vector waypoints;
    /**
     * Each record is a long[9]: [0] start time, [1] id, [2..5] x, y, width, height, [6] value, [8]
     * kind: 0 trigger, 1 switch, 2 blast.
     */
    public static Vector activeAreas;
    /**
     * Set by notifyAlert and cleared by newGame; the HUD shows the alert label while it is not
     * null.
     */
    public static GameObject alertedGuard;
    public static byte[] startDirections = { 0, 0, 0, 0 };
    public static int startIndex;
    /**
     * Number of guards shown in the HUD as killCount/guardCount; newGame sets it back to 0.
     */
    public static int guardCount;
    public static int kills;
    public static int killCount;
    public static int mode;
    public static int phase;
    public static int stage;
    public static int pendingX;
    public static int pendingY;
    public static int quietTimer;
    public static boolean[] quietMode = new boolean[2];
    public static int inputMode;
    public static boolean missionBusy;
    public static boolean decoyActive;
    /**
     * Recomputed every tick: true while any blast area (kind 2) remains in activeAreas.
     */
    public static boolean timerArmed;
    /**
     * True while a reinforcement may still be sent; notifyAlert clears it, and in this class only
     * newGame sets it again.
     */
    public static boolean reinforcementDone;
    public static boolean paused;
    public static boolean playing;
    /**
     * Visual blasts as {time, x, y}; drawMission removes each one when its animation reports it
     * has ended.
     */
    private static Vector blasts = new Vector();
    private static String hudText;
    /**
     * Time the hint was set; drawHud shows hudText for 3000 ms after it.
     */
    private static long hudTextTime;
    /**
     * Direction currently held in the mission, -1 for none; processInput steers toward it on every
     * tick.
     */
    private static int heldDirection = -1;
    /**
     * Set by the pause key or hideNotify and handled once per pass in playMission, outside the
     * tick.
     */
    private static boolean pauseRequested;

    // Squad start positions (x, y per member) and reinforcement waypoints {x, y, stage} of the level
    private static final short[] squadStart = { 96, 112, 144, 112, 96, 176, 144, 176 };
    /**
     * Added to waypoints by reference in newGame, so every game shares these same arrays.
     */
    private static final int[][] levelWaypoints = { { 464, 720, 9 }, { 48, 720, 9 }, { 464, 48, 9 } };
    /**
     * Record store name used for writing, reading and deleting the saved mission.
     */
    private static final String saveName = "sv";

    // Lists: the labels shown by drawMenu and the ScrollList that moves the selection
    private static String[] menuLabels;
    private static ScrollList list = new ScrollList();
    /**
     * -1 while a list is open; processInput sets it to the selected row on confirm, which ends
     * runList.
     */
    private static int listChoice = -1;
    /**
     * Off-screen frame of fixed size 240x378, whatever the real screen size; renderFrame draws
     * here and paint copies it.
     */
    private static Image frame;

    public Game() {
        setFullScreenMode(true);
        frame = Image.createImage(240, 378);
    }

    /** Start, language choice and the main menu; returns when the player exits. */
    public final void runGame() {
        // Set before the first repaint so paint shows the frame image instead of black from here
        // on.
        started = true;
        textPalette = new TextLayout(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xFFFFFF, 2);
        textLayout = new TextLayout(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFFCC00, 2);
        font = new TextLayout(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 1);
        // Forces one paint before the slow asset loading below.
        repaint();
        serviceRepaints();
        spriteSheet = loadSprite("actors.spr");
        greenSprite = loadSprite("green.spr");
        blueSprite = loadSprite("blue.spr");
        dogSprite = loadSprite("dog.spr");
        catSprite = loadSprite("cat.spr");
        ghostSprite = loadSprite("ghost.spr");
        guardAnimator = loadSprite("guard.spr");
        itemSprites = loadSprite("items.spr");
        propSprites = loadSprite("props.spr");
        trapSprites = loadSprite("traps.spr");
        explosionAnimator = loadSprite("boom.spr");
        barSprite = loadSprite("bar.spr");
        effects = loadSprite("fx.spr");
        tileInfo = new TileSet("tiles.png", (byte) 32, (byte) 32);
        TileSet.loadCells("tiles.bin", tileInfo);
        // All slots start as -1 so that ids without a sound file are skipped by playSound.
        for (int i = 0; i < soundSlots.length; i++) {
            soundSlots[i] = -1;
        }
        AudioPlayer audio = AudioPlayer.getInstance();
        // Only these ids load a file; "s" plus the id, e.g. id 13 loads "s13.wav".
        byte[] ids = { 0, 1, 6, 10, 11, 13 };
        for (int i = 0; i < ids.length; i++) {
            soundSlots[ids[i]] = audio.loadSound("s" + ids[i] + ".wav");
        }
        // A failed load leaves -1, which AudioPlayer.play cannot take; slot 0 then plays nothing.
        clickSound = (byte) Math.max(0, audio.loadSound("click.wav"));
        // -1 means no language is set yet; loadTexts below needs a valid index.
        if (Mid.operatorIndex == -1) {
            chooseLanguage();
        }
        loadTexts();
        // Each case is a main menu item id; exit (5), and any other id, falls to default and
        // leaves runGame.
        while (true) {
            switch (mainMenu()) {
                case 0:
                    newGame(false);
                    playMission();
                    break;
                case 1:
                    // Continue: the level is built first and the saved mission is then read over
                    // it.
                    newGame(true);
                    playMission();
                    break;
                case 2:
                    MessageBox.run(7, 5, texts[13].toCharArray(), texts[2].toCharArray(), textPalette, this, 5);
                    break;
                // A changed language takes effect only after the text table is reloaded.
                case 9:
                    chooseLanguage();
                    loadTexts();
                    break;
                case 10:
                    // A failed platform request is printed and the menu simply shows again.
                    try {
                        Mid.instance.platformRequest(Mid.requestUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    return;
            }
        }
    }

    private static AnimatedSprite loadSprite(String name) {
        return new AnimatedSprite(ResourceLoader.getInstance().readResource(name), 0, 10000, true);
    }

    // Reads the language's text table: one entry a line, a written \n stands for a line break.
    private static void loadTexts() {
        try {
            String all = new String(ResourceLoader.getInstance().readResource(Mid.languageCodes[Mid.operatorIndex] + ".txt"), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            while (start <= all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                StringBuffer line = new StringBuffer(all.substring(start, end));
                for (int i = line.length() - 2; i >= 0; i--) {
                    if (line.charAt(i) == '\\' && line.charAt(i + 1) == 'n') {
                        line.deleteCharAt(i + 1);
                        line.setCharAt(i, '\n');
                    }
                }
                lines.addElement(line.toString());
                start = end + 1;
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item ids equal list positions, so runList returns the language index; with no language yet,
     * row 0 is preselected.
     */
    private final void chooseLanguage() {
        short[] ids = new short[Mid.languageNames.length];
        for (short i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        Mid.operatorIndex = runList(1, Mid.languageNames, ids, Math.max(0, Mid.operatorIndex));
        Mid.saveState();
    }

    // The main menu without continue while no mission is saved; returns the chosen item id.
    private final int mainMenu() {
        // A null stream from openSave is taken to mean no saved mission.
        boolean saved = openSave() != null;
        int count = 0;
        for (int i = 0; i < menus[0].length; i++) {
            if (menus[0][i] != 1 || saved) {
                count++;
            }
        }
        short[] ids = new short[count];
        String[] labels = new String[count];
        count = 0;
        for (int i = 0; i < menus[0].length; i++) {
            if (menus[0][i] != 1 || saved) {
                ids[count] = menus[0][i];
                // Items 9 and 10 show the language and more games labels 3 and 4.
                labels[count] = texts[ids[count] == 9 ? 3 : ids[count] == 10 ? 4 : ids[count]];
                count++;
            }
        }
        return runList(3, labels, ids, 0);
    }

    // Runs a list screen until an item is chosen; returns its id.
    private final int runList(int listScreen, String[] labels, short[] ids, int selected) {
        menuLabels = labels;
        list.setUniformItems(0, new int[] { 0, 150, 240, 190 }, labels.length, textPalette.lineHeight + 8, 0, true, 0, selected, -1);
        screen = listScreen;
        listChoice = -1;
        // Drops keys queued before the list opened so they cannot choose an item.
        keyboard.reset();
        frameStart = System.currentTimeMillis();
        while (listChoice == -1) {
            step();
        }
        // Cleared so drawMenu stops drawing these labels once the list closes.
        menuLabels = null;
        return ids[listChoice];
    }

    /** One pass of the frame loop: 40 ms ticks for the time gone by, then the frame. */
    private final void step() {
        repaintNeeded = false;
        elapsed += readClock();
        while (elapsed > 40) {
            repaintNeeded = true;
            updateWorld();
            processInput();
            elapsed -= 40;
        }
        renderFrame();
        if (repaintNeeded) {
            repaint();
            serviceRepaints();
        }
        try {
            // The short sleep gives the platform time for key and paint events between passes.
            Thread.sleep(5L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the milliseconds since the previous call and restarts the measurement from now.
     */
    public static long readClock() {
        long now = System.currentTimeMillis();
        long passed = now - frameStart;
        frameStart = now;
        return passed;
    }

    /** Stops the held keys before a dialog takes over the input. */
    public static void release() {
        keyboard.reset();
        clearSelection();
    }

    /**
     * -1 marks no direction held and no pending position.
     */
    public static void clearSelection() {
        heldDirection = -1;
        pendingX = -1;
        pendingY = -1;
    }

    protected final void keyPressed(int keyCode) {
        // Digit key codes are kept as the digit characters; every other code goes through
        // Mid.mapKeyCode. The second argument is 0 for a press and 1 for a release.
        keyboard.add(keyCode >= '0' && keyCode <= '9' ? (char) keyCode : Mid.mapKeyCode(keyCode), 0);
    }

    protected final void keyReleased(int keyCode) {
        keyboard.add(keyCode >= '0' && keyCode <= '9' ? (char) keyCode : Mid.mapKeyCode(keyCode), 1);
    }

    /** The phone hides the canvas: a mission in play is saved and paused. */
    public final void hideNotify() {
        if (screen == 2 && playing && !paused) {
            saveMission();
            pauseRequested = true;
        }
    }

    /**
     * Off the mission screen only presses count: they move the list, and '\002', '5' or '\0'
     * confirm the selected row. In the mission, releasing the held direction stops steering and
     * calls idle for it; a press of a direction starts steering, '\0' asks for a pause, and fire,
     * switch and next action act only while the controlled member can be controlled.
     */
    public static void processInput() {
        if (messageBox != null) {
            return;
        }
        while (keyboard.hasKey) {
            char key = keyboard.nextChar();
            if (screen != 2) {
                if (keyboard.keyState == 0) {
                    list.onKey(key, elapsed);
                    if (key == '\002' || key == '5' || key == '\0') {
                        listChoice = list.selected;
                    }
                }
                continue;
            }
            int direction = directionOf(key);
            if (keyboard.keyState == 1) {
                if (direction != -1 && direction == heldDirection) {
                    heldDirection = -1;
                    idle(direction);
                }
                continue;
            }
            if (direction != -1) {
                heldDirection = direction;
            } else if (key == '\0') {
                pauseRequested = true;
            } else if (playing && controlledActor.isControllable()) {
                if (key == '\002' || key == '5') {
                    controlledActor.think(TileMap.currentTime());
                } else if (key == '1') {
                    switchMember();
                } else if (key == '3') {
                    nextAction();
                }
            }
        }
        // Leaves keyState at a value that is neither press (0) nor release (1) once the queue is
        // empty.
        keyboard.keyState = -100;
        // Steering repeats once per tick for as long as the direction stays held.
        if (screen == 2 && heldDirection != -1 && playing && controlledActor.isControllable()) {
            controlledActor.steer((byte) heldDirection);
        }
    }

    // Key to Actor direction: 0 down, 1 up, 2 left, 3 right; -1 for any other key.
    private static int directionOf(char key) {
        switch (key) {
            case '\006':
            case '8':
                return 0;
            case '\005':
            case '2':
                return 1;
            case '\003':
            case '4':
                return 2;
            case '\004':
            case '6':
                return 3;
        }
        return -1;
    }

    /**
     * Each released direction maps to one idle call on the controlled member: down, up, left, then
     * any other value.
     */
    private static void idle(int direction) {
        switch (direction) {
            case 0:
                controlledActor.sleepIdle();
                break;
            case 1:
                controlledActor.wakeIdle();
                break;
            case 2:
                controlledActor.pauseIdle();
                break;
            default:
                controlledActor.resumeIdle();
        }
    }

    // The next squad member still standing takes the keys.
    private static void switchMember() {
        int index = 0;
        // Runs past the end of the array if controlledActor is not in actors.
        while (actors[index] != controlledActor) {
            index++;
        }
        for (int i = 1; i < actors.length; i++) {
            Actor next = actors[(index + i) % actors.length];
            if (next.isActive()) {
                controlledActor.resumeIdle();
                controlledActor = next;
                next.chooseAction();
                return;
            }
        }
    }

    // Steps to the next unlocked action of the controlled member's row in Actor.actionMap.
    private static void nextAction() {
        Actor actor = controlledActor;
        if (actor.state != 0 && actor.state != 29) {
            return;
        }
        int count = Actor.actionMap[actor.type].length;
        for (int i = 1; i < count; i++) {
            int index = (actor.actionIndex + i) % count;
            if (Actor.unlocked[actor.type][index] || index == 0) {
                actor.actionIndex = index;
                actor.chooseAction();
                return;
            }
        }
    }

    /** Loads the level; with restore the saved mission is read over it. */
    private static void newGame(boolean restore) {
        LevelData level = LevelData.load("l0.map");
        TileMap.start(level);
        activeAreas = new Vector();
        objects = new Vector();
        waypoints = new Vector();
        for (int i = 0; i < levelWaypoints.length; i++) {
            waypoints.addElement(levelWaypoints[i]);
        }
        blasts.removeAllElements();
        guardCount = 0;
        entities = LevelData.loadEntities("l0.ent");
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                objects.addElement(entities[i]);
            }
        }
        // A new game starts with this action of type 2 locked again.
        Actor.unlocked[2][1] = false;
        Actor.pendingMessage = null;
        actors = new Actor[4];
        // startIndex stays the loop counter while each member is built and placed at its pair from
        // squadStart.
        for (startIndex = 0; startIndex < actors.length; startIndex++) {
            actors[startIndex] = new Actor((byte) startIndex);
            actors[startIndex].spawnAt(squadStart[startIndex * 2], squadStart[startIndex * 2 + 1]);
        }
        mode = 4;
        phase = 0;
        stage = 0;
        kills = 0;
        killCount = 0;
        quietTimer = 0;
        alertedGuard = null;
        reinforcementDone = true;
        decoyActive = false;
        timerArmed = false;
        paused = false;
        hudText = null;
        if (restore) {
            loadMission();
        }
        // Walks the squad backwards, setting controlledActor to each member before its
        // chooseAction call, so control ends at actors[0].
        for (int i = actors.length - 1; i >= 0; i--) {
            controlledActor = actors[i];
            if (actors[i].state == 0) {
                actors[i].chooseAction();
            }
        }
        playing = true;
        screen = 2;
    }

    // Runs the mission until it is won, lost or left.
    private final void playMission() {
        keyboard.reset();
        heldDirection = -1;
        frameStart = System.currentTimeMillis();
        while (screen == 2) {
            step();
            if (pauseRequested) {
                pauseRequested = false;
                if (pause() == 2) {
                    saveMission();
                    screen = 3;
                    return;
                }
            }
        }
        clearSave();
        MessageBox.run(0, 1, texts[screen == 5 ? 14 : 15].toCharArray(), new char[0], textPalette, this, 1);
        AudioPlayer.getInstance().stopAll();
    }

    // The pause dialog: 0 resume, 2 leave the mission.
    private final int pause() {
        paused = true;
        menuLabels = new String[] { texts[6], texts[Mid.soundOn ? 8 : 7], texts[9] };
        int result = MessageBox.run(4, 4, null, texts[10].toCharArray(), textPalette, this, 5);
        menuLabels = null;
        paused = false;
        return result;
    }

    /** One 40 ms tick of the mission. */
    public final void updateWorld() {
        if (screen != 2 || messageBox != null || paused) {
            return;
        }
        TileMap.tick();
        long now = TileMap.currentTime();
        for (int i = 0; i < actors.length; i++) {
            actors[i].update(now, true);
        }
        for (int i = 0; i < objects.size(); i++) {
            GameObject object = (GameObject) objects.elementAt(i);
            object.update(now, true);
            // A shot resolves in one update and then leaves play.
            if (object.kind == 8 && !object.shown) {
                // The index steps back so the element moved into this slot is not skipped.
                objects.removeElementAt(i--);
            }
        }
        // A blast area lasts 200 ms; the timer is armed while one is there.
        for (int i = activeAreas.size() - 1; i >= 0; i--) {
            long[] area = (long[]) activeAreas.elementAt(i);
            if (area[8] == 2L && now - area[0] > 200L) {
                activeAreas.removeElementAt(i);
            }
        }
        timerArmed = false;
        for (int i = 0; i < activeAreas.size(); i++) {
            timerArmed |= ((long[]) activeAreas.elementAt(i))[8] == 2L;
        }
        // While aiming (state 29) the camera centres on the aim point instead of the member.
        if (controlledActor.state == 29) {
            TileMap.setArea(controlledActor.targetX, controlledActor.targetY, 240, 378);
        } else {
            TileMap.setArea(controlledActor.getX(), controlledActor.getY(), 240, 378);
        }
    }

    public static void fireBullet(int x, int y, int velocityX, int velocityY, Actor actor) {
        GameObject shot = new GameObject();
        shot.setupShot(velocityX, velocityY, x, y, actor);
        objects.addElement(shot);
    }

    /** A blast at the object: its area arms the triggers, hurts what stands in it and shows. */
    public static void explode(long time, GameObject object) {
        int x = object.getX();
        int y = object.getY();
        activeAreas.addElement(new long[] { time, 0, x - 48, y - 48, 96, 96, 0, 0, 2 });
        timerArmed = true;
        playSound(13);
        for (int i = 0; i < objects.size(); i++) {
            GameObject other = (GameObject) objects.elementAt(i);
            if (other.kind == 7 && other.active && !other.isDead()
                && Validator.overlaps(x - 48, y - 48, 96, 96, other.getLeft(), other.getTop(), other.getWidth(), other.getHeight())) {
                other.changeHealth(-other.health);
            }
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].isActive() && Validator.overlaps(x - 48, y - 48, 96, 96, actors[i].getBoundsLeft(), actors[i].getBoundsTop(), actors[i].getWidth(), actors[i].getHeight())) {
                actors[i].damage((byte) -50);
            }
        }
    }

    public static void addEffect(long time, int x, int y, boolean flag, boolean loop) {
        // Only the time and position are stored; the animation plays from that time at that point.
        blasts.addElement(new long[] { time, x, y });
    }

    /** A blast in one cell: it shows, and with flag the cell is cleared. */
    public static void blastCell(long time, int x, int y, int width, int height, boolean flag, int value) {
        addEffect(time, x + (width >> 1), y + height, flag, false);
        if (flag) {
            TileMap.clearCell(x, y);
        }
    }

    // Places the decoy: guards that see it go to it until it expires or is taken back.
    public static void placeDecoy(int x, int y) {
        GameObject decoy = new GameObject();
        decoy.setKind((byte) 3, x, y, true);
        addEntity(decoy);
        decoyActive = true;
    }

    // Places the timed charge: it blows up 8 s after now.
    public static void placeCharge(int x, int y, long now) {
        GameObject charge = new GameObject();
        charge.setKind((byte) 2, x, y, true);
        charge.effectStart = now;
        addEntity(charge);
    }

    /**
     * Grows the array by one instead of reusing a slot, so every earlier entity keeps the index
     * the save record uses.
     */
    private static void addEntity(GameObject object) {
        GameObject[] grown = new GameObject[entities.length + 1];
        System.arraycopy(entities, 0, grown, 0, entities.length);
        grown[entities.length] = object;
        entities = grown;
        objects.addElement(object);
    }

    /**
     * Removes only blast areas (kind 2); triggers and switches stay.
     */
    public static void resetTimers() {
        for (int i = activeAreas.size() - 1; i >= 0; i--) {
            if (((long[]) activeAreas.elementAt(i))[8] == 2L) {
                activeAreas.removeElementAt(i);
            }
        }
        timerArmed = false;
    }

    /** A guard raised the alert: one reinforcement comes in at the nearest waypoint off screen. */
    public static void notifyAlert(GameObject guard) {
        alertedGuard = guard;
        bottomDirty = true;
        if (reinforcementDone && guard.targetUnit != null) {
            // -1 means no waypoint fits, and then no reinforcement is sent and the flag stays set.
            int waypoint = GameObject.findNearestWaypoint(guard);
            if (waypoint != -1) {
                reinforcementDone = false;
                GameObject reinforcement = new GameObject();
                reinforcement.setupReinforcement(guard, waypoint);
                objects.addElement(reinforcement);
            }
        }
    }

    /**
     * A 32x32 switch area at (x, y), kind 1, with its id in [1] and its value in [6].
     */
    public static void addSwitch(int x, int y, int id, int value) {
        activeAreas.addElement(new long[] { 0, id, x, y, 32, 32, value, 0, 1 });
    }

    public static void addTrigger(int x, int y, int value) {
        activeAreas.addElement(new long[] { 0, 0, x, y, 32, 32, value, 0, 0 });
    }

    public static void advance(int steps) {
        stage += steps;
    }

    public static void showText(String text) {
        hudText = text;
        hudTextTime = TileMap.currentTime();
    }

    /**
     * id must lie in 0 to 13, the size of soundSlots; nothing plays while sound is off or the slot
     * holds no sound.
     */
    public static void playSound(int id) {
        if (Mid.soundOn && soundSlots[id] >= 0) {
            AudioPlayer.getInstance().play(soundSlots[id]);
        }
    }

    public static void startTrack(int id) {
        playSound(id);
    }

    // Save record: squad, the state of every guard of the entity list, which entities are in play.
    private static void saveMission() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(stage);
            out.writeInt(kills);
            out.writeInt(killCount);
            out.writeInt(Actor.triggerStep);
            for (int i = 0; i < actors.length; i++) {
                actors[i].save(out);
            }
            out.writeInt(entities.length);
            for (int i = 0; i < entities.length; i++) {
                // False for null slots and for entities no longer in objects; loadMission removes
                // those from the map.
                out.writeBoolean(entities[i] != null && objects.contains(entities[i]));
                if (entities[i] != null && entities[i].kind == 7) {
                    entities[i].save(out);
                }
            }
            Mid.writeRecordStream(saveName, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static DataInputStream openSave() {
        return Mid.openRecordInput(saveName);
    }

    /**
     * Reads the fields in saveMission order. Entities are walked up to the shorter of the stored
     * count and the current array, since charges and decoys added through addEntity in the saved
     * game are not in a new level's list. Each guard slot starts with a type byte, and the guards
     * whose recordType equals it load from the stream. An exception stops reading, and the fields
     * already read keep their values.
     */
    private static void loadMission() {
        try {
            DataInputStream in = openSave();
            stage = in.readInt();
            kills = in.readInt();
            killCount = in.readInt();
            Actor.triggerStep = in.readInt();
            for (int i = 0; i < actors.length; i++) {
                actors[i].load(in);
            }
            int count = in.readInt();
            for (int i = 0; i < count && i < entities.length; i++) {
                if (!in.readBoolean() && entities[i] != null) {
                    TileMap.removeObject(entities[i]);
                }
                if (entities[i] != null && entities[i].kind == 7) {
                    byte recordType = in.readByte();
                    for (int j = 0; j < entities.length; j++) {
                        if (entities[j] != null && entities[j].kind == 7 && entities[j].recordType == recordType) {
                            entities[j].load(in);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, such as no store existing, is ignored.
     */
    private static void clearSave() {
        try {
            RecordStore.deleteRecordStore(saveName);
        } catch (Exception e) {
        }
    }

    /** Draws the current screen into the frame that paint shows. */
    public final void renderFrame() {
        if (!repaintNeeded) {
            return;
        }
        Graphics g = frame.getGraphics();
        g.setClip(0, 0, 240, 378);
        if (screen == 2) {
            drawMission(g);
        } else if (screen == 1 || screen == 3) {
            drawTitle(g);
            drawMenu(g, 0, 150, list.firstVisible, list.selected);
            list.draw(g, 0xFFFFFF, System.currentTimeMillis(), 0);
            drawOverlay(g, 1);
        } else {
            fillArea(g, 0, 0, 240, 378, 0);
        }
    }

    /**
     * The frame is drawn unscaled at the top left; an open message box is painted over it on every
     * paint.
     */
    protected final void paint(Graphics g) {
        if (frame == null || !started) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (messageBox != null) {
            messageBox.paint(g);
        }
    }

    public static void fillArea(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void drawBackdrop(Graphics g) {
        fillArea(g, 0, 0, 240, 378, 0x102030);
    }

    /**
     * texts[22] is the title; on the language screen the selected row's language key shows below
     * it.
     */
    public static void drawTitle(Graphics g) {
        drawBackdrop(g);
        g.setClip(0, 0, 240, 378);
        if (texts != null) {
            textLayout.drawString(g, texts[22], 0, 40, 240, 60, 3);
        }
        if (screen == 1) {
            textPalette.drawString(g, Mid.languageKeys[list.selected], 0, 110, 240, 30, 3);
        }
    }

    /** Draws the list's labels from item first on, the selected one marked. */
    public static void drawMenu(Graphics g, int x, int y, int first, int selected) {
        if (menuLabels == null) {
            return;
        }
        if (paused) {
            menuLabels[1] = texts[Mid.soundOn ? 8 : 7];
        }
        int rowHeight = textPalette.lineHeight + 8;
        for (int i = first; i < menuLabels.length && y + rowHeight <= 340; i++) {
            if (i == selected) {
                fillArea(g, x + 30, y, 180, rowHeight, 0x805000);
            }
            textPalette.drawString(g, menuLabels[i], x, y, 240, rowHeight, 3);
            y += rowHeight;
        }
    }

    /** Soft key labels: select while bit 0x1 or 0x10 allows confirm, back while 0x2, 0x4 or 0x20 allow it. */
    public static void drawOverlay(Graphics g, int keyMask) {
        if (texts == null) {
            return;
        }
        g.setClip(0, 0, 240, 378);
        int y = 378 - font.lineHeight - 4;
        if ((keyMask & 0x11) != 0) {
            font.drawString(g, texts[11], 4, y, 100, font.lineHeight + 4, Graphics.TOP | Graphics.LEFT);
        }
        if ((keyMask & 0x26) != 0) {
            // Right-aligned against x 236 using the width of the label.
            font.drawText(g, texts[12], 236 - font.stringWidth(texts[12].toCharArray()), y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The map around the camera, the things in play in depth order, the sight, effects and HUD.
    private static void drawMission(Graphics g) {
        long now = TileMap.currentTime();
        int cameraX = TileMap.cameraX();
        int cameraY = TileMap.cameraY();
        TileMap.draw(g);
        Vector sorted = new Vector();
        for (int i = 0; i < objects.size(); i++) {
            GameObject object = (GameObject) objects.elementAt(i);
            if (object.shown || object.kind == 8) {
                insertByDepth(sorted, object);
            }
        }
        for (int i = 0; i < actors.length; i++) {
            insertByDepth(sorted, actors[i]);
        }
        for (int i = 0; i < sorted.size(); i++) {
            ((Entity) sorted.elementAt(i)).paint(g, now, cameraX, cameraY, false);
        }
        TileMap.drawSight(g);
        // The aim marker (blueSprite frame 160) centred on the aim point.
        if (controlledActor.state == 29) {
            blueSprite.drawSequence(g, 160, controlledActor.targetX - cameraX, controlledActor.targetY - cameraY + (blueSprite.computeHeight(160) >> 1), 0);
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].drawEffect(g, cameraX, cameraY, now);
        }
        for (int i = blasts.size() - 1; i >= 0; i--) {
            long[] blast = (long[]) blasts.elementAt(i);
            g.setClip(0, 0, 240, 378);
            // drawFrame returning -1 means the animation has ended, so the blast is dropped; the
            // walk runs backwards so removal is safe for the index.
            if (explosionAnimator.drawFrame(g, 0, now - blast[0], (int) blast[1] - cameraX, (int) blast[2] - cameraY, 0, false) == -1) {
                blasts.removeElementAt(i);
            }
        }
        drawHud(g, now);
    }

    /**
     * Insertion sort by y, placed after any item with equal y: with ys [10, 30] and a new 20, it
     * is inserted at index 1.
     */
    private static void insertByDepth(Vector sorted, Entity item) {
        int i = sorted.size();
        while (i > 0 && ((Entity) sorted.elementAt(i - 1)).getY() > item.getY()) {
            i--;
        }
        sorted.insertElementAt(item, i);
    }

    // Top: member, health and alert; bottom: action, ammo and guards down; a hint for 3 s.
    private static void drawHud(Graphics g, long now) {
        Actor actor = controlledActor;
        g.setClip(0, 0, 240, 378);
        fillArea(g, 0, 0, 240, 20, 0);
        font.drawText(g, texts[16 + actor.type], 4, 3, Graphics.TOP | Graphics.LEFT);
        fillArea(g, 100, 6, actor.health, 8, 0x00C000);
        if (alertedGuard != null) {
            font.drawText(g, texts[21], 236 - font.stringWidth(texts[21].toCharArray()), 3, Graphics.TOP | Graphics.LEFT);
        }
        fillArea(g, 0, 358, 240, 20, 0);
        font.drawText(g, texts[30 + Actor.actionMap[actor.type][actor.actionIndex]] + "  " + texts[23] + " " + actor.ammo, 4, 361, Graphics.TOP | Graphics.LEFT);
        font.drawText(g, killCount + "/" + guardCount, 236 - font.stringWidth((killCount + "/" + guardCount).toCharArray()), 361, Graphics.TOP | Graphics.LEFT);
        if (hudText != null && now - hudTextTime < 3000L) {
            fillArea(g, 0, 22, 240, textPalette.lineHeight * 2 + 4, 0x303030);
            textPalette.drawText(g, hudText.toCharArray(), 2, 24, 236, textPalette.lineHeight * 2 + 2, 17);
        }
        // Both dirty flags are cleared because the whole HUD was just redrawn.
        topDirty = false;
        bottomDirty = false;
    }
}
