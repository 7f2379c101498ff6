/*
 * Runs the whole game on one canvas. The constructor starts a thread whose run loop calls
 * paintFrame about every 66 ms; paintFrame turns key events into per-frame pressed and released
 * masks and calls updateAndDraw, a state machine keyed by the shared statics screenState, subState
 * and stateTicks. Packed resource files are read through one shared table and stream
 * (loadResourceTable, then seekResource or readResource) to fill texts, fonts, sprites, sounds and
 * animation banks. During play, actors gathered from actorSlots are updated and drawn through
 * StageView and Graphics3D, while action scripts and score events move the meter and overdrive
 * shown by the cached HUD. Settings, progress and best scores persist in one RMS record.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvasMain extends GameCanvas implements Runnable {

    // --- Language strings ---
    public static final String[] languageNames = {"English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol"};
    /**
     * These two arrays and languageNames are indexed by languageIndex and drawn by the language
     * screen (state 28). That screen runs before any text block is loaded, so its strings cannot
     * come from the texts_ resources.
     */
    public static final String[] promptTexts = {"Select your language", "S\u00e9lectionnez votre langue", "W\u00e4hle deine sprache", "Seleziona la lingua", "Selecciona tu idioma"};
    public static final String[] selectLabels = {"Select", "S\u00e9lectionner", "W\u00e4hlen", "Seleziona", "Seleccionar"};

    // --- Static state ---
    public static String[] localeCodes = {"en", "fr", "de", "it", "es"};
    /**
     * Indexes localeCodes and the arrays above. It chooses the texts_ resource, the HUD sprite
     * sheet sprites[languageIndex] and the LayoutTable columns. detectLocale sets it first, and
     * state 24 may then overwrite it with the saved value.
     */
    public static int languageIndex = 0;
    /**
     * Shared by the stage, Sprite3D and the character viewer. Each frame that draws 3D binds it to
     * the canvas Graphics, then flushes and releases it before 2D drawing goes on.
     */
    public static Graphics3D graphics3D = new Graphics3D();
    public static StageView currentStage;
    /**
     * State 24 runs on the first frame and builds the save defaults, palette and fonts. The value
     * -1 ends the run loop, which then saves and destroys the MIDlet.
     */
    public static int screenState = 24;
    public static Random random;
    public static Graphics canvasGraphics;
    public static InputStream resourceStream;
    /**
     * Frames since the last state change. updateAndDraw increments it before dispatching, so the
     * first frame of a state sees 1, and most one-off setup is keyed on stateTicks == 1.
     */
    public static int stateTicks = 0;
    /**
     * Shared by unrelated users. Script type 7 stores a camera position shifted left by 8 here,
     * and runTransition stores the intro sprite's frame width and height.
     */
    public static int cameraX;
    public static int cameraY;
    public static Actor playerActor;
    /**
     * Eleven shades built in state 24. Entry i blends the base colour toward black by (10 - i) *
     * 10 percent, so entry 10 is the unblended base colour and entry 0 is fully blended; menus use
     * 10 for highlights and 5 or 6 for plain text.
     */
    public static int[] palette;
    public static int levelIndex;
    /**
     * Sub-step of the current state. Values 1000 and 1001 are also written by runActionScript to
     * tell state 12 that the level has ended.
     */
    public static int subState;
    /**
     * Remembered item ids, one per menu depth. A submenu item's id is its selection + 1 plus the
     * parent id times 16; the low four bits later restore the cursor when the menu is left.
     */
    public static int[] menuPath;
    public static int menuDepth;
    public static int menuSelection;
    /**
     * Toggled by the menus and saved. In the code shown here it only decides whether script type
     * 20 popups are drawn.
     */
    public static boolean hapticsOn = true;
    /**
     * Arguments for the confirmation bar of state 23: [0] is the first of two label texts, [1] and
     * [2] are the action codes run for key -7 and key -6, [3] is the bar colour, and [4] is the
     * state that opened it.
     */
    public static int[] transitionArgs;
    /**
     * Holds a copy of the last type 2 script run (the level checkpoint). resetLevelState(true)
     * clears it.
     */
    public static int[] savedScript;
    /**
     * Snapshot of stats taken at a type 2 checkpoint. A partial reset or a retry copies it back
     * into stats.
     */
    public static int[] savedStats;
    /**
     * One best score per slot, with 65535 meaning no score yet. loadSaveRecord overwrites the last
     * slot with the sum of the others before saving.
     */
    public static int[] bestScores;
    /**
     * Per-level counters used by the results screen: [0] is play time (shown as minutes:seconds),
     * [4] counts meter overflows outside overdrive, [5] counts retries, [6] and [7] copy
     * meterTarget and the player timer when the level ends.
     */
    public static int[] stats;
    /**
     * Saved progress: [0] is how many levels the level chooser cycles through, [1] is cleared on
     * load, [2] is the last level started in normal play, [3] is 0 for normal play and 1 after the
     * level chooser, and [4] is bumped during startup.
     */
    public static int[] progress;
    /**
     * The meter value as shown. State 12 lets it fall toward meterTarget by
     * stageSpeeds[levelIndex] each frame but snaps it straight up when the target is higher. Score
     * events push it past the target for a while.
     */
    public static int meter;
    /**
     * The level the meter settles at, between 0 and 1000. updateHud floors it at 0, and state 12
     * forces overdrive when it goes past 1000.
     */
    public static int meterTarget;
    /**
     * Set when the meter overflows 1000. In state 12 the meter then drains every frame; when it
     * reaches 0 overdrive ends and calmGuards runs.
     */
    public static boolean overdrive = false;
    /**
     * Set by score event 3 when its condition holds. While it is true, state 12 repeats event 3
     * every frame; the meter-overflow branch of applyScoreEvent clears it.
     */
    public static boolean bonusFlag = false;
    /**
     * Twelve sheets: 0 to 8 come from spr2D (0 to 4 are the HUD sheets chosen by languageIndex, 5
     * the dialog cursors, 6 the splash, 7 the intro, 8 the title) and 9 to 11 are the three fonts.
     */
    public static SpriteSheet[] sprites;
    /**
     * Four buckets of 64 actor slots, allocated lazily by registerActor and dropped by the level
     * resets so that the next level registers into fresh arrays.
     */
    public static Actor[][] actorSlots;
    /**
     * Rebuilt every gameplay frame by collectActiveActors. Only the first activeActorCount entries
     * are current; later entries may hold actors from older frames.
     */
    public static Actor[] activeActors;
    public static int activeActorCount;
    /**
     * Per font, maps a character code to its frame in the font sheet. Codes that loadFontMetrics
     * never lists stay 0 and so draw frame 0.
     */
    public static short[][] glyphMaps;
    /**
     * Per font: [0] gap added after each glyph, [1] line height, [2] width of a space, [3] offset
     * subtracted from y when a glyph is drawn. Several screens overwrite [0][1] to change font 0's
     * line height.
     */
    public static short[][] glyphMetrics;
    /**
     * The colour last written into the font palette. The text drawers rebuild the palette only
     * when a different colour is asked for; setting this to 0 forces a rebuild for any non-zero
     * colour.
     */
    public static int textColor;
    /**
     * The text block loaded last. Its indices mean different strings depending on which block
     * loadTexts read, so each screen loads its own block before drawing.
     */
    public static byte[][] texts;
    /**
     * Popup or menu surface. Null means nothing to draw or that the title menu must rebuild it,
     * which is why the menu handlers clear it on every key.
     */
    public static TextSurface textBuffer = null;
    /**
     * Keeps the gameplay popup while the pause menu borrows textBuffer; drawSequence step 4 puts
     * it back.
     */
    public static TextSurface savedTextBuffer = null;
    /**
     * Frames left for the gameplay popup; renderFrame draws it and drops it at 0.
     */
    public static int popupTimer;
    /**
     * Last argument passed to TextSurface.drawTo when the popup or a dialog line is drawn.
     */
    public static int popupParam;
    public static int popupX;
    public static int popupY;
    /**
     * One entry per dialog line: [0] speaker (0 puts the text in the lower box), [1] text index,
     * [2] frames the line stays up.
     */
    public static byte[][] dialogEntries;
    /**
     * The dialog lines played by state 17 run from queueBase to queueBase + queueLength - 1;
     * queueIndex is the next one to show.
     */
    public static int queueBase;
    public static int queueLength;
    public static int queueIndex;
    /**
     * Countdown started by script type 21. A positive start value runs down to 0 and ends without
     * a dialog unless key -6 is pressed first; -1 goes below zero on the first frame and opens the
     * dialog at once.
     */
    public static int transitionTimer;
    /**
     * [0] is the dialog phase (0 setup, 1 opening, 2 showing lines, 3 closing); [1] is the box
     * size step in phases 1 and 3 and the frames left for the current line in phase 2.
     */
    public static int[] dialogState;
    /**
     * Level scripts indexed by id; element 0 is the opcode read by runActionScript, and a null
     * entry is skipped.
     */
    public static short[][] actionScripts;
    /**
     * Script ids at or above this value are built-in commands handled by the switch at the top of
     * runActionScript instead of actionScripts entries.
     */
    public static int scriptThreshold;
    /**
     * Command arguments indexed [row][levelIndex]. Rows 2, 3 and 4 are passed to executeCommand(1,
     * ...) by the score and knockout code.
     */
    public static short[][] actionTable = {
        {65, 65, 65, 65, 65},
        {67, 69, 68, 67, 68},
        {74, 77, 80, 75, 72},
        {76, 80, 85, 76, 73},
        {79, 86, 94, 77, 76},
    };
    public static boolean[] flagsTable = {false, false, false, false, false};
    public static byte[] levelCosts = {1, 2, 2, 1, 1, 2, 2, 2};
    public static byte[] levelCosts2 = {5, 5, 5, 5, 5, 5, 5, 5};
    /**
     * Meter gain per level for score event 2; event 1 adds half of it.
     */
    public static short[] scoreTable = {250, 250, 250, 300, 400, 300, 300, 250};
    /**
     * Per-level meter change per frame while it drains. The values are negative, so adding them
     * lowers the meter.
     */
    public static byte[] stageSpeeds = {-10, -10, -10, -7, -7, -10, -10, -10};
    /**
     * Per sound slot: true creates an AMR player, false a MIDI player.
     */
    public static boolean[] soundIsAmr = {true, true, true, true, false, true, false, true, false, false, false, false, false};
    /**
     * The id list the title menu currently shows; each entry is a text index in block 6.
     */
    public static byte[] menuItems = null;
    /**
     * Main menu text ids. Position p gives menu item id p + 1, which the confirm switch in state
     * 11 handles.
     */
    public static byte[] mainMenuIds = {7, 8, 9, 10, 12, 13, 15};
    public static byte[] optionMenuIds = {17, 18, 16};
    public static byte[] subMenuIds2 = {19, 16};
    /**
     * Submenu of main item 3. Its first four positions become item ids 49 to 52 (sound, music,
     * haptics, language), and the last is a back entry.
     */
    public static byte[] subMenuIds3 = {26, 27, 28, 14, 16};
    /**
     * Text ids of the eight result rows in the block loaded by drawResultsStep.
     */
    public static byte[] statLabelIds = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Y position of each result row, copied from LayoutTable for the current language when the
     * level is won.
     */
    public static short[] statY = new short[8];
    /**
     * Points per count for result rows 1 to 5. Row 6 multiplies its entry by the unused meter
     * share, row 7 uses its own formula with the same 50, and row 0 is not scaled.
     */
    public static short[] statScale = {0, -3, -5, -10, -15, -100, 100, 50};
    /**
     * Four credits pages; the largest count, 10, sizes the line surfaces that drawCredits
     * allocates.
     */
    public static byte[] introLines = {0, 10, 10, 8, 18, 10, 28, 5};
    /**
     * Credits text indices drawn in palette[10] instead of palette[6].
     */
    public static byte[] highlightIds = {0, 1, 4, 8, 10, 14, 18, 21, 26, 29};
    /**
     * Per selection in the character viewer, the value passed as the fifth Actor parameter.
     */
    public static byte[] characterIds = {9, 10, 12, 14, 15, 17, 18, 20};
    /**
     * Name of the resource file whose table is loaded. It is compared by reference, so only the
     * same String object counts as a hit.
     */
    public static String currentResourceName;
    public static int resourceCount;
    /**
     * Per entry, the byte offset measured from the end of the table header.
     */
    public static int[] resourceOffsets;
    /**
     * Table header length: 2 bytes of count plus 4 bytes per entry.
     */
    public static int resourceHeaderSize;
    /**
     * Per entry, the distance to the next entry's offset. The last entry is never filled and stays
     * 0.
     */
    public static int[] resourceSizes;
    /**
     * Portrait renderers of the dialog scene, made once the intro ends and moved and re-framed by
     * state 17.
     */
    public static SpriteRenderer playerCursor;
    public static SpriteRenderer opponentCursor;
    /**
     * Compared with the first eight typed characters on the authorization screen.
     */
    public static String inputBuffer = "";
    public static String serialCode = "";
    /**
     * Nine characters; the first eight are typed into, one position at a time.
     */
    public static String serialDigits = "         ";
    /**
     * Next character position to type, 0 to 8.
     */
    public static int serialPos = 0;
    /**
     * Flips each frame of the authorization screen so that the current position shows '-' on every
     * other frame.
     */
    public static int blinkToggle = 0;
    public static StringBuffer serialBuffer;
    public static String authorizationText = "This application needs\nan authorization code.\nFor instructions about\nhow to obtain it, please\n visit www.publisher.example.\n\nIf you already have the\ncode, please enter it\nbelow and press Next.";
    public static String nextLabel = "Next";
    public static String exitLabel = "Exit";
    /**
     * False freezes the HUD and, during gameplay, discards held keys. The level ends and script
     * type 4 change it.
     */
    public static boolean inputEnabled = true;
    /**
     * Set whenever a watched value changes; updateHud then redraws the matching cached strip once.
     */
    public static boolean hudDirty = true;
    public static boolean scoreDirty = true;
    /**
     * Two 128 by 12 surfaces holding the top and bottom HUD strips, redrawn only when dirty and
     * blitted every frame.
     */
    public static TextSurface hudLayer = new TextSurface(128, 12);
    public static TextSurface scoreLayer = new TextSurface(128, 12);
    public static SpriteRenderer stageRenderer;
    /**
     * Last values drawn into the HUD; -1 in every slot forces a full redraw.
     */
    public static int[] hudCache = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Set once all result rows have been computed, so that the next key press leaves the results
     * screen.
     */
    public boolean scoreDone;

    /**
     * Row number just finished in the count-up; the next frame plays the tick sound with this
     * value as its gain.
     */
    public int pressCount;
    /**
     * Result row currently counting, 0 to 8; 8 means every row is done and the total is shown.
     */
    public int attemptCount;
    /**
     * Value shown while the current result row counts up toward its stat.
     */
    public int scoreProgress;
    /**
     * Sum of scoreBreakdown, floored at 0; stored as the level's best score.
     */
    public int totalScore;
    /**
     * Points for each result row, filled as the rows finish.
     */
    public int[] scoreBreakdown;
    /**
     * Credits line surfaces, one per line of the largest page. They are released when the credits
     * end.
     */
    public TextSurface[] animLayers;
    /**
     * Tick at which the current credits page starts.
     */
    public int animBase;
    /**
     * Current credits page.
     */
    public int animIndex;

    /**
     * Music players, created on demand per track. closePlayers closes and clears every one that is
     * not playing.
     */
    public static Player[] midiPlayers;
    /**
     * Sound effect players, made at startup from the sounds file.
     */
    public static Player[] audioPlayers;
    public static boolean musicOn = true;
    public static boolean sfxOn = true;
    /**
     * Percentage applied to every music volume request.
     */
    public static int masterVolume = 100;
    /**
     * Gain of the sound effect started last. While any effect is playing, a new request with a
     * gain at or below it is refused.
     */
    public static int sfxPriority;

    // --- Input state ---
    public static int previousKeys;
    /**
     * Recomputed each frame in paintFrame: bits that turned on or off since the previous frame.
     */
    public static int justPressedKeys;
    public static int justReleasedKeys;
    /**
     * Written by the key callbacks on the event thread; paintFrame samples it.
     */
    private static int heldKeys;
    /**
     * Keys released before any frame saw them held. They are kept in heldKeys for one frame, so a
     * quick tap still counts once, and cleared after that frame.
     */
    private static int pressedKeys;
    public static long frameStartMillis;
    public static boolean paused = false;
    /**
     * Block loaded last by loadTexts; changeLanguage reloads it in the new language. -1 means no
     * block has been loaded yet.
     */
    private static int currentTextId = -1;

    /**
     * Stored in the last byte of the save record; the authorization screen sets it to 1 when it
     * accepts the entry.
     */
    private int clickCounter = 0;
    public Image logoImage = null;
    /**
     * Platform fonts used by the native-font screens: proportional face, bold, in large, medium
     * and small sizes.
     */
    public Font fontLarge = Font.getFont(64, 1, 16);
    public Font fontMedium = Font.getFont(64, 1, 0);
    public Font fontSmall = Font.getFont(64, 1, 8);

    static {
        "19371".length();
        short[] hudThresholds = {5, 5, 5, 5, 5};
        short[] statCaps = {4, 4, 4, 4, 4};
        byte[] levelTriggers = {2, 3, 3, 2, 2, 3, 3, 3};
        byte[] levelTriggers2 = {5, 5, 5, 5, 5, 5, 5, 5};
        byte[] pairValues = {6, 12};
        byte[] digitMapA = {10, 5, 13, 2, 14, 7, 11, 9};
        byte[] digitMapB = {2, 5, 4, 0, 6, 3, 7, 1};
        byte[] digitMapC = {3, 1, 5, 7, 4, 9, 2, 6};
        byte[] digitMapD = {3, 7, 0, 5, 2, 1, 4, 6};
    }

    /**
     * Sets up full-screen mode and the default language, then starts the frame thread; all further
     * work happens in run.
     */
    public GameCanvasMain() {
        // false keeps the key callbacks active; the game reads keys through them rather than
        // getKeyStates.
        super(false);
        ((Canvas) this).setFullScreenMode(true);

        // Runs before the thread starts so the language screen opens on the device locale; a saved
        // language read in state 24 replaces it.
        detectLocale();

        new Thread(this).start();
    }

    /**
     * Closes a resource stream and ignores any failure, then asks for garbage collection, since
     * large buffers come and go around resource reads.
     */
    private static void closeStream(InputStream input) {
        try {
            input.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * One level-loading step per call, driven by state 15 as handleCommand(stateTicks - 3) so the
     * work spreads over frames. Only step 3 returns true, which tells state 15 that loading is
     * complete; other values do nothing.
     */
    public final boolean handleCommand(int commandId) {
        switch (commandId) {
            // Loads the level's animation bank, slot 1 + levelIndex, from the same-numbered entry
            // of the actions file.
            case 0:
                System.gc();
                loadResourceTable("actions");
                seekResource(1 + levelIndex);
                Actor.loadAnimBank(resourceStream, 1 + levelIndex);
                closeStream(resourceStream);
                System.gc();
                break;
            // Releases the old figures and stage before building the new StageView, so both are
            // never held at once.
            case 1:
                StageView.releaseFigures();
                if (currentStage != null) {
                    currentStage.collectGarbage();
                }
                currentStage = new StageView();
                currentStage.loadLevel(levelIndex);
                break;
            case 2:
                StageView.loadFigures();
                break;
            // Loads level texts (block levelIndex) and points the camera at the player, if one was
            // created by the level.
            case 3:
                loadTexts(0 + levelIndex);
                if (playerActor != null) {
                    currentStage.followObject(playerActor);
                }
                return true;
        }
        return false;
    }

    /**
     * Rebuilds the stage and level texts for a retry. Animation banks and figures stay loaded; the
     * caller, state 22, has already reset the per-level state.
     */
    public final void restartLevel() {
        currentStage.collectGarbage();
        currentStage = null;
        System.gc();
        currentStage = new StageView();
        currentStage.loadLevel(levelIndex);
        loadTexts(0 + levelIndex);
        currentStage.followObject(playerActor);
        System.gc();
    }

    /**
     * Draws one gameplay frame. The background is drawn with the 2D projection, layer 1 with the
     * 3D one, then each active actor's collide with the stage position, then layer 0 in 3D. The
     * HUD and popup are drawn after Graphics3D is released so they lie on top.
     */
    public static final void renderFrame(Graphics graphics) {
        graphics3D.bind(graphics);
        currentStage.g3d = graphics3D;
        Sprite3D.graphics3D = graphics3D;
        // Read before setProjection changes anything, so every actor receives the same map
        // position this frame.
        int viewX = currentStage.mapX;
        int viewY = currentStage.mapY;
        int viewZ = currentStage.mapZ;
        currentStage.setProjection(false);
        currentStage.drawBackground(graphics);
        currentStage.setProjection(true);
        currentStage.renderLayer(1);
        // Sprite3D takes its projection, effect and transform from the stage right after the 3D
        // pass, so the actor pass draws with the same settings.
        Sprite3D.figureLayout = currentStage.projection;
        Sprite3D.effect3D = currentStage.effect;
        Sprite3D.affineTrans = currentStage.projTrans;
        currentStage.setProjection(false);
        for (int i = 0; i < activeActorCount; i++) {
            if (activeActors[i] != null) {
                activeActors[i].collide(viewX, viewY, viewZ);
            }
        }
        currentStage.setProjection(true);
        currentStage.renderLayer(0);
        currentStage.advanceAnimation();
        graphics3D.flush();
        graphics3D.release(graphics);
        // The HUD and popup are 2D, so they come after graphics3D.release; drawing them before it
        // would let the 3D flush cover them.
        updateHud();
        // Popup text stays on screen for popupTimer frames
        if (textBuffer != null) {
            textBuffer.drawTo(canvasGraphics, popupX, popupY, popupParam);
            popupTimer--;
            if (popupTimer <= 0) {
                textBuffer = null;
            }
        }
    }

    /**
     * Called when the canvas is hidden. It stops the frame loop's work and music, and during
     * gameplay with no level end pending it switches to the pause menu, so play is paused when the
     * canvas is shown again.
     */
    public final void hideNotify() {
        try {
            paused = true;
            // Only state 12 with subState 0 moves to the pause menu; subState 1000 or 1001 means
            // the level is already ending and is left as is.
            if (screenState == 12) {
                if (subState == 0) {
                    screenState = 16;
                }
            } else if (screenState != 16 && screenState != 11) {
                subState = 0;
            }
            stopAllPlayers();
        } catch (Exception ex) {
        }
    }

    /**
     * Called when the canvas is shown again. Every key mask is cleared so keys held across the
     * interruption do not fire as new presses.
     */
    public final void showNotify() {
        try {
            SpriteSheet.graphics = canvasGraphics;
            System.out.println("Show notify " + screenState + " " + subState);
            paused = false;
            pressedKeys = 0;
            heldKeys = 0;
            justReleasedKeys = 0;
            justPressedKeys = 0;
            previousKeys = 0;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Reads only the header of a packed resource file: a 2-byte little-endian count, then one
     * 4-byte little-endian offset per entry. Data is read later by seekResource, which reopens the
     * file. Example: count 3 gives a 14-byte header; offsets 0, 100 and 250 give sizes 100, 150
     * and 0.
     */
    public static final boolean loadResourceTable(String name) {
        // Reference comparison. Literal names such as "actions" hit this cache; a name built at
        // run time, such as "texts_" + code, is a new object, so its header is read again.
        if (name == currentResourceName) {
            return true;
        }
        currentResourceName = name;
        try {
            resourceStream = ResourceLoader.open(name);
            // Bytes are masked with 0xFF before shifting so each one counts as unsigned; the low
            // byte comes first.
            resourceCount = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
            // Count << 2 is the four bytes per offset; for example, 8 entries give 2 + 32 = 34.
            resourceHeaderSize = 2 + (resourceCount << 2);
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8
                        | ((resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24);
                if (i != 0) {
                    // Each size is the next offset minus this one, so entries must be stored in
                    // offset order; the final entry has no successor and keeps size 0.
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }
            // The header stream is closed at once. Every later read reopens the file through
            // seekResource, so the table stays valid without an open stream.
            resourceStream.close();
            resourceStream = null;
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns entry index of the current table as bytes, into the given buffer or into a new one
     * of the recorded size. It returns null for an index out of range; a read failure returns the
     * buffer as far as it was filled.
     */
    public static final byte[] readResource(int index, byte[] buffer) {
        if (index >= 0 && index < resourceCount) {
            seekResource(index);
            try {
                if (buffer == null) {
                    buffer = new byte[resourceSizes[index]];
                }
                new DataInputStream(resourceStream).readFully(buffer);
            } catch (Exception ex) {
            }
            // seekResource left resourceStream open on the entry, so it is closed here once the
            // bytes are in memory.
            closeStream(resourceStream);
            System.gc();
            return buffer;
        }
        return null;
    }

    /**
     * Reopens the current table's file and skips past the header to the entry's start, leaving
     * resourceStream there for the caller, who must close it. Out-of-range indices leave
     * resourceStream unchanged.
     */
    public static final void seekResource(int index) {
        if (index >= 0 && index < resourceCount) {
            try {
                resourceStream = ResourceLoader.open(currentResourceName);
                resourceStream.skip(resourceOffsets[index] + resourceHeaderSize);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Order matters: anim bank 0 is loaded before any actor exists, and progress[4] is advanced
     * twice as startup progress.
     */
    public final void initGame() {
        // Level offsets come first; the rest only sets up arrays and defaults, then loads data
        // that later screens expect to exist.
        StageView.loadLevelOffsets();
        transitionArgs = new int[5];
        random = new Random();
        menuPath = new int[10];
        stats = new int[9];
        savedStats = new int[9];
        // bestScores and progress may already hold saved values from state 24, so they are only
        // created here when missing.
        if (bestScores == null) {
            bestScores = new int[2];
            for (int i = 0; i < 2; i++) {
                bestScores[i] = 65535;
            }
        }
        if (progress == null) {
            progress = new int[5];
        }
        levelIndex = 0;
        menuItems = mainMenuIds;
        // Forces progress[0] to 1 and progress[3] to 1 even after a load, so the chooser starts
        // with one level and play starts in chooser mode until the first menu item clears it.
        progress[0] = 1;
        progress[4]++;
        progress[3] = 1;
        // Twenty-one bank slots. Slot 0 is shared and loaded here; the level slots 1 + level, 6 +
        // level and 16 + level are freed by resetLevelState and refilled during level load.
        Actor.animBanks = new byte[21][][];
        // Must run before seekResource, since the current table could belong to another file after
        // earlier loads.
        loadResourceTable("actions");
        seekResource(0);
        Actor.loadAnimBank(resourceStream, 0);
        closeStream(resourceStream);
        if (activeActors == null) {
            activeActors = new Actor[64];
        }
        loadSounds();
        progress[4]++;
        loadLogo();
    }

    /**
     * Advances and draws one frame of the current screen. Each case either draws and waits for
     * input or for a tick count, or sets screenState and resets stateTicks to hand over to the
     * next case. Most shared statics above are read and written here.
     */
    public final void updateAndDraw(Graphics graphics) {
        canvasGraphics = graphics;
        stateTicks++;
        SpriteSheet.graphics = graphics;
        switch (screenState) {
            // Boot screen: tick 1 paints a message, tick 2 loads every texture, ticks 3 to 15 only
            // wait, and tick 16 moves to state 1.
            case 0:
                if (stateTicks == 1) {
                    // A 128 by 30 surface is drawn once at y 130 and then dropped.
                    textBuffer = new TextSurface(128, 30, -16777216);
                    textBuffer.drawTo(canvasGraphics, 0, 130, 20);
                    textBuffer = null;
                    System.gc();
                    SpriteSheet.graphics = canvasGraphics;
                    // Block 5 holds the boot messages; texts[0] is the one drawn below.
                    loadTexts(5);
                    canvasGraphics.setColor(-16777216);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.fillRect(0, 0, 128, 160);
                    drawTextAt(texts[0], 0, 64, 80, -8063348, 3);
                    return;
                }
                if (stateTicks == 2) {
                    TextureBank.loadAll();
                    return;
                }
                if (stateTicks >= 16) {
                    stateTicks = 0;
                    screenState = 1;
                    return;
                }
                break;
            // Tick 1 loads the tileset and shows the second boot message; the next frame loads the
            // 2D sprites and moves to state 2.
            case 1:
                if (stateTicks == 1) {
                    SpriteSheet.graphics = canvasGraphics;
                    canvasGraphics.setColor(-16777216);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.fillRect(0, 0, 128, 160);
                    StageView.loadTileset();
                    drawTextAt(texts[1], 0, 64, 80, -8063348, 3);
                    return;
                }
                loadSprites();
                stateTicks = 0;
                screenState = 2;
                return;
            // Runs once: the figure sprite offsets are read before initGame, which loads the
            // shared animation bank and the sounds.
            case 2:
                menuSelection = 0;
                stateTicks = 0;
                FigureSprite.readSpriteOffsets();
                initGame();
                screenState = 5;
                return;
            // Splash: sprite 6 is centred on tick 1 and shown until tick 16, then freed before the
            // sound prompt (state 27).
            case 3:
                if (stateTicks == 1) {
                    SpriteSheet.graphics = canvasGraphics;
                    canvasGraphics.setColor(-16777216);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.fillRect(0, 0, 128, 160);
                    drawTextAt(texts[3], 0, 64, 134, -1, 17);
                    sprites[6].selectFrame(0);
                    // Subtraction binds before the shift, so this is (128 - width) >> 1; a
                    // 100-pixel frame lands at x 14.
                    sprites[6].draw(0, 128 - SpriteSheet.frameWidth >> 1, 160 - SpriteSheet.frameHeight >> 1, 0);
                    return;
                }
                if (stateTicks >= 16) {
                    sprites[6] = null;
                    System.gc();
                    stateTicks = 0;
                    screenState = 27;
                    return;
                }
                break;
            // Loads the figure sprites, then goes on to the splash.
            case 5:
                FigureSprite.loadSprites();
                stateTicks = 0;
                subState = 0;
                screenState = 3;
                return;
            // Plays the intro until runTransition reports it finished, then makes the two dialog
            // cursors and opens the title menu.
            case 10:
                if (runTransition(stateTicks)) {
                    playerCursor = new SpriteRenderer(sprites[5]);
                    opponentCursor = new SpriteRenderer(sprites[5]);
                    screenState = 11;
                    sprites[7] = null;
                    System.gc();
                    stateTicks = 0;
                    subState = 0;
                    return;
                }
                break;
            // Title menu. subState -1 asks for a full repaint, 0 resets the menu and music, and 10
            // is the steady drawing step.
            case 11:
                // Only the repaint happens on this frame, and subState becomes 0 so the next frame
                // runs the reset step.
                if (subState == -1) {
                    subState = 0;
                    drawTitleScreen(-1);
                    return;
                }
                // Step 0 returns true once its reset is done; from then on every frame uses step
                // 10.
                if (drawTitleScreen(subState)) {
                    subState = 10;
                }
                // 0x8002 is key -2 or the '8' key and moves the cursor to the next entry, wrapping
                // to the top; 0x201 below is key -1 or '2' and moves back.
                if ((justPressedKeys & 0x8002) != 0) {
                    playSfxMusicDuck(1, 100, 0);
                    textBuffer = null;
                    if (++menuSelection >= menuItems.length) {
                        menuSelection = 0;
                    }
                }
                if ((justPressedKeys & 0x201) != 0) {
                    playSfxMusicDuck(1, 100, 0);
                    textBuffer = null;
                    if (--menuSelection < 0) {
                        menuSelection = menuItems.length - 1;
                    }
                }
                // 0x804 is key -3 or '4'. Left is only handled inside a submenu, since main menu
                // items have no value to change.
                if ((justPressedKeys & 0x804) != 0 && menuDepth > 0) {
                    // Menu item id: selection + 1 plus the parent item shifted by one hex digit
                    int item;
                    // Item 49 is the sound toggle, so the click is skipped for it; its own case
                    // plays the click only once sound is back on.
                    if ((item = menuSelection + 1 + menuPath[menuDepth - 1] * 16) != 49) {
                        playSfxMusicDuck(1, 100, 0);
                    }
                    textBuffer = null;
                    switch (item) {
                        case 49:
                            sfxOn = !sfxOn;
                            if (sfxOn) {
                                playSfxMusicDuck(1, 100, 0);
                            }
                            break;
                        case 50:
                            musicOn = !musicOn;
                            if (!musicOn) {
                                stopAllPlayers();
                            }
                            break;
                        case 51:
                            hapticsOn = !hapticsOn;
                            break;
                        case 52:
                            changeLanguage(-1);
                            break;
                        // 113 and 289 are level chooser entries (289 = 18 * 16 + 1). Stepping left
                        // wraps from level 0 to progress[0] - 1, for example to 2 when progress[0]
                        // is 3.
                        case 113:
                        case 289:
                            if (--levelIndex < 0) {
                                levelIndex = progress[0] - 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // 0x2008 is key -4 or '6'. It mirrors the left handler, with language and level
                // stepping forward.
                if ((justPressedKeys & 0x2008) != 0) {
                    playSfxMusicDuck(1, 100, 0);
                    if (menuDepth > 0) {
                        textBuffer = null;
                        switch (menuSelection + 1 + menuPath[menuDepth - 1] * 16) {
                            case 49:
                                sfxOn = !sfxOn;
                                break;
                            case 50:
                                musicOn = !musicOn;
                                if (!musicOn) {
                                    stopAllPlayers();
                                }
                                break;
                            case 51:
                                hapticsOn = !hapticsOn;
                                break;
                            case 52:
                                changeLanguage(1);
                                break;
                            case 113:
                            case 289:
                                if (++levelIndex >= progress[0]) {
                                    levelIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // 0x401010 is key -5, '5' or key -7. Confirm stores the chosen id for this depth
                // and acts on it; the code after the switch enters the next depth or returns to
                // the parent.
                if ((justPressedKeys & 0x401010) != 0) {
                    textBuffer = null;
                    menuPath[menuDepth] = menuSelection + 1;
                    if (menuDepth > 0) {
                        menuPath[menuDepth] += menuPath[menuDepth - 1] * 16;
                    }
                    // Clears the slot of the next depth so that a submenu entered now starts with
                    // its cursor on the first entry.
                    menuPath[menuDepth + 1] = 0;
                    transitionArgs[4] = 11;
                    switch (menuPath[menuDepth]) {
                        // Main item 1 starts normal play: progress[3] = 0 turns on level
                        // advancing, the title sprite is freed and state 29 shows the start screen
                        // at level 0.
                        case 1:
                            menuItems = optionMenuIds;
                            resetLevelState(true);
                            runActionScript(1003, (Actor) null);
                            progress[3] = 0;
                            screenState = 29;
                            sprites[8] = null;
                            System.gc();
                            stateTicks = 0;
                            levelIndex = 0;
                            subState = 0;
                            break;
                        // Main item 2 saves (which recomputes the score total) and shows the best
                        // scores.
                        case 2:
                            loadSaveRecord(true);
                            screenState = 18;
                            stateTicks = 0;
                            break;
                        // Main item 3 opens the sound submenu; the depth increment after the
                        // switch makes its entries ids 49 to 53.
                        case 3:
                            menuItems = subMenuIds3;
                            break;
                        case 4:
                            screenState = 21;
                            stateTicks = 0;
                            subState = 0;
                            break;
                        case 5:
                            screenState = 20;
                            stateTicks = 0;
                            subState = 0;
                            break;
                        // Main item 6 asks for confirmation in state 23: key -7 runs action 1
                        // (save and, coming from state 11, quit) and key -6 runs action 2 (back to
                        // the title).
                        case 6:
                            loadSaveRecord(true);
                            screenState = 23;
                            stateTicks = 0;
                            transitionArgs[0] = 0;
                            transitionArgs[1] = 1;
                            transitionArgs[2] = 2;
                            transitionArgs[3] = palette[10];
                            transitionArgs[4] = 11;
                            break;
                        case 7:
                            openPortalUrl();
                            break;
                        // Item 18 opens the level chooser and marks chooser play, so finishing a
                        // level does not advance levelIndex.
                        case 18:
                            progress[3] = 1;
                            menuItems = subMenuIds2;
                            break;
                        // Toggles act in place: menuDepth is lowered here so that the increment
                        // after the switch leaves the depth unchanged.
                        case 49:
                            menuDepth--;
                            sfxOn = !sfxOn;
                            break;
                        case 50:
                            menuDepth--;
                            musicOn = !musicOn;
                            if (!musicOn) {
                                stopAllPlayers();
                            }
                            break;
                        case 51:
                            menuDepth--;
                            hapticsOn = !hapticsOn;
                            break;
                        case 52:
                            menuDepth--;
                            changeLanguage(1);
                            break;
                        case 113:
                        case 289:
                            runActionScript(1003, (Actor) null);
                            screenState = 15;
                            stateTicks = 0;
                            break;
                        // Any other id backs out. Leaving the top submenu sets menuDepth to -1 so
                        // that the increment below returns it to 0 with the main list.
                        default:
                            // The back sound uses gain 1, so while it plays the confirm sound
                            // requested below with gain 0 is refused by playSfx.
                            playSfx(11, 1, 100, 1);
                            menuDepth--;
                            if (menuDepth <= 0) {
                                menuDepth = -1;
                                menuItems = mainMenuIds;
                                break;
                            }
                            loadSaveRecord(true);
                            // menuDepth drops a second time here. After the increment it points at
                            // the parent depth, whose stored id selects the parent list.
                            switch (menuPath[--menuDepth]) {
                                case 1:
                                    menuItems = optionMenuIds;
                                    break;
                                case 3:
                                    menuItems = subMenuIds3;
                                    break;
                                default:
                                    menuItems = mainMenuIds;
                                    break;
                            }
                            break;
                    }
                    playSfx(10, 1, 100, 0);
                    // Enters the next depth, or after a back-out returns to the parent depth.
                    menuDepth++;
                    // A non-zero stored id means the cursor returns to the entry that opened the
                    // submenu: id 3 puts it back on position 2, and id 18 on position 1 (18 & 0xF
                    // = 2).
                    if (menuPath[menuDepth] != 0) {
                        menuSelection = (menuPath[menuDepth] & 0xF) - 1;
                        return;
                    }
                    // A freshly entered submenu starts at its first entry, except under parent 6,
                    // which keeps the cursor as it was.
                    if (menuPath[menuDepth - 1] != 6) {
                        menuSelection = 0;
                        return;
                    }
                }
                break;
            // Gameplay frame: timers, meter, the dialog countdown, camera, actor updates,
            // rendering, then checks for level end and pause.
            case 12:
                // One time unit every 16 frames while the player has control; the HUD and results
                // show it as minutes and seconds.
                if ((stateTicks & 0xF) == 0 && inputEnabled) {
                    stats[0]++;
                }
                if (bonusFlag) {
                    applyScoreEvent(playerActor, 3);
                }
                // During overdrive the meter drains by the stage speed each frame. Level 3's -7
                // empties a full 1000 in 143 frames, and calmGuards runs at the end.
                if (overdrive) {
                    if (meter <= 0) {
                        overdrive = false;
                        calmGuards();
                    } else {
                        meter += stageSpeeds[levelIndex];
                    }
                } else if (meter > meterTarget) {
                    meter += stageSpeeds[levelIndex];
                } else {
                    meter = meterTarget;
                }
                if (meterTarget > 1000) {
                    meter = 1000;
                    meterTarget = 1000;
                    overdrive = true;
                }
                // Every 16th value of the countdown plays a warning sound and vibrates.
                if (transitionTimer != 0) {
                    if ((transitionTimer & 0xF) == 0) {
                        playSfx(9, 1, 100, 0);
                        vibrate(500, 500);
                    }
                    transitionTimer--;
                    // The dialog opens when the countdown drops below zero or on key -6; the music
                    // players are closed before the dialog scene.
                    if (transitionTimer < 0 || (justPressedKeys & 0x200000) != 0) {
                        loadDialogs(levelIndex);
                        transitionTimer = 0;
                        if (dialogState == null) {
                            dialogState = new int[2];
                        }
                        dialogState[0] = 0;
                        screenState = 17;
                        runActionScript(1003, (Actor) null);
                    }
                }
                // The camera and view bounds are updated before collecting actors, so the active
                // set matches the area drawn this frame.
                currentStage.updateCameraFollow(playerActor);
                currentStage.computeViewBounds();
                collectActiveActors();
                // Actors write nearestDist/nearestAbsDy during update. -1 marks "none" for this
                // frame.
                Actor.nearestDist = -1;
                Actor.nearestAbsDy = -1;
                for (int i = 0; i < activeActorCount; i++) {
                    if (activeActors[i] != null) {
                        activeActors[i].update();
                    }
                }
                if (playerActor.kind == 1 && (playerActor.stateFlags & 0x200) != 0) {
                    playerActor.updateFollower();
                }
                // Keeps only the direction of the nearest target: positive becomes 1, and zero or
                // negative becomes -1.
                Actor.nearestDx = Actor.nearestDx > 0 ? 1 : -1;
                Actor.nearestDy = Actor.nearestDy > 0 ? 1 : -1;
                // Clamps the nearest distance values to fixed limits, so that readers of these
                // statics never see larger values.
                if (Actor.nearestDist > 256000) {
                    Actor.nearestDist = 256000;
                }
                if (Actor.nearestAbsDy > 128000) {
                    Actor.nearestAbsDy = 128000;
                }
                renderFrame(graphics);
                // Animations step after the frame is drawn, so each frame shows the pose that
                // update chose; actors with flag 0x20 are skipped.
                for (int i = 0; i < activeActorCount; i++) {
                    if (activeActors[i] != null && (activeActors[i].stateFlags & 0x20) == 0) {
                        activeActors[i].stepAnimation();
                    }
                }
                // Script 1000 signals a win: the per-language result row positions are copied,
                // then the results screen starts with input frozen.
                if (subState == 1000) {
                    runActionScript(1003, (Actor) null);
                    statY[0] = (short) (LayoutTable.heights[languageIndex] + 4);
                    statY[1] = (short) LayoutTable.labelY[languageIndex];
                    statY[2] = (short) LayoutTable.iconX[languageIndex];
                    statY[3] = (short) LayoutTable.iconY[languageIndex];
                    statY[4] = (short) LayoutTable.valueX[languageIndex];
                    statY[5] = (short) LayoutTable.valueY[languageIndex];
                    statY[6] = (short) LayoutTable.buttonX[languageIndex];
                    statY[7] = (short) LayoutTable.buttonY[languageIndex];
                    screenState = 13;
                    stateTicks = 0;
                    inputEnabled = false;
                    return;
                }
                // Script 1001 or 1010 set stateTicks to 48, so this check passes two frames later
                // and then opens the game over sequence.
                if (subState == 1001) {
                    if (stateTicks >= 50) {
                        runActionScript(1003, (Actor) null);
                        screenState = 14;
                        stateTicks = 0;
                        inputEnabled = false;
                        return;
                    }
                    break;
                }
                // Key -7 pauses: music players are closed and the pause menu starts from its setup
                // step.
                if ((justPressedKeys & 0x400000) != 0) {
                    runActionScript(1003, (Actor) null);
                    subState = 0;
                    screenState = 16;
                    return;
                }
                break;
            // Results screen until drawResultsStep finishes, then the level state is reset and the
            // next screen is the end screen (state 30).
            case 13:
                if (drawResultsStep(stateTicks)) {
                    resetLevelState(true);
                    // Only normal play advances the level; chooser play (progress[3] == 1) replays
                    // the same index.
                    if (progress[3] == 0) {
                        levelIndex++;
                    }
                    // Raises the chooser range: after finishing level index 2 in normal play,
                    // levelIndex is 3 and progress[0] becomes at least 3.
                    if (progress[0] < levelIndex) {
                        progress[0] = levelIndex;
                    }
                    loadTexts(6);
                    screenState = 30;
                    stateTicks = 0;
                    subState = 0;
                    return;
                }
                break;
            // After the game over animation, state 23 asks what to do: key -7 runs action 0 (reset
            // and go to the start screen) and key -6 runs action 1, which with [4] = 14 saves and
            // shows state 31.
            case 14:
                if (drawGameOverStep(stateTicks)) {
                    screenState = 23;
                    stateTicks = 0;
                    transitionArgs[0] = 2;
                    transitionArgs[1] = 0;
                    transitionArgs[2] = 1;
                    transitionArgs[3] = -65536;
                    transitionArgs[4] = 14;
                    return;
                }
                break;
            // Level load. Tick 1 shows the level banner and saves; later ticks reveal the header
            // text and run one handleCommand step each frame.
            case 15:
                if (stateTicks == 1) {
                    showLevelClear();
                    loadSaveRecord(true);
                    return;
                }
                canvasGraphics.setClip(0, 0, 128, 160);
                // The clip widens each frame to reveal the text from the left: with a 10-byte text
                // and line height 12, tick 4 shows (3 * 10 * 12) / 8 = 45 pixels.
                canvasGraphics.clipRect(0, 0, (stateTicks - 1) * texts[32].length * glyphMetrics[0][1] / 8, 160);
                drawTextAt(texts[32], 0, 0, 0, palette[10], 20);
                // stateTicks - 3 maps tick 3 to step 0 and tick 6 to step 3; tick 2 passes -1,
                // which does nothing.
                if (handleCommand(stateTicks - 3)) {
                    System.gc();
                    // All key state is cleared so that keys used on the loading screens do not act
                    // on the first gameplay frame.
                    pressedKeys = 0;
                    heldKeys = 0;
                    justReleasedKeys = 0;
                    justPressedKeys = 0;
                    previousKeys = 0;
                    subState = 0;
                    screenState = 12;
                    canvasGraphics.setColor(-16777216);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.fillRect(0, 0, 128, 160);
                    return;
                }
                break;
            // Pause menu. drawSequence runs step 0 (build), step 1 (open animation, 5 ticks), then
            // step 2 each frame; step 4 restores the popup and returns to play.
            case 16:
                if (drawSequence(subState)) {
                    if (subState == 4) {
                        subState = 0;
                        loadTexts(0 + levelIndex);
                        hudDirty = true;
                        scoreDirty = true;
                        screenState = 12;
                        return;
                    }
                    subState++;
                }
                // Seven entries, 0 to 6, with wrap-around in both directions.
                if ((justPressedKeys & 0x201) != 0) {
                    playSfxMusicDuck(1, 100, 0);
                    if (--menuSelection < 0) {
                        menuSelection = 6;
                    }
                }
                if ((justPressedKeys & 0x8002) != 0) {
                    playSfxMusicDuck(1, 100, 0);
                    if (++menuSelection >= 7) {
                        menuSelection = 0;
                    }
                }
                // 0x280C is key -3, -4, '4' or '6'. Left or right changes the toggles in place,
                // and the language steps back only for the left keys (0x804).
                if ((justPressedKeys & 0x280C) != 0) {
                    playSfxMusicDuck(1, 100, 0);
                    switch (menuSelection) {
                        case 2:
                            sfxOn = !sfxOn;
                            break;
                        case 3:
                            musicOn = !musicOn;
                            if (!musicOn) {
                                stopAllPlayers();
                            }
                            break;
                        case 4:
                            hapticsOn = !hapticsOn;
                            break;
                        case 5:
                            changeLanguage((justPressedKeys & 0x804) != 0 ? -1 : 1);
                            hudDirty = true;
                            scoreDirty = true;
                            updateHud();
                            break;
                        default:
                            break;
                    }
                }
                // Confirm. The shared transitionArgs setup means that in state 23 key -6 always
                // runs action 4, which reopens this menu.
                if ((justPressedKeys & 0x401010) != 0) {
                    textColor = 0;
                    transitionArgs[0] = 0;
                    transitionArgs[2] = 4;
                    transitionArgs[3] = palette[10];
                    transitionArgs[4] = 16;
                    // Entry 0 resumes, entry 1 confirms ending the level (action 0), entries 2 to
                    // 5 toggle, and entry 6 confirms leaving (action 1, which from state 16 saves
                    // and shows state 31).
                    switch (menuSelection) {
                        case -1:
                            playSfx(10, 1, 100, 0);
                            screenState = 23;
                            stateTicks = 0;
                            transitionArgs[1] = 2;
                            break;
                        case 0:
                            playSfx(11, 1, 100, 0);
                            loadTexts(0 + levelIndex);
                            subState = 4;
                            break;
                        case 1:
                            playSfx(10, 1, 100, 0);
                            screenState = 23;
                            stateTicks = 0;
                            transitionArgs[1] = 0;
                            break;
                        case 2:
                            playSfxMusicDuck(1, 100, 0);
                            sfxOn = !sfxOn;
                            break;
                        case 3:
                            playSfxMusicDuck(1, 100, 0);
                            musicOn = !musicOn;
                            if (!musicOn) {
                                stopAllPlayers();
                            }
                            break;
                        case 4:
                            playSfxMusicDuck(1, 100, 0);
                            hapticsOn = !hapticsOn;
                            break;
                        case 5:
                            changeLanguage(1);
                            hudDirty = true;
                            scoreDirty = true;
                            updateHud();
                            break;
                        case 6:
                            playSfx(10, 1, 100, 0);
                            screenState = 23;
                            stateTicks = 0;
                            transitionArgs[1] = 1;
                            break;
                        default:
                            break;
                    }
                    // Held and previous masks are cleared, so the confirm key is forgotten until
                    // the device sends a new press or repeat event.
                    pressedKeys = 0;
                    heldKeys = 0;
                    justReleasedKeys = 0;
                    justPressedKeys = 0;
                    previousKeys = 0;
                    loadSaveRecord(true);
                    return;
                }
                break;
            // Dialog scene: two framed boxes grow, show the queued lines in turn, then shrink
            // before gameplay resumes.
            case 17:
                // Key -6 in the showing phase jumps to the end of the queue; any other key ends
                // the current line early.
                if ((justPressedKeys & 0x200000) != 0) {
                    if (dialogState[0] == 2) {
                        queueIndex = queueBase + queueLength;
                        dialogState[1] = 0;
                        textBuffer = null;
                    }
                } else if (justPressedKeys != 0 && dialogState[0] == 2) {
                    dialogState[1] = 0;
                }
                // Setup phase: the portraits are placed and framed, and the opening animation
                // starts from size 0.
                if (dialogState[0] == 0) {
                    playerCursor.setPosition(256, 33536);
                    opponentCursor.setPosition(24576, 16896);
                    playerCursor.setFrameIndex(3);
                    opponentCursor.setFrameIndex(2);
                    dialogState[0] = 1;
                    dialogState[1] = 0;
                }
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 128, 160);
                canvasGraphics.setColor(palette[5]);
                canvasGraphics.drawLine(0, 13, 128, 13);
                canvasGraphics.drawLine(0, 147, 128, 147);
                canvasGraphics.drawRect(95, 29, 32, 38);
                canvasGraphics.drawRect(0, 94, 32, 38);
                // Opening: both boxes grow over ten frames, 90 * n / 10 by 62 * n / 10, so at n =
                // 5 each is 45 by 31.
                if (dialogState[0] == 1) {
                    canvasGraphics.setColor(palette[5]);
                    canvasGraphics.drawRect(2, 16, 90 * dialogState[1] / 10, 62 * dialogState[1] / 10);
                    canvasGraphics.drawRect(35, 82, 90 * dialogState[1] / 10, 62 * dialogState[1] / 10);
                    canvasGraphics.setColor(palette[1]);
                    canvasGraphics.fillRect(3, 17, 90 * dialogState[1] / 10 - 1, 62 * dialogState[1] / 10 - 1);
                    canvasGraphics.fillRect(36, 83, 90 * dialogState[1] / 10 - 1, 62 * dialogState[1] / 10 - 1);
                    if (dialogState[1] < 10) {
                        if (dialogState[1] == 2) {
                            playSfx(10, 1, 100, 0);
                        }
                        dialogState[1]++;
                        if (dialogState[1] == 10) {
                            dialogState[0] = 2;
                            dialogState[1] = 0;
                        }
                    }
                } else if (dialogState[0] == 3) {
                    canvasGraphics.setColor(palette[5]);
                    canvasGraphics.drawRect(2, 16, 90 * dialogState[1] / 10, 62 * dialogState[1] / 10);
                    canvasGraphics.drawRect(35, 82, 90 * dialogState[1] / 10, 62 * dialogState[1] / 10);
                    canvasGraphics.setColor(palette[1]);
                    canvasGraphics.fillRect(3, 17, 90 * dialogState[1] / 10 - 1, 62 * dialogState[1] / 10 - 1);
                    canvasGraphics.fillRect(36, 83, 90 * dialogState[1] / 10 - 1, 62 * dialogState[1] / 10 - 1);
                    if (dialogState[1] > 0) {
                        dialogState[1]--;
                        if (dialogState[1] == 0) {
                            loadTexts(0 + levelIndex);
                            screenState = 12;
                            pressedKeys = 0;
                            heldKeys = 0;
                            justReleasedKeys = 0;
                            justPressedKeys = 0;
                            previousKeys = 0;
                        }
                    }
                } else if (dialogState[0] == 2) {
                    canvasGraphics.setColor(palette[5]);
                    canvasGraphics.drawRect(2, 16, 90, 62);
                    canvasGraphics.drawRect(35, 82, 90, 62);
                    canvasGraphics.setColor(palette[1]);
                    canvasGraphics.fillRect(3, 17, 89, 61);
                    canvasGraphics.fillRect(36, 83, 89, 61);
                    if (dialogState[1] == 0 && queueIndex < queueBase + queueLength) {
                        dialogState[1] = dialogEntries[queueIndex][2];
                        if (dialogEntries[queueIndex][0] == 0) {
                            playerCursor.setFrameIndex(1);
                            opponentCursor.setFrameIndex(2);
                            popupX = 38;
                            popupY = 85;
                        } else {
                            playerCursor.setFrameIndex(3);
                            opponentCursor.setFrameIndex(0);
                            popupX = 5;
                            popupY = 19;
                        }
                        popupParam = 0;
                        // The line is wrapped to 86 by 62 pixels and rendered into textBuffer,
                        // which is drawn below each frame until the next line replaces it.
                        drawTextBlock(wrapText(texts[dialogEntries[queueIndex][1]], 0, 86, 62), 0, palette[10], 0);
                        queueIndex++;
                    } else if (dialogState[1] == 0 && queueIndex == queueBase + queueLength) {
                        textBuffer = null;
                        playerCursor.setFrameIndex(3);
                        opponentCursor.setFrameIndex(2);
                        dialogState[0] = 3;
                        dialogState[1] = 11;
                        playSfx(11, 1, 100, 0);
                    }
                    // Runs on the frame a line starts too, so a line with duration d stays up for
                    // d frames.
                    dialogState[1]--;
                    if (textBuffer != null) {
                        textBuffer.drawTo(canvasGraphics, popupX, popupY, popupParam);
                    }
                }
                playerCursor.draw(0, 0);
                opponentCursor.draw(0, 0);
                playerCursor.advance();
                opponentCursor.advance();
                updateHud();
                return;
            // States 18 to 21 show a screen until its draw method returns true, then go back to
            // the title menu with the cursor and level reset.
            case 18:
                if (drawBestScores(stateTicks)) {
                    screenState = 11;
                    subState = 0;
                    levelIndex = 0;
                    stateTicks = 0;
                    return;
                }
                break;
            case 19:
                if (drawLoadingText(stateTicks)) {
                    screenState = 20;
                    menuSelection = 0;
                    subState = 0;
                    levelIndex = 0;
                    stateTicks = 0;
                    return;
                }
                break;
            case 20:
                if (drawCredits(stateTicks)) {
                    animLayers = null;
                    System.gc();
                    screenState = 11;
                    menuSelection = 0;
                    subState = 0;
                    levelIndex = 0;
                    stateTicks = 0;
                    return;
                }
                break;
            case 21:
                if (drawCharacterSelect(stateTicks)) {
                    screenState = 11;
                    menuSelection = 0;
                    subState = 0;
                    levelIndex = 0;
                    stateTicks = 0;
                    return;
                }
                break;
            // Retry: like state 15, but the whole level rebuild happens in restartLevel on tick 2
            // instead of step by step.
            case 22:
                if (stateTicks == 1) {
                    showLevelClear();
                    return;
                }
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.clipRect(0, 0, (stateTicks - 1) * texts[32].length * glyphMetrics[0][1] / 8, 160);
                drawTextAt(texts[32], 0, 0, 0, palette[10], 20);
                restartLevel();
                pressedKeys = 0;
                heldKeys = 0;
                justReleasedKeys = 0;
                justPressedKeys = 0;
                previousKeys = 0;
                System.gc();
                subState = 0;
                inputEnabled = true;
                screenState = 12;
                canvasGraphics.setColor(-16777216);
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.fillRect(0, 0, 128, 160);
                return;
            // Confirmation bar: tick 1 draws it with texts[args[0] + 1] at the bottom left and
            // texts[args[0]] at the bottom right, outlined in the colour from args[3].
            case 23:
                if (stateTicks == 1) {
                    canvasGraphics.setClip(0, 0, 128, 160);
                    // blendColors with ratio 80 moves the bar colour 80 percent toward black.
                    canvasGraphics.setColor(blendColors(transitionArgs[3], -16777216, 80));
                    canvasGraphics.fillRect(0, 160 - glyphMetrics[0][1] - 5, 128, glyphMetrics[0][1] + 5);
                    canvasGraphics.setColor(blendColors(transitionArgs[3], -16777216, 40));
                    canvasGraphics.drawLine(0, 160 - glyphMetrics[0][1] - 5, 128, 160 - glyphMetrics[0][1] - 5);
                    SpriteSheet.graphics = canvasGraphics;
                    drawOutlinedText(texts[transitionArgs[0] + 1], 0, 1, 159, blendColors(transitionArgs[3], -16777216, 80), transitionArgs[3], 36);
                    drawOutlinedText(texts[transitionArgs[0]], 0, 127, 159, blendColors(transitionArgs[3], -16777216, 80), transitionArgs[3], 40);
                }
                // Only key -7 (0x400000) or key -6 (0x200000) answers; -7 picks transitionArgs[1]
                // and -6 picks transitionArgs[2].
                if ((justPressedKeys & 0x600000) != 0) {
                    playSfx(10, 1, 100, 1);
                    textBuffer = null;
                    stateTicks = 0;
                    subState = 0;
                    int choice;
                    if ((justPressedKeys & 0x400000) == 0) {
                        choice = 1;
                    } else {
                        choice = 0;
                    }
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 160 - glyphMetrics[0][1] - 6, 128, glyphMetrics[0][1] + 6);
                    switch (transitionArgs[1 + choice]) {
                        // Action 0 resets the level and shows the start screen. progress[1] is
                        // cleared on every load, so the level index normally stays as it is.
                        case 0:
                            resetLevelState(true);
                            if (progress[1] != 0 && ++levelIndex >= progress[0]) {
                                levelIndex = 0;
                            }
                            loadTexts(6);
                            screenState = 29;
                            break;
                        // Action 1 saves; it shows the end screen (state 31) when the bar came
                        // from the pause menu or the game over, and otherwise quits.
                        case 1:
                            loadSaveRecord(true);
                            if (transitionArgs[4] != 16 && transitionArgs[4] != 14) {
                                screenState = -1;
                                break;
                            }
                            loadTexts(6);
                            screenState = 31;
                            break;
                        // Action 2 returns to the title with a full repaint.
                        case 2:
                            resetLevelState(true);
                            screenState = 11;
                            subState = -1;
                            levelIndex = 0;
                            break;
                        case 3:
                            resetForRetry();
                            stats[5]++;
                            screenState = 22;
                            break;
                        // Action 4 rebuilds the pause menu text and goes straight to its steady
                        // step 2, skipping the open animation.
                        case 4:
                            drawSequence(0);
                            drawSequence(2);
                            subState = 2;
                            screenState = 16;
                            break;
                        default:
                            break;
                    }
                    // Cleared so that a later bar does not inherit the origin state.
                    transitionArgs[4] = 0;
                    return;
                }
                break;
            // First frame of the program: save defaults, then the saved record, the palette and
            // both halves of the fonts, then the language screen.
            case 24:
                bestScores = new int[2];
                for (int i = 0; i < 2; i++) {
                    bestScores[i] = 65535;
                }
                progress = new int[5];
                progress[0] = 1;
                // The saved record replaces the defaults just set, including languageIndex and the
                // sound options.
                loadSaveRecord(false);
                progress[4]++;
                palette = new int[11];
                // Builds the eleven shades from the base colour; see palette.
                for (int i = 0; i <= 10; i++) {
                    palette[i] = blendColors(-8063348, -16777216, 100 * (10 - i) / 10);
                }
                // Glyph metrics must be loaded before any text is drawn, since every text drawer
                // reads glyphMaps and glyphMetrics.
                loadFontMetrics();
                loadFonts();
                screenState = 28;
                stateTicks = 0;
                return;
            // Authorization screen: shows the message, the serial and the code typed so far, and
            // takes digit input.
            case 26:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                drawTextAt(authorizationText, 0, 64, 5, -8063348, 17);
                drawTextAt(nextLabel, 0, 127, 152, -8063348, 24);
                drawTextAt(exitLabel, 0, 1, 152, -8063348, 20);
                // Each frame the editable code is copied into serialBuffer and, on every other
                // frame, its current position is shown as '-'.
                blinkToggle = blinkToggle + 1 & 1;
                serialBuffer = new StringBuffer(serialDigits);
                if (blinkToggle > 0 && serialPos < 8) {
                    serialBuffer.setCharAt(serialPos, '-');
                }
                drawTextAt("Serial:", 0, 10, 120, -8063348, 20);
                drawTextAt(serialCode, 0, 50, 120, -8063348, 20);
                drawTextAt("Unlock:", 0, 10, 130, -8063348, 20);
                drawTextAt(serialBuffer.toString(), 0, 50, 130, -8063348, 20);
                // Key -7 accepts when the platform name starts with "j2me" or when the typed
                // digits equal inputBuffer; acceptance saves and restarts at the boot screen.
                // Otherwise the entry is cleared.
                if ((justPressedKeys & 0x400000) != 0) {
                    String platform = System.getProperty("microedition.platform");
                    if (!platform.startsWith("j2me") && serialDigits.substring(0, 8).compareTo(inputBuffer) != 0) {
                        serialDigits = "         ";
                        serialPos = 0;
                    } else {
                        clickCounter = 1;
                        stateTicks = 1;
                        loadSaveRecord(true);
                        screenState = 0;
                    }
                } else if ((justPressedKeys & 0x200000) != 0) {
                    screenState = -1;
                } else if ((justPressedKeys & 0x800000) != 0 && serialPos > 0) {
                    serialBuffer.setCharAt(serialPos--, ' ');
                    serialBuffer.setCharAt(serialPos, ' ');
                    serialDigits = serialBuffer.toString();
                }
                // Each key bit enters one digit: the bits from key codes -1 to -5 enter 2, 8, 4, 6
                // and 5, and the digit keys 1, 3, 7, 9 and 0 enter themselves; only one digit is
                // taken per frame.
                if (serialPos < 8) {
                    if ((justPressedKeys & 4) != 0) {
                        serialBuffer.setCharAt(serialPos++, '4');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 8) != 0) {
                        serialBuffer.setCharAt(serialPos++, '6');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 1) != 0) {
                        serialBuffer.setCharAt(serialPos++, '2');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 2) != 0) {
                        serialBuffer.setCharAt(serialPos++, '8');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 0x10) != 0) {
                        serialBuffer.setCharAt(serialPos++, '5');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 0x100) != 0) {
                        serialBuffer.setCharAt(serialPos++, '1');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 0x400) != 0) {
                        serialBuffer.setCharAt(serialPos++, '3');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 0x4000) != 0) {
                        serialBuffer.setCharAt(serialPos++, '7');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 0x10000) != 0) {
                        serialBuffer.setCharAt(serialPos++, '9');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                    if ((justPressedKeys & 0x20000) != 0) {
                        serialBuffer.setCharAt(serialPos++, '0');
                        serialDigits = serialBuffer.toString();
                        return;
                    }
                }
                break;
            // Sound prompt: two choices under a question, with the one matching sfxOn highlighted.
            case 27: {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 128, 160);
                canvasGraphics.setColor(palette[5]);
                canvasGraphics.fillRect(0, 58, 128, 44);
                canvasGraphics.setColor(palette[1]);
                canvasGraphics.fillRect(0, 60, 128, 40);
                drawTextAt(texts[6], 0, 64, 65, palette[10], 17);
                drawTextAt(texts[7], 0, 40, 97, palette[sfxOn ? 10 : 5], 33);
                drawTextAt(texts[8], 0, 88, 97, palette[sfxOn ? 5 : 10], 33);
                drawTextAt(texts[9], 0, 128, 160, palette[10], 40);
                // Left or right flips the choice; confirm copies it to musicOn too and starts the
                // intro.
                if ((justPressedKeys & 0x280C) != 0) {
                    sfxOn = !sfxOn;
                }
                if ((justPressedKeys & 0x401010) != 0) {
                    musicOn = sfxOn;
                    stateTicks = 0;
                    screenState = 10;
                    return;
                }
                break;
            }
            // Language choice: lists every entry of localeCodes and highlights languageIndex,
            // wrapping at both ends.
            case 28:
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 128, 160);
                canvasGraphics.setColor(palette[5]);
                canvasGraphics.fillRect(0, 48, 128, 64);
                canvasGraphics.setColor(palette[1]);
                canvasGraphics.fillRect(0, 50, 128, 60);
                drawTextAt(promptTexts[languageIndex], 0, 64, 35, palette[10], 33);
                for (int i = 0; i < localeCodes.length; i++) {
                    drawTextAt(languageNames[i], 0, 64, 55 + i * 10, i == languageIndex ? palette[10] : palette[5], 17);
                }
                drawTextAt(selectLabels[languageIndex], 0, 128, 160, palette[10], 40);
                if ((justPressedKeys & 0x201) != 0) {
                    languageIndex--;
                    if (languageIndex < 0) {
                        languageIndex = localeCodes.length - 1;
                    }
                }
                if ((justPressedKeys & 0x8002) != 0) {
                    languageIndex++;
                    if (languageIndex == localeCodes.length) {
                        languageIndex = 0;
                    }
                }
                // Confirm goes to the boot screen, which loads text blocks for the chosen
                // language.
                if ((justPressedKeys & 0x401010) != 0) {
                    screenState = 0;
                    stateTicks = 0;
                    return;
                }
                break;
            // Start screen in the native font; key -7 quits, and key -6 frees the logo and starts
            // loading level 0.
            case 29:
                drawLoadingMessage();
                if ((justPressedKeys & 0x400000) != 0) {
                    screenState = -1;
                }
                if ((justPressedKeys & 0x200000) != 0) {
                    stateTicks = 0;
                    levelIndex = 0;
                    subState = 0;
                    logoImage = null;
                    System.gc();
                    screenState = 15;
                    return;
                }
                break;
            // End screens: key -7 quits, and key -6 asks the platform to open the address from the
            // application properties.
            case 30:
            case 31:
                drawHud(true);
                if ((justPressedKeys & 0x400000) != 0) {
                    screenState = -1;
                }
                if ((justPressedKeys & 0x200000) != 0) {
                    openPortalUrl();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the two cached HUD strips only when a watched value has changed since the last draw.
     * hudCache slots: 0 is timer (health), 1 is actor flag 8, 2 is attrs[5], 3 is meterTarget, 5 is
     * overdrive, 6 is the banner mode (0 none, 1 timer, 2 dialog) and 7 is the play time. Setting
     * a slot to -1 forces a redraw.
     */
    public static final void updateHud() {
        int[] clip;
        int filledWidth;
        String timeString;

        // With input frozen nothing is drawn, so the HUD keeps whatever was drawn last.
        if (!inputEnabled) {
            return;
        }
        // Each check compares a live value with its cache and marks the strip that shows it as
        // dirty.
        if (playerActor.timer != hudCache[0]) {
            hudCache[0] = playerActor.timer;
            hudDirty = true;
        }
        // Slot 1 stores 0 or 1, so it is multiplied by 8 to compare with the masked flag bit.
        if ((playerActor.stateFlags & 8) != hudCache[1] * 8) {
            hudCache[1] = (playerActor.stateFlags & 8) != 0 ? 1 : 0;
            hudDirty = true;
        }
        // meterTarget is floored at 0 here, so a negative target from elsewhere never reaches the
        // bar.
        if (meterTarget != hudCache[3]) {
            if (meterTarget < 0) {
                meterTarget = 0;
            }
            hudCache[3] = meterTarget;
            hudDirty = true;
        }
        if ((overdrive && hudCache[5] == 0) || (!overdrive && hudCache[5] != 0)) {
            hudCache[5] = overdrive ? 1 : 0;
            hudDirty = true;
        }
        if (playerActor.attrs[5] != hudCache[2]) {
            hudCache[2] = playerActor.attrs[5];
            scoreDirty = true;
        }
        if ((hudCache[6] == 0 && transitionTimer != 0) || (hudCache[6] != 0 && transitionTimer == 0)) {
            hudCache[6] = transitionTimer == 0 ? 0 : 1;
            scoreDirty = true;
        }
        // Slot 6 becomes 2 while the dialog (state 17) runs, which hides the score row and shows
        // the dialog banners instead.
        if ((hudCache[6] == 0 && screenState == 17) || (hudCache[6] == 2 && screenState != 17)) {
            hudCache[6] = screenState == 17 ? 2 : 0;
            scoreDirty = true;
        }
        if (stats[0] != hudCache[7]) {
            hudCache[7] = stats[0];
            scoreDirty = true;
        }

        // Top strip: life bar, status frame and, outside overdrive, the meter bar.
        if (hudDirty) {
            hudLayer.clearColor = -16777216;
            hudLayer.clear();
            stageRenderer.setPosition(0, 0);
            stageRenderer.data.selectPalette(0);
            stageRenderer.setFrameIndex(0);
            // The bar colour is taken from the sheet's palette 0, entry 2, after the palette has
            // been selected.
            hudLayer.clearColor = stageRenderer.data.currentPalette[2];
            clip = stageRenderer.getCorners();
            // The life bar width scales with the timer out of 60: timer 30 in a 40-pixel frame
            // fills 20 pixels.
            hudLayer.fillRect(clip[0], clip[1], ((clip[2] - clip[0]) * hudCache[0]) / 60, clip[3] - clip[1]);
            stageRenderer.drawTo(hudLayer, 0, 0);
            // The status frame depends on flag 8: frame 2 when clear, 3 when set.
            stageRenderer.setFrameIndex((playerActor.stateFlags & 8) == 0 ? 2 : 3);
            stageRenderer.drawTo(hudLayer, -32768, 0);

            // During overdrive the meter is drawn live every frame further down, so the cached
            // strip leaves it out.
            if (hudCache[5] == 0) {
                stageRenderer.setFrameIndex(4);
                stageRenderer.setPosition(16384, 0);
                clip = stageRenderer.getCorners();
                filledWidth = hudCache[3] + hudCache[4];
                // The bar colour moves from palette[10] toward the second colour as the meter
                // fills; half full gives ratio 50.
                hudLayer.clearColor = blendColors(palette[10], 0xFFFF7F00, (100 * filledWidth) / 1000);
                hudLayer.fillRect(clip[0], clip[1], ((clip[2] - clip[0]) * filledWidth) / 1000, clip[3] - clip[1]);
                stageRenderer.drawTo(hudLayer, 0, 0);
                stageRenderer.setPosition(0, 0);
            }
            hudDirty = false;
        }

        // Bottom strip: score row and play time.
        if (scoreDirty) {
            scoreLayer.clearColor = -16777216;
            scoreLayer.clear();
            stageRenderer.setPosition(0, 0);
            stageRenderer.data.selectPalette(0);

            // The score row is hidden while the dialog banners are shown.
            if (hudCache[6] == 0) {
                stageRenderer.setFrameIndex(5);
                stageRenderer.drawTo(scoreLayer, 0, -scoreLayer.height << 8);
                // attrs[6] is printed bottom-left beside frame 5, offset by that frame's size.
                GameCanvasMain.drawTextInto(scoreLayer, "" + playerActor.attrs[6], 2, SpriteSheet.frameWidth, SpriteSheet.frameHeight + 1, palette[10], 36);
                stageRenderer.setFrameIndex(6);
                // Seven pips 3 pixels apart: the first attrs[5] use frame 6 and the rest frame 7.
                // Positions are shifted left by 8 like every stageRenderer coordinate.
                for (int i = 0; i < hudCache[2]; i++) {
                    stageRenderer.drawTo(scoreLayer, -(i * 3) << 8, -scoreLayer.height << 8);
                }
                stageRenderer.setFrameIndex(7);
                for (int i = hudCache[2]; i < 7; i++) {
                    stageRenderer.drawTo(scoreLayer, -(i * 3) << 8, -scoreLayer.height << 8);
                }
            }

            textColor = 0;
            // Time is split at the centre: minutes are right-aligned ending at x 65 and seconds
            // left-aligned from x 64, so the two colons overlap. 125 shows as 02:05.
            timeString = hudCache[7] / 60 < 10 ? "0" + hudCache[7] / 60 : "" + hudCache[7] / 60;
            GameCanvasMain.drawTextInto(scoreLayer, "" + timeString + ":", 0, 65, 1, palette[10], 24);
            timeString = hudCache[7] % 60 < 10 ? "0" + hudCache[7] % 60 : "" + hudCache[7] % 60;
            GameCanvasMain.drawTextInto(scoreLayer, ":" + timeString, 0, 64, 1, palette[10], 20);

            // The paused and confirmation states show frame 13 in place of frame 8.
            if (screenState == 16 || screenState == 23) {
                stageRenderer.setFrameIndex(13);
                stageRenderer.drawTo(scoreLayer, -32768, -scoreLayer.height << 8);
            } else if (hudCache[6] == 0) {
                stageRenderer.setFrameIndex(8);
                stageRenderer.drawTo(scoreLayer, -32768, -scoreLayer.height << 8);
            }
            scoreDirty = false;
        }

        // Both cached strips are blitted every frame, even when nothing changed.
        canvasGraphics.setClip(0, 0, 128, 160);
        hudLayer.drawTo(canvasGraphics, 0, 0, 20);
        scoreLayer.drawTo(canvasGraphics, 0, 160, 36);

        // Overdrive draws the live meter over the strip in red, alternating palettes 1 and 2 on
        // odd and even frames so the bar flashes.
        if (overdrive) {
            stageRenderer.data.selectPalette(0);
            stageRenderer.data.selectPalette(1 + (stateTicks & 1));
            SpriteSheet.graphics = canvasGraphics;
            stageRenderer.setFrameIndex(4);
            stageRenderer.setPosition(16384, 0);
            clip = stageRenderer.getCorners();
            canvasGraphics.setColor(-65536);
            canvasGraphics.fillRect(clip[0], clip[1], ((clip[2] - clip[0]) * meter) / 1000, clip[3] - clip[1]);
            stageRenderer.draw(0, 0);
        } else if (meter > meterTarget) {
            SpriteSheet.graphics = canvasGraphics;
            stageRenderer.data.selectPalette(0);
            stageRenderer.setFrameIndex(4);
            stageRenderer.setPosition(16384, 0);
            clip = stageRenderer.getCorners();
            canvasGraphics.setColor(-65536);
            canvasGraphics.fillRect(clip[0] + (((clip[2] - clip[0]) * meterTarget) / 1000), clip[1], ((clip[2] - clip[0]) * (meter - meterTarget)) / 1000, clip[3] - clip[1]);
            stageRenderer.draw(0, 0);
        }

        // attrs[7] below 120 shows a partial bar clipped to (attrs[7] + 1) / 120 of its width; at
        // 0 nothing is drawn.
        if (playerActor.attrs[7] < 120) {
            SpriteSheet.graphics = canvasGraphics;
            stageRenderer.data.selectPalette(3);
            stageRenderer.setFrameIndex(1);
            stageRenderer.setPosition(0, 0);
            clip = stageRenderer.getCorners();
            if (playerActor.attrs[7] > 0) {
                filledWidth = ((clip[2] - clip[0]) * (playerActor.attrs[7] + 1)) / 120;
                canvasGraphics.setClip(clip[0], clip[1], filledWidth, clip[3] - clip[1]);
                stageRenderer.draw(0, 0);
                canvasGraphics.setClip(0, 0, 128, 160);
            }
        }

        // The countdown banner alternates frames 9 and 10 every 8 values of transitionTimer.
        if (transitionTimer != 0) {
            SpriteSheet.graphics = canvasGraphics;
            stageRenderer.data.selectPalette(0);
            stageRenderer.setFrameIndex(((transitionTimer >> 3) & 1) == 0 ? 9 : 10);
            stageRenderer.setPosition(0, 40960);
            stageRenderer.draw(0, 0);
        }

        // During the dialog two banner frames are drawn at y 160, at x 0 and x 128 (in shifted
        // units).
        if (hudCache[6] == 2) {
            SpriteSheet.graphics = canvasGraphics;
            stageRenderer.data.selectPalette(0);
            stageRenderer.setFrameIndex(11);
            stageRenderer.setPosition(0, 40960);
            stageRenderer.draw(0, 0);
            stageRenderer.setFrameIndex(12);
            stageRenderer.setPosition(32768, 40960);
            stageRenderer.draw(0, 0);
        }
    }

    /**
     * Intro animation driven by the state tick; returns true once it finished or was skipped, and
     * frees sprite 7 at that point.
     */
    public final boolean runTransition(int tick) {
        SpriteSheet transition = sprites[7];
        if (tick == 1) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 128, 160);
            transition.selectFrame(0);
            // The frame size is kept in cameraX and cameraY for the whole intro, since every later
            // frame centres the sprite with it.
            cameraX = SpriteSheet.frameWidth;
            cameraY = SpriteSheet.frameHeight;
            SpriteSheet.graphics = canvasGraphics;
            playMusic(9, 1, 100);
        }

        // Ticks 1 to 59: a 15-row gradient band, clipped to the sprite's box, moves up from its
        // bottom edge by one row per tick.
        if (tick < 60) {
            canvasGraphics.setClip(0, 0, 128, 160);
            canvasGraphics.clipRect((128 - cameraX) >> 1, (160 - cameraY) >> 1, cameraX, cameraY);
            int row = 0;
            for (; row < 15; row++) {
                canvasGraphics.setColor(blendColors(-16711936, -16777216, (100 * row) / 15));
                // The band's top row starts at the box bottom minus the tick; each following row
                // is one pixel lower and blended further toward black.
                int y = ((160 - cameraY) >> 1) + cameraY - tick + row;
                canvasGraphics.drawLine(0, y, 128, y);
            }
            canvasGraphics.setColor(-16777216);
            // A black row after the band erases the line left by the previous frame, since the
            // screen is not cleared between ticks.
            int y = ((160 - cameraY) >> 1) + cameraY - tick + row;
            canvasGraphics.drawLine(0, y, 128, y);
        }

        // Ticks 60 to 104: the band moves back down from the top of the box, again trailed by a
        // black row.
        if (tick >= 60 && tick < 105) {
            canvasGraphics.setClip(0, 0, 128, 160);
            canvasGraphics.clipRect((128 - cameraX) >> 1, (160 - cameraY) >> 1, cameraX, cameraY);
            int row = 0;
            for (; row < 15; row++) {
                canvasGraphics.setColor(blendColors(-16711936, -16777216, (100 * row) / 15));
                int y = ((160 - cameraY) >> 1) + (tick - 60) - row;
                canvasGraphics.drawLine(0, y, 128, y);
            }
            canvasGraphics.setColor(-16777216);
            int y = ((160 - cameraY) >> 1) + (tick - 60) - row;
            canvasGraphics.drawLine(0, y, 128, y);
        }

        // Ticks 60 to 74 fade the sprite's tint in. The odd and even factors 4/4 and 3/4 make it
        // flicker: tick 67 gives 60 * 7 / 15 = 28 at full strength.
        if (tick >= 60 && tick < 75) {
            transition.paletteCache[0] = (int[][]) null;
            transition.currentPalette = null;
            // The font cache and palette are dropped each frame so selectPalette rebuilds them
            // with the new tint in palettes[0][1].
            transition.palettes[0][1] = blendColors(-16777216, -16711936, (60 * (tick - 60)) / 15 * (3 + (tick & 1)) / 4);
            transition.selectPalette(0);
        }

        // Ticks 75 to 94 hold the tint at 50 or 60 percent, alternating each tick.
        if (tick >= 75 && tick < 95) {
            transition.paletteCache[0] = (int[][]) null;
            transition.currentPalette = null;
            transition.palettes[0][1] = blendColors(-16777216, -16711936, 50 + 10 * (tick & 1));
            transition.selectPalette(0);
        }

        // Ticks 95 to 104 fade the tint back out with the same flicker.
        if (tick >= 95 && tick < 105) {
            transition.paletteCache[0] = (int[][]) null;
            transition.currentPalette = null;
            transition.palettes[0][1] = blendColors(-16777216, -16711936, (60 * (105 - tick)) / 10 * (3 + (tick & 1)) / 4);
            transition.selectPalette(0);
        }

        transition.draw(0, (128 - cameraX) >> 1, (160 - cameraY) >> 1, 0);

        // Any key after tick 30 skips the rest; otherwise the intro ends after tick 105.
        if ((tick > 30 && justPressedKeys != 0) || tick > 105) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 128, 160);
            sprites[7] = null;
            return true;
        }
        return false;
    }

    /**
     * Draws the title menu. Step -1 repaints the background, step 0 resets the menu and music and
     * returns true, and step 10 draws each frame; the menu text is rebuilt only when textBuffer is
     * null.
     */
    public final boolean drawTitleScreen(int step) {
        // Forces font 0's line height to 10 for the menu, since other screens change it.
        glyphMetrics[0][1] = 10;

        switch (step) {
            case -1:
                loadTexts(6);
                canvasGraphics.setColor(0);
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.clipRect(0, 0, 128, 160);
                canvasGraphics.fillRect(0, 0, 128, 160);
                sprites[8].draw(0, 0, 3, 0);
                sprites[10].selectPalette(0);
                canvasGraphics.setColor(palette[5]);
                drawTextAt(texts[32], 0, 64, 91, palette[5], 17);
                stateTicks = 0;
                System.gc();
                break;

            // Clearing slots 0 to 2 of activeActors drops the gameplay actors the title screen
            // could still refer to.
            case 0:
                loadSaveRecord(true);
                menuItems = mainMenuIds;
                textBuffer = null;
                menuSelection = 0;
                menuDepth = 0;
                canvasGraphics.setClip(0, 0, 128, 160);
                loadTexts(6);
                for (int i = 2; i >= 0; i--) {
                    activeActors[i] = null;
                }
                sprites[8].selectFrame(0);
                // Music track 9 starts only when it is not loaded; closePlayers clears the slot,
                // which makes it play again.
                if (midiPlayers == null || midiPlayers[9] == null) {
                    playMusic(9, 1, 100);
                }
                System.gc();
                return true;

            case 10: {
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.clipRect(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                sprites[8].draw(0, 0, 3, 0);
                int phase = stateTicks % 10;
                // A pulse over 10 frames: phase 0 gives shade 0, phases 4 and 5 give shade 9, and
                // phase 9 gives 0 again.
                int colorIndex = phase * (9 - phase) * 9 / 20;
                drawTextAt(texts[3], 0, 64, 43, palette[colorIndex], 1);
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.clipRect(0, 0, 128, 160);

                if (textBuffer == null) {
                    textBuffer = new TextSurface(128, 64, -16777216);
                    int lineStep = glyphMetrics[0][1] + 2;
                    for (int line = 0; line < 3; line++) {
                        // Three rows show the previous, current and next entries with wrap-around:
                        // 7 entries with selection 0 show entries 6, 0 and 1.
                        byte entry = menuItems[(menuSelection + line + menuItems.length - 1) % menuItems.length];
                        int lineY = lineStep * line + 3;
                        // Entry 19 is the level chooser line, shown as "< name NN >" with a
                        // two-digit level number starting from 01.
                        if (entry == 19) {
                            drawTextInto(textBuffer, "< " + new String(texts[entry]) + (levelIndex + 1 < 10 ? "0" + (levelIndex + 1) : "" + (levelIndex + 1)) + " >", 0, 64, lineY, line == 1 ? palette[10] : palette[6], 1);
                        } else if (entry == 26) {
                            drawTextInto(textBuffer, new String(texts[entry]) + new String(sfxOn ? texts[29] : texts[30]), 0, 64, lineY, line == 1 ? palette[10] : palette[6], 1);
                        } else if (entry == 27) {
                            drawTextInto(textBuffer, new String(texts[entry]) + new String(musicOn ? texts[29] : texts[30]), 0, 64, lineY, line == 1 ? palette[10] : palette[6], 1);
                        } else if (entry == 28) {
                            drawTextInto(textBuffer, new String(texts[entry]) + new String(hapticsOn ? texts[29] : texts[30]), 0, 64, lineY, line == 1 ? palette[10] : palette[6], 1);
                        } else if (entry == 14) {
                            drawTextInto(textBuffer, new String(texts[entry]) + new String(texts[31]), 0, 64, lineY, line == 1 ? palette[10] : palette[6], 1);
                        } else {
                            drawTextInto(textBuffer, texts[entry], 0, 64, lineY, line == 1 ? palette[10] : palette[6], 1);
                        }
                    }
                    drawTextInto(textBuffer, texts[2], 0, 64, 64, palette[6], 33);
                }

                // The cached surface is blitted every frame; only its rebuild waits for a change.
                textBuffer.drawTo(canvasGraphics, 64, 76, 17);
                drawTextAt(texts[35], 0, 127, 152, palette[colorIndex], 24);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Pause menu steps for state 16 (see there); returns true when the step is finished. Any
     * exception returns false so the step is retried on the next frame.
     */
    public final boolean drawSequence(int step) {
        short itemHeight = glyphMetrics[0][1];
        // The panel's half height is 5.5 lines: a line height of 12 gives 66, centred on y 78.
        int panelHeight = 11 * glyphMetrics[0][1] / 2;
        try {
            switch (step) {
                // Step 0 draws one gameplay frame as the backdrop, keeps the gameplay popup aside
                // and builds the menu text from block 7.
                case 0:
                    hudDirty = true;
                    scoreDirty = true;
                    renderFrame(canvasGraphics);
                    playSfxMusicDuck(1, 100, 0);
                    loadTexts(7);
                    savedTextBuffer = textBuffer;
                    // Text 7 replaces text 6 as the menu body when progress[1] is set.
                    drawTextBlock(texts[progress[1] == 0 ? 6 : 7], 0, palette[5], 0);
                    runActionScript(1003, (Actor) null);
                    menuSelection = 0;
                    stateTicks = 0;
                    return true;

                // Step 1 grows the panel from the centre for 5 ticks: at tick 2 the half height is
                // 66 * 2 / 5 = 26.
                case 1:
                    if (stateTicks > 5) {
                        return true;
                    }
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.clipRect(0, 78 - panelHeight, 128, (panelHeight << 1) + 1);
                    canvasGraphics.setColor(blendColors(palette[5], palette[1], (100 * stateTicks) / 5));
                    canvasGraphics.fillRect(0, 78 - (panelHeight * stateTicks) / 5, 128, ((panelHeight * stateTicks) / 5) << 1);
                    canvasGraphics.setColor(palette[10]);
                    canvasGraphics.drawRect(-1, 78 - (panelHeight * stateTicks) / 5, 129, ((panelHeight * stateTicks) / 5) << 1);
                    return false;

                // Step 2 redraws the panel each frame and overwrites the selected row in
                // palette[10], appending the on or off text for rows 2 to 4.
                case 2:
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.clipRect(0, 78 - panelHeight, 128, (panelHeight << 1) + 1);
                    canvasGraphics.setColor(palette[1]);
                    canvasGraphics.fillRect(0, 78 - panelHeight, 128, panelHeight << 1);
                    canvasGraphics.setColor(palette[10]);
                    canvasGraphics.drawRect(-1, 78 - panelHeight, 129, panelHeight << 1);
                    textBuffer.drawTo(canvasGraphics, 64, 78, 3);
                    canvasGraphics.setColor(palette[1]);
                    // The body block has a fixed row pitch, so the selected row's y is the block
                    // top plus selection times the line height.
                    canvasGraphics.fillRect(0, 78 - (textBuffer.height >> 1) + menuSelection * itemHeight, 128, 8);
                    switch (menuSelection) {
                        case 2:
                            drawTextAt("" + new String(texts[8 + menuSelection]) + new String(sfxOn ? texts[17] : texts[18]), 0, 64 - (textBuffer.width >> 1), 78 - (textBuffer.height >> 1) + menuSelection * glyphMetrics[0][1], palette[10], 0);
                            return false;
                        case 3:
                            drawTextAt("" + new String(texts[8 + menuSelection]) + new String(musicOn ? texts[17] : texts[18]), 0, 64 - (textBuffer.width >> 1), 78 - (textBuffer.height >> 1) + menuSelection * glyphMetrics[0][1], palette[10], 0);
                            return false;
                        case 4:
                            drawTextAt("" + new String(texts[8 + menuSelection]) + new String(hapticsOn ? texts[17] : texts[18]), 0, 64 - (textBuffer.width >> 1), 78 - (textBuffer.height >> 1) + menuSelection * glyphMetrics[0][1], palette[10], 0);
                            return false;
                        case 5:
                            drawTextAt("" + new String(texts[8 + menuSelection]) + new String(texts[19]), 0, 64 - (textBuffer.width >> 1), 78 - (textBuffer.height >> 1) + menuSelection * glyphMetrics[0][1], palette[10], 0);
                            return false;
                        default:
                            int textIndex = menuSelection;
                            // Row 1 uses text 16 instead of text 9 when progress[1] is set,
                            // matching the alternate body text.
                            if (menuSelection == 1 && progress[1] != 0) {
                                textIndex = 8;
                            }
                            drawTextAt(texts[8 + textIndex], 0, 64 - (textBuffer.width >> 1), 78 - (textBuffer.height >> 1) + menuSelection * glyphMetrics[0][1], palette[10], 0);
                            return false;
                    }
                // Step 4 gives the gameplay popup back its surface before play resumes.
                case 4:
                    textBuffer = savedTextBuffer;
                    runActionScript(1003, (Actor) null);
                    break;
                default:
                    return true;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Game over animation by tick; returns true after tick 55. Each phase redraws over the last,
     * so later phases need no clean-up.
     */
    public final boolean drawGameOverStep(int step) {
        int halfH;
        if (step == 1) {
            loadTexts(7);
        }

        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.clipRect(0, 0, 128, 160);
        canvasGraphics.setColor(0);
        // Ticks 1 to 4 close black bands from the top and bottom: tick 2 covers 32 pixels at each
        // edge.
        halfH = (80 * step) / 5;
        canvasGraphics.fillRect(0, 0, 128, halfH);
        canvasGraphics.fillRect(0, 160 - halfH, 128, 160);

        canvasGraphics.setColor(-65536);
        canvasGraphics.drawLine(0, halfH, 128, halfH);
        canvasGraphics.drawLine(0, 160 - halfH, 128, 160 - halfH);

        if (step < 5) {
            return false;
        }

        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.clipRect(0, 0, 128, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 128, 160);
        // Ticks 5 to 14: 257 adds the same amount to the green and blue bytes, so the line fades
        // from red toward white while it shrinks to the centre.
        canvasGraphics.setColor(-65536 + 257 * ((255 * (step - 5)) / 10));
        halfH = (64 * (step - 5)) / 10;
        canvasGraphics.drawLine(halfH, 80, 128 - halfH, 80);

        if (step < 15) {
            return false;
        }

        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.clipRect(0, 0, 128, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 128, 160);
        // Ticks 15 to 24: 65793 subtracts the same amount from each colour byte, so a 3 by 3
        // centre dot fades from white.
        canvasGraphics.setColor(-1 - 65793 * ((255 * (step - 15)) / 10));
        canvasGraphics.fillRect(63, 79, 3, 3);

        if (step < 25) {
            return false;
        }

        // From tick 25 the final screen shows texts 4 and 5 of block 7 in font 1; text 5 appears
        // at tick 30.
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 128, 160);
        sprites[10].selectPalette(1);
        canvasGraphics.setColor(-12648448);
        canvasGraphics.fillRect(0, 0, 128, 40);
        canvasGraphics.fillRect(0, 120, 128, 40);
        canvasGraphics.setColor(-65536);
        canvasGraphics.drawLine(0, 40, 128, 40);
        canvasGraphics.drawLine(0, 120, 128, 120);
        drawTextAt(texts[4], 1, 64, 78, textColor, 33);

        if (step < 30) {
            return false;
        }
        drawTextAt(texts[5], 1, 64, 82, textColor, 17);

        if (step > 55) {
            return true;
        }
        return false;
    }

    /**
     * Results screen by tick: opening bands, layout boxes, then an animated count of each row and
     * the total. Returns true only on a key press once every row is done.
     */
    public final boolean drawResultsStep(int step) {
        int bandHeight;
        if (step == 1) {
            playMusic(10, 1, 100);
            loadTexts(8);
            scoreDone = false;
            pressCount = 0;
            scoreBreakdown = new int[9];
            // The meter target and player timer are frozen into stats here, since results use
            // stats[6] and stats[7].
            stats[6] = meterTarget;
            stats[7] = playerActor.timer;
        }

        // Keys count from tick 30 on. The first press finishes the count at once; the next press
        // saves the best score and leaves.
        if (justPressedKeys != 0 && step >= 30) {
            if (scoreDone || attemptCount >= 8) {
                // The score is stored only in normal play, when it beats the slot or the slot is
                // still empty (65535).
                if (progress[1] == 0 && (bestScores[levelIndex] < totalScore || bestScores[levelIndex] == 65535)) {
                    bestScores[levelIndex] = totalScore;
                }
                loadSaveRecord(true);
                return true;
            }

            // Skip the count-up and compute every row at once
            scoreDone = true;
            attemptCount = 8;
            int row = 0;
            totalScore = 0;
            for (; row < 8; row++) {
                // Row formulas: row 0 is 1000 minus the time, row 6 is 100 * (1000 - meter target)
                // / 1000, row 7 is the timer's percentage of 60 halved, and rows 1 to 5 multiply
                // their count by statScale, all negative.
                if (row == 6) {
                    scoreBreakdown[row] = (statScale[row] * (1000 - stats[row])) / 1000;
                } else if (row == 0) {
                    scoreBreakdown[row] = 1000 - stats[row];
                } else if (row == 7) {
                    // stats[7] = 45 gives 4500 / 60 = 75, then 75 * 50 / 100 = 37; the result
                    // doubles with no retries and a full timer of 60 (50 becomes 100).
                    scoreBreakdown[row] = ((stats[row] * 100) / 60 * 50) / 100;
                    if (stats[5] == 0 && stats[7] == 60) {
                        scoreBreakdown[row] *= 2;
                    }
                } else {
                    scoreBreakdown[row] = stats[row] * statScale[row];
                }
                totalScore += scoreBreakdown[row];
            }
            // Negative rows can outweigh the rest; the total never goes below 0.
            if (totalScore < 0) {
                totalScore = 0;
            }
        }

        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.clipRect(0, 0, 128, 160);

        // Ticks 1 to 4 close bands from the top and bottom; later ticks start from a black screen.
        if (step < 5) {
            canvasGraphics.setColor(0);
            bandHeight = (80 * step) / 5;
            canvasGraphics.fillRect(0, 0, 128, bandHeight);
            canvasGraphics.fillRect(0, 160 - bandHeight, 128, 160);
            canvasGraphics.setColor(palette[10]);
            canvasGraphics.drawLine(0, bandHeight, 128, bandHeight);
            canvasGraphics.drawLine(0, 160 - bandHeight, 128, 160 - bandHeight);
        } else {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 128, 160);
        }

        if (step >= 5 && step < 15) {
            canvasGraphics.setColor(palette[10]);
            // Ticks 5 to 14 sweep a diagonal line across the screen, and reset the counting state
            // for the rows.
            int x1 = -64 + (128 * (step - 5)) / 10;
            int y1 = 80 - (160 * (step - 5)) / 10;
            int x2 = 192 - (128 * (step - 5)) / 10;
            int y2 = 80 + (160 * (step - 5)) / 10;
            canvasGraphics.drawLine(x1, y1, x2, y2);
            attemptCount = 0;
            scoreProgress = 0;
        }

        // From tick 15 the boxes grow to their LayoutTable sizes over 5 ticks each, one box after
        // another.
        if (step >= 15) {
            canvasGraphics.setColor(palette[2]);
            canvasGraphics.fillRect(0, 20, 128, 160);
        }

        if (step >= 15) {
            canvasGraphics.setColor(palette[5]);
            canvasGraphics.drawRect(LayoutTable.centerOffset, LayoutTable.counts[languageIndex], step < 20 ? (LayoutTable.speeds[languageIndex] * (step - 15)) / 5 : LayoutTable.speeds[languageIndex], step < 20 ? (14 * (step - 15)) / 5 : 14);
        }

        if (step >= 20) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, LayoutTable.heights[languageIndex], step < 25 ? (127 * (step - 20)) / 5 : 127, step < 25 ? (LayoutTable.positions[languageIndex] * (step - 20)) / 5 : LayoutTable.positions[languageIndex]);
            canvasGraphics.setColor(palette[5]);
            canvasGraphics.drawRect(0, LayoutTable.heights[languageIndex], step < 25 ? (127 * (step - 20)) / 5 : 127, step < 25 ? (LayoutTable.positions[languageIndex] * (step - 20)) / 5 : LayoutTable.positions[languageIndex]);
            canvasGraphics.drawLine(0, 19, 128, 19);
        }

        int dividerX;
        if (step >= 25) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(89, 132, step < 30 ? (38 * (step - 25)) / 5 : 38, step < 30 ? (14 * (step - 25)) / 5 : 14);
            canvasGraphics.setColor(palette[5]);
            canvasGraphics.drawRect(89, 132, step < 30 ? (38 * (step - 25)) / 5 : 38, step < 30 ? (14 * (step - 25)) / 5 : 14);
            dividerX = LayoutTable.gaps[languageIndex];
            canvasGraphics.drawLine(dividerX, LayoutTable.heights[languageIndex], dividerX, LayoutTable.heights[languageIndex] + LayoutTable.positions[languageIndex]);
            dividerX = LayoutTable.rightEdges[languageIndex];
            canvasGraphics.drawLine(dividerX, LayoutTable.heights[languageIndex], dividerX, LayoutTable.heights[languageIndex] + LayoutTable.positions[languageIndex]);
        }

        if (step >= 30) {
            canvasGraphics.setColor(palette[5]);
            // From tick 30 the labels and counted values are drawn every frame; the prompt
            // alternates between palette 10 and 8.
            drawTextAt(texts[0], 0, LayoutTable.centerOffset + 1 + (LayoutTable.speeds[languageIndex] >> 1), LayoutTable.counts[languageIndex] + 3 + 7, palette[8], 3);
            drawTextAt(texts[11], 0, 64, 151, palette[10 - ((stateTicks & 1) << 1)], 17);

            // The tick sound uses the row number as gain, so each later row's sound can cut off
            // the earlier one in playSfx.
            if (pressCount != 0) {
                playSfx(1, 1, 50, pressCount);
                pressCount = 0;
            }

            // Labels use a line height of 6 and values 12, so the height is set back after each
            // label.
            for (int i = 0; i < 8; i++) {
                glyphMetrics[0][1] = 6;
                drawTextAt(texts[statLabelIds[i]], 0, 2, statY[i], palette[8], 0);
                glyphMetrics[0][1] = 12;

                if (i >= 1 && i < 6) {
                    drawTextAt("" + statScale[i], 0, LayoutTable.innerEdges[languageIndex], statY[i], palette[8], 8);
                    drawTextAt(texts[10], 0, LayoutTable.rightEdges[languageIndex] - 28, statY[i], palette[8], 0);
                }

                if (i == 0) {
                    // Time as minutes:seconds with two-digit seconds: 125 shows as 2:05.
                    drawTextAt(stats[i] % 60 > 9 ? "" + (stats[i] / 60) + ":" + (stats[i] % 60) : "" + (stats[i] / 60) + ":0" + (stats[i] % 60), 0, LayoutTable.innerEdges[languageIndex], statY[i], palette[8], 8);
                } else if (i == 6 && i <= attemptCount) {
                    // Row 6 shows the unused meter share as a percentage: target 250 shows 75%.
                    drawTextAt("" + ((1000 - stats[6]) * 100) / 1000 + "%", 0, LayoutTable.innerEdges[languageIndex], statY[i], palette[8], 8);
                } else if (i == 7 && i <= attemptCount) {
                    drawTextAt("" + (stats[i] * 100) / 60 + "%", 0, LayoutTable.innerEdges[languageIndex], statY[i], palette[8], 8);
                } else if (i == attemptCount) {
                    // The counting row is tinted from palette[8] toward red as it nears its stat;
                    // zero stats keep palette[8] to avoid dividing by zero.
                    drawTextAt("" + scoreProgress, 0, LayoutTable.leftEdges[languageIndex], statY[i], stats[i] > 0 ? blendColors(palette[8], -65536, (100 * scoreProgress) / stats[i]) : palette[8], 8);
                } else if (i < attemptCount) {
                    drawTextAt("" + stats[i], 0, LayoutTable.leftEdges[languageIndex], statY[i], stats[i] > 0 ? -65536 : palette[8], 8);
                }

                if (i < attemptCount) {
                    drawTextAt("" + scoreBreakdown[i], 0, LayoutTable.widths[languageIndex], statY[i], scoreBreakdown[i] < 0 ? -65536 : palette[8], 8);
                }
            }

            // Each frame either advances the count of the current row by one, or finishes the row
            // and moves to the next.
            if (attemptCount < 8) {
                // Rows 0, 6 and 7 finish on their first frame; other rows finish when the shown
                // count reaches the stat.
                if (attemptCount == 0 || attemptCount >= 7 || scoreProgress >= stats[attemptCount]) {
                    if (attemptCount == 6) {
                        scoreBreakdown[attemptCount] = (statScale[attemptCount] * (1000 - stats[attemptCount])) / 1000;
                    } else if (attemptCount == 0) {
                        scoreBreakdown[attemptCount] = 1000 - stats[attemptCount];
                    } else if (attemptCount == 7) {
                        scoreBreakdown[attemptCount] = ((stats[attemptCount] * 100) / 60 * 50) / 100;
                        if (stats[5] == 0 && stats[7] == 60) {
                            scoreBreakdown[attemptCount] *= 2;
                        }
                    } else {
                        scoreBreakdown[attemptCount] = stats[attemptCount] * statScale[attemptCount];
                    }

                    attemptCount++;
                    pressCount = attemptCount;
                    // Row 6 starts its count at its stat so it finishes on the next frame.
                    scoreProgress = attemptCount == 6 ? stats[attemptCount] : 0;

                    // After the last row the total is summed and floored at 0, as in the skip
                    // path.
                    if (attemptCount == 8) {
                        int row = 0;
                        for (totalScore = 0; row < 8; row++) {
                            totalScore += scoreBreakdown[row];
                        }
                        if (totalScore < 0) {
                            totalScore = 0;
                        }
                    }
                } else {
                    scoreProgress++;
                }
            } else if (attemptCount == 8) {
                drawTextAt(texts[9], 0, LayoutTable.topEdges[languageIndex], 142, palette[8], 10);
                drawTextAt("" + totalScore, 0, 123, 142, palette[10 - ((stateTicks & 1) << 1)], 10);
            }
        }

        // Ticks 15 to 29 open a black curtain from the centre: at tick 22 the gap runs from x 35
        // to 93.
        if (step >= 15 && step < 30) {
            canvasGraphics.setColor(0);
            bandHeight = (64 * (step - 15)) / 15;
            canvasGraphics.fillRect(0, 0, 64 - bandHeight, 160);
            canvasGraphics.fillRect(64 + bandHeight, 0, 128, 160);
            canvasGraphics.setColor(palette[10]);
            canvasGraphics.drawLine(64 - bandHeight, 0, 64 - bandHeight, 160);
            canvasGraphics.drawLine(64 + bandHeight, 0, 64 + bandHeight, 160);
        }

        return false;
    }

    /**
     * Best score list, one row every 8 ticks, ending with the total; any key returns true.
     */
    public final boolean drawBestScores(int step) {
        if (step == 1) {
            SpriteSheet.graphics = canvasGraphics;
            canvasGraphics.setColor(-16777216);
            canvasGraphics.fillRect(0, 0, 128, 160);
        }

        if (justPressedKeys != 0) {
            return true;
        }

        int row;
        // Tick 1 becomes step 0, so rows appear at steps 0, 8, 16 and so on.
        step--;
        if ((step & 7) == 0 && (step >> 3) < bestScores.length) {
            // Every slot but the last is a level row, drawn only when it holds a score. With two
            // slots: step 0 is row 0, and step 8 reaches the total branch.
            if ((row = step >> 3) < bestScores.length - 1 && bestScores[row] != 65535) {
                playSfx(1, 1, 50, 1);
                // Row y is 80 + (row - length / 2 - 1) lines: row 0 with two slots and a 12-pixel
                // line sits at 56.
                drawTextAt("" + new String(texts[19]) + (row + 1 < 10 ? "0" + (row + 1) : "" + (row + 1)), 0, 10, 80 + (row - (bestScores.length / 2) - 1) * glyphMetrics[0][1], palette[6], 36);
                drawTextAt("" + bestScores[row], 0, 118, 80 + (row - (bestScores.length / 2) - 1) * glyphMetrics[0][1], palette[10], 40);
            } else if (bestScores[bestScores.length - 1] == 0) {
                sprites[10].selectPalette(1);
                drawTextAt(texts[33], 1, 64, 80, textColor, 3);
                stateTicks = bestScores.length << 4;
            } else {
                playSfx(7, 1, 100, 1);
                sprites[10].selectPalette(0);
                drawTextAt("" + new String(texts[25]) + bestScores[bestScores.length - 1], LayoutTable.flags[languageIndex], 64, 80 + (row - (bestScores.length / 2) + 1) * glyphMetrics[0][1], textColor, 17);
                stateTicks = bestScores.length << 4;
            }
        } else if ((step >> 4) >= bestScores.length) {
            drawTextAt(texts[34], 0, 64, 160, palette[5], 33);
        }
        return false;
    }

    public final boolean drawCredits(int step) {
        int tick = step;
        int lineHeight = glyphMetrics[0][1] + 3;
        // 0x400010 is key -7 or -5.
        if (tick > 15 && (justPressedKeys & 0x400010) != 0) {
            return true;
        }
        if (tick == 1) {
            // introLines holds (first text, line count) pairs
            animBase = 0;
            // The page loop finds the largest line count so that one set of surfaces serves every
            // page.
            for (int i = 0; i < introLines.length >> 1; i++) {
                if (introLines[(i << 1) + 1] > animBase) {
                    animBase = introLines[(i << 1) + 1];
                }
            }
            animLayers = new TextSurface[animBase];
            for (int i = 0; i < animBase; i++) {
                animLayers[i] = new TextSurface(128, lineHeight, -16777216);
            }
            // animBase is reused: it held the largest count above and from here holds the start
            // tick of the page.
            animBase = 1;
            animIndex = 0;
            loadTexts(9);
            SpriteSheet.graphics = canvasGraphics;
            canvasGraphics.setColor(-16777216);
            canvasGraphics.setClip(0, 0, 128, 160);
            canvasGraphics.clipRect(0, 0, 128, 160);
            canvasGraphics.fillRect(0, 0, 128, 160);
        }
        int layerCount = animLayers.length;
        // On a page's first tick its lines are rendered into the surfaces once; later ticks only
        // move them.
        if (tick == animBase) {
            byte lineCount = introLines[(animIndex << 1) + 1];
            for (int i = 0; i < lineCount; i++) {
                animLayers[i].clear();
                int color = palette[6];
                for (int k = 0; k < highlightIds.length; k++) {
                    if (introLines[animIndex << 1] + i == highlightIds[k]) {
                        color = palette[10];
                        break;
                    }
                }
                // Text 2 has the MIDlet-Version application property appended.
                if (introLines[animIndex << 1] + i == 2) {
                    drawTextInto(animLayers[i], new String(texts[introLines[animIndex << 1] + i]) + ((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version"), 0, 64, 3, color, 1);
                } else {
                    drawTextInto(animLayers[i], texts[introLines[animIndex << 1] + i], 0, 64, 3, color, 1);
                }
            }
        }
        canvasGraphics.setColor(-16777216);
        canvasGraphics.fillRect(0, 0, 128, 160);
        SpriteSheet.graphics = canvasGraphics;
        drawTextAt(texts[34], 0, 128, 160, palette[6], 40);
        byte lineCount = introLines[(animIndex << 1) + 1];
        for (int i = 0; i < lineCount; i++) {
            // The offset of each phase is computed from the line's own tick, which is 5 lower for
            // each line. With 10 surfaces each phase lasts span = 25 ticks.
            if (tick >= animBase && tick < animBase + 5 * layerCount / 2) {
                // The offset shrinks quadratically to 0: at the first tick of the line it is (span
                // * s)² / span² = s², with s = Util3D.sqrt(128).
                int offset = (animBase + 5 * layerCount / 2 - tick) * Util3D.sqrt(128);
                int span = 5 * layerCount / 2;
                animLayers[i].drawTo(canvasGraphics, 64 + offset * offset / span / span * ((i & 1) == 0 ? -1 : 1), 80 + (i - (lineCount >> 1)) * lineHeight, 17);
            } else if (tick >= animBase + 5 * layerCount / 2 && tick < animBase + 2 * (5 * layerCount / 2)) {
                animLayers[i].drawTo(canvasGraphics, 64, 80 + (i - (lineCount >> 1)) * lineHeight, 17);
            } else if (tick >= animBase + 2 * (5 * layerCount / 2) && tick < animBase + 3 * (5 * layerCount / 2)) {
                int offset = (tick - (animBase + 2 * (5 * layerCount / 2))) * Util3D.sqrt(128);
                int span = 5 * layerCount / 2;
                animLayers[i].drawTo(canvasGraphics, 64 - offset * offset / (span * span) * ((i & 1) == 0 ? -1 : 1), 80 + (i - (lineCount >> 1)) * lineHeight, 17);
            } else if (i == lineCount - 1 && tick >= animBase + 3 * (5 * layerCount / 2)) {
                if (++animIndex >= introLines.length >> 1) {
                    return true;
                }
                animBase = step + 1;
                return false;
            }
            // Shifts the tick for the next line, which starts its slide 5 ticks later.
            tick -= 5;
        }
        return false;
    }

    /**
     * Fades a page of text in line by line over 10 ticks each, holds it, then fades it out line by
     * line; a key skips to the full page and a second key leaves. With the five shown locales the
     * line count is 16.
     */
    public final boolean drawLoadingText(int step) {
        int line;
        int lineY0 = (160 - glyphMetrics[0][1] * (languageIndex == 5 ? 11 : 16)) >> 1;
        lineY0++;

        if (step == 1) {
            loadTexts(10);
            SpriteSheet.graphics = canvasGraphics;
            canvasGraphics.setColor(-16777216);
            canvasGraphics.fillRect(0, 0, 128, 160);
        }

        // A key before the full page sets stateTicks to one less than the full-page tick, so the
        // next frame draws the whole page.
        if (justPressedKeys != 0) {
            if (step >= (5 + (languageIndex == 5 ? 11 : 16)) * 10) {
                return true;
            }
            stateTicks = (5 + (languageIndex == 5 ? 11 : 16)) * 10 - 1;
        }

        // Fade-in: on each multiple of 10 the finished lines are redrawn, and between them the
        // current line blends from black to palette[10].
        if (step < (languageIndex == 5 ? 11 : 16) * 10) {
            if (step % 10 == 0) {
                subState++;
                for (line = 0; line < subState; line++) {
                    drawTextAt(texts[line], 0, 64, lineY0 + line * glyphMetrics[0][1], palette[10], 1);
                }
            } else {
                drawTextAt(texts[subState], 0, 64, lineY0 + subState * glyphMetrics[0][1], blendColors(-16777216, palette[10], (100 * (step % 10)) / 10), 1);
            }
        }

        // Tick (5 + 16) * 10 = 210 draws every line and resets subState for the fade-out.
        if (step == (5 + (languageIndex == 5 ? 11 : 16)) * 10) {
            subState = 0;
            for (line = 0; line < (languageIndex == 5 ? 11 : 16); line++) {
                drawTextAt(texts[line], 0, 64, lineY0 + line * glyphMetrics[0][1], palette[10], 1);
            }
        }

        // Fade-out: the screen is cleared every 10 ticks and the remaining lines redrawn, while
        // the current line blends toward black. The method returns true after tick 370.
        if (step > (5 + (languageIndex == 5 ? 11 : 16)) * 10 && step < (5 + 2 * (languageIndex == 5 ? 11 : 16)) * 10) {
            if (step % 10 == 0) {
                canvasGraphics.setColor(-16777216);
                canvasGraphics.fillRect(0, 0, 128, 160);
                subState++;
                for (line = subState; line < (languageIndex == 5 ? 11 : 16); line++) {
                    drawTextAt(texts[line], 0, 64, lineY0 + line * glyphMetrics[0][1], palette[10], 1);
                }
            } else {
                drawTextAt(texts[subState], 0, 64, lineY0 + subState * glyphMetrics[0][1], blendColors(palette[10], -16777216, (100 * (step % 10)) / 10), 1);
            }
        }

        if (step > (5 + 2 * (languageIndex == 5 ? 11 : 16)) * 10) {
            return true;
        }
        return false;
    }

    /**
     * Character viewer. mode is the state tick: tick 1 builds an empty stage, tick 2 creates the
     * model, and every frame renders it in 3D under its wrapped description.
     */
    public final boolean drawCharacterSelect(int mode) {
        if (mode == 1 || justPressedKeys != 0) {
            if (mode == 1) {
                playerActor = null;
                currentStage = null;
                currentStage = new StageView();
                currentStage.loadLevel(-1);
                currentStage.setCameraPosition(-294, -230);
            }

            // 0x2008 or key -7 selects the next model, clamped at 7. Resetting stateTicks makes
            // the next frame tick 1 again, so the stage and model are rebuilt for the new choice.
            if ((justPressedKeys & 0x2008) != 0 || (justPressedKeys & 0x400000) != 0) {
                if (++menuSelection >= 8) {
                    menuSelection = 7;
                } else {
                    stateTicks = 0;
                }
            }
            if ((justPressedKeys & 0x804) != 0 || (justPressedKeys & 0x200000) != 0) {
                if (--menuSelection < 0) {
                    menuSelection = 0;
                } else {
                    stateTicks = 0;
                }
            }
            // 0x1010 is key -5 or '5' and leaves the viewer.
            if ((justPressedKeys & 0x1010) != 0) {
                return true;
            }

            glyphMetrics[0][1] = 8;
            // Wraps the selected description to 96 by 66 pixels into textBuffer, with an 8-pixel
            // line height set just before and 12 restored after.
            drawTextBlock(wrapText(texts[39 + menuSelection], 0, 96, 66), 0, palette[10], 1);
            canvasGraphics.setColor(-16777216);
            canvasGraphics.setClip(0, 0, 128, 160);
            canvasGraphics.clipRect(0, 0, 128, 160);
            canvasGraphics.fillRect(0, 0, 128, 160);

            if (menuSelection != 0) {
                drawTextAt(texts[36], 0, 0, 160, palette[6], 32);
            }
            drawTextAt(texts[38], 0, 64, LayoutTable.durations[languageIndex], palette[6], 33);
            if (menuSelection != 7) {
                drawTextAt(texts[37], 0, 128, 160, palette[6], 40);
            }
            glyphMetrics[0][1] = 12;
        }

        canvasGraphics.setColor(-16777216);
        canvasGraphics.fillRect(0, 0, 128, 140);
        textBuffer.drawTo(canvasGraphics, 64, 3, 17);

        if (mode == 2) {
            // mode is 2 here, so the first and sixth parameters are 0 and 1; selections 4 and 5
            // pass 1 as the last one.
            int bulge = menuSelection != 4 && menuSelection != 5 ? 0 : 1;
            playerActor = new Actor(FigureSprite.getSprite(0), 7, new int[]{mode / 2 - 1, 110, 122, 0, characterIds[menuSelection], mode / 2, bulge}, -1);
        }

        // The model is drawn between bind and release like renderFrame; the text drawn above
        // stays, because only y 0 to 139 is cleared this frame.
        graphics3D.bind(canvasGraphics);
        currentStage.setProjection(true);
        Sprite3D.figureLayout = currentStage.projection;
        Sprite3D.effect3D = currentStage.effect;
        Sprite3D.affineTrans = currentStage.projTrans;
        Sprite3D.graphics3D = graphics3D;

        if (playerActor != null) {
            playerActor.update();
            playerActor.collide(currentStage.mapX, currentStage.mapY, 0);
            if (playerActor.subUnits != null) {
                playerActor.subUnits[0].collide(currentStage.mapX, currentStage.mapY, 0);
            }
            playerActor.stepAnimation();
        }

        graphics3D.flush();
        graphics3D.release(canvasGraphics);
        return false;
    }

    /**
     * Level intro banner: picks the music, records progress, and draws the level number and name.
     */
    public final void showLevelClear() {
        // Track per level: levels 3, 4 and 5 play 7, 8 and 9, levels 6 and 7 play 9 and 10, and
        // any other level plays 6.
        if (levelIndex >= 3 && levelIndex < 6) {
            playMusic(7 + levelIndex - 3, 1, 100);
        } else if (levelIndex >= 6 && levelIndex < 8) {
            playMusic(7 + levelIndex - 4, 1, 100);
        } else {
            playMusic(6, 1, 100);
        }

        // Normal play records the level being started in progress[2].
        if (progress[3] == 0) {
            progress[2] = levelIndex;
        }
        if (progress[0] < levelIndex) {
            progress[0] = levelIndex;
        }

        loadTexts(6);
        canvasGraphics.setColor(0);
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.fillRect(0, 0, 128, 160);
        canvasGraphics.setColor(palette[1]);
        canvasGraphics.fillRect(0, 0, 128, 40);
        canvasGraphics.fillRect(0, 120, 128, 40);
        canvasGraphics.setColor(palette[10]);
        canvasGraphics.drawLine(0, 40, 128, 40);
        canvasGraphics.drawLine(0, 120, 128, 120);
        sprites[10].selectPalette(0);
        drawTextAt(texts[32], 0, 0, 0, palette[5], 20);
        // The level number is two digits from 01; the name is text 20 + levelIndex of block 6.
        drawTextAt("" + new String(texts[19]) + (levelIndex + 1 < 10 ? "0" + (levelIndex + 1) : "" + (levelIndex + 1)), 1, 64, 78, textColor, 33);
        drawTextAt(texts[20 + levelIndex], 0, 66, 80, palette[10], 17);
    }

    /**
     * Reads the nine 2D sheets of spr2D one after another from the start of entry 0, so the sheets
     * must be stored in that order.
     */
    public final void loadSprites() {
        if (sprites == null) {
            sprites = new SpriteSheet[12];
        }
        loadResourceTable("spr2D");
        seekResource(0);
        for (int i = 0; i < 9; i++) {
            sprites[i] = new SpriteSheet();
            sprites[i].load(resourceStream);
        }
        closeStream(resourceStream);
        // The HUD renderer uses the sheet of the current language; changeLanguage replaces it.
        stageRenderer = new SpriteRenderer(sprites[0 + languageIndex]);
    }

    /**
     * Reads the three font sheets into sprites 9 to 11 from one stream; activeActors is also made
     * here if missing, since this runs before initGame.
     */
    public final void loadFonts() {
        if (sprites == null) {
            sprites = new SpriteSheet[12];
        }
        if (activeActors == null) {
            activeActors = new Actor[64];
        }
        loadResourceTable("fonts");
        seekResource(0);
        for (int i = 0; i < 3; i++) {
            sprites[9 + i] = new SpriteSheet();
            sprites[9 + i].load(resourceStream);
        }
        closeStream(resourceStream);
        System.gc();
    }

    /**
     * Clears the per-level state. true is used when a level ends or a new run starts; false
     * restores the checkpoint stats and keeps most of the meter target. Either way this level's
     * animation banks are freed.
     */
    public final void resetLevelState(boolean fullReset) {
        cameraY = 0;
        cameraX = 0;
        meter = 0;
        transitionTimer = 0;
        overdrive = false;
        bonusFlag = false;
        currentStage = null;
        textBuffer = null;
        inputEnabled = true;
        actorSlots = (Actor[][]) null;
        actionScripts = (short[][]) null;
        // Command 1003 closes the idle music players so their memory can be collected.
        runActionScript(1003, (Actor) null);

        // -1 in every HUD cache slot forces both strips to redraw on the next frame.
        for (int i = 0; i < hudCache.length; i++) {
            hudCache[i] = -1;
        }
        if (fullReset) {
            meterTarget = 0;
            savedScript = null;
            for (int i = 0; i < 9; i++) {
                savedStats[i] = stats[i] = 0;
            }
        } else {
            // Keeps 7/8 of the target: 800 becomes 800 - 100 = 700.
            meterTarget -= meterTarget >> 3;
            for (int i = 0; i < 9; i++) {
                stats[i] = savedStats[i];
            }
        }

        // Frees this level's anim banks. They are reloaded by handleCommand(0).
        Actor.animBanks[1 + levelIndex] = (byte[][]) null;
        Actor.animBanks[16 + levelIndex] = (byte[][]) null;
        Actor.animBanks[6 + levelIndex] = (byte[][]) null;
        System.gc();
    }

    /**
     * Retry reset before state 22. Unlike resetLevelState it keeps the stage, since restartLevel
     * calls collectGarbage on it, and it keeps the animation banks.
     */
    public final void resetForRetry() {
        cameraY = 0;
        cameraX = 0;
        meter = 0;
        transitionTimer = 0;
        overdrive = false;
        bonusFlag = false;
        textBuffer = null;
        inputEnabled = true;
        actorSlots = (Actor[][]) null;
        actionScripts = (short[][]) null;
        // A retry halves the meter target: 700 becomes 350.
        meterTarget >>= 1;
        runActionScript(1003, (Actor) null);

        for (int i = 0; i < hudCache.length; i++) {
            hudCache[i] = -1;
        }
        // Stats come back from the checkpoint, except the retry counter [5], which the caller
        // increments afterward.
        for (int i = 0; i < 9; i++) {
            if (i != 5) {
                stats[i] = savedStats[i];
            }
        }
    }

    /**
     * Reads three fonts from fnt entry 0. Per font: glyph count, highest code, four metrics, then
     * one code per glyph; the glyph number k is stored at that code. Codes not listed stay 0.
     */
    public final void loadFontMetrics() {
        glyphMaps = new short[3][];
        glyphMetrics = new short[3][4];
        loadResourceTable("fnt");
        seekResource(0);
        int i = 0;
        try {
            for (; i < 3; i++) {
                short glyphCount = (short) ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8));
                // The map has one slot per code up to the highest one, so it can be indexed by
                // character code directly.
                glyphMaps[i] = new short[((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8)) + 1];
                short k = 0;
                for (; k < 4; k++) {
                    glyphMetrics[i][k] = (short) ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8));
                }
                k = 0;
                for (; k < glyphCount; k++) {
                    glyphMaps[i][(resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8)] = k;
                }
            }
        } catch (Exception ex) {
        }
        closeStream(resourceStream);
    }

    /**
     * Loads text block resourceId of the current language, replacing texts. A read failure leaves
     * the entries that were not read as null.
     */
    public final void loadTexts(int resourceId) {
        // The name is built with +, so the header is read again on every call; see
        // loadResourceTable.
        loadResourceTable("texts_" + localeCodes[languageIndex]);
        // Recorded even if the read fails, so changeLanguage reloads the same block in the new
        // language.
        currentTextId = resourceId;
        seekResource(resourceId);
        try {
            // Block format: a 2-byte little-endian count, the count lengths, then the bytes of
            // each string in order.
            short count = (short) ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8));
            texts = new byte[count][];
            short[] lengths = new short[count];
            for (int i = 0; i < count; i++) {
                lengths[i] = (short) ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8));
            }
            for (int i = 0; i < count; i++) {
                byte[] buf = new byte[lengths[i]];
                new DataInputStream(resourceStream).readFully(buf);
                texts[i] = buf;
            }
        } catch (Exception ex) {
        }
        closeStream(resourceStream);
        System.gc();
    }

    /**
     * Loads a level's dialog lines: a 2-byte count, then three bytes per entry (speaker, text
     * index, duration).
     */
    public final void loadDialogs(int resourceId) {
        loadResourceTable("dialogs");
        seekResource(resourceId);
        try {
            short count = (short) ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8));
            dialogEntries = new byte[count][3];
            for (int i = 0; i < count; i++) {
                dialogEntries[i][0] = (byte) resourceStream.read();
                dialogEntries[i][1] = (byte) resourceStream.read();
                dialogEntries[i][2] = (byte) resourceStream.read();
            }
        } catch (Exception ex) {
        }
        closeStream(resourceStream);
        System.gc();
    }

    /**
     * Puts an actor in the first free slot of a bucket. Buckets are allocated on first use; a full
     * bucket drops the actor without notice.
     */
    public static final void registerActor(Actor actor, int bucket) {
        if (bucket > 4) {
            return;
        }
        if (actorSlots == null) {
            actorSlots = new Actor[4][];
            for (int i = 0; i < 4; i++) {
                actorSlots[i] = new Actor[64];
            }
        }
        for (int i = 0; i < 64; i++) {
            if (actorSlots[bucket][i] == null) {
                actorSlots[bucket][i] = actor;
                return;
            }
        }
    }

    /**
     * First actor whose variant matches, searching buckets 0 to 3 in order; null when none.
     */
    public static final Actor findActorById(int actorId) {
        for (int bucket = 0; bucket < 4; bucket++) {
            Actor[] row = actorSlots[bucket];
            for (int i = 0; i < 64; i++) {
                if (row[i] != null && row[i].variant == actorId) {
                    return row[i];
                }
            }
        }
        return null;
    }

    /**
     * First active actor, other than source, that has any bit of flags set and overlaps the
     * source's bounds; null when none. Only actors collected this frame are checked.
     */
    public static final Actor findCollidingActor(Actor source, int flags) {
        int[] bounds = source.getBounds();
        for (int i = 0; i < activeActorCount; i++) {
            if (activeActors[i] != null && (activeActors[i].stateFlags & flags) != 0 && activeActors[i] != source && activeActors[i].overlaps(bounds)) {
                return activeActors[i];
            }
        }
        return null;
    }

    /**
     * Clears the first slot in each bucket that holds this actor.
     */
    public static final void unregisterActor(Actor actor) {
        for (int bucket = 0; bucket < 4; bucket++) {
            for (int i = 0; i < 64; i++) {
                if (actorSlots[bucket][i] == actor) {
                    actorSlots[bucket][i] = null;
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds activeActors from every registered actor: flag 4 marks actors inside the current
     * view.
     */
    public final void collectActiveActors() {
        int[] bounds = currentStage.getViewRect();
        activeActorCount = 0;

        for (int bucket = 0; bucket < 4; bucket++) {
            Actor[] row = actorSlots[bucket];
            for (int i = 0; i < 64; i++) {
                if (row[i] != null) {
                    if (row[i].overlaps(bounds)) {
                        row[i].stateFlags |= 4;
                    } else {
                        row[i].stateFlags &= ~4;
                    }
                    // Actors in view, or with flag 0x100 set, join the active list, so 0x100 keeps
                    // an actor updating off screen.
                    if ((row[i].stateFlags & 0x104) != 0) {
                        activeActors[activeActorCount++] = row[i];
                    }
                }
            }
        }
    }

    /**
     * Runs a script by id. Ids at or above scriptThreshold are built-in commands; lower ids look
     * up actionScripts, where element 0 selects the opcode and the rest are its arguments.
     */
    public static final void runActionScript(int scriptIndex, Actor context) {
        if (scriptIndex >= scriptThreshold) {
            switch (scriptIndex) {
                // 1000 wins the level: state 12 sees subState 1000 on its next frame. A repeat
                // call is ignored.
                case 1000:
                    if (subState == 1000) {
                        return;
                    }
                    subState = 1000;
                    stateTicks = 0;
                    return;

                // 1001 and 1010 lose the level: the ticks are set to 48 so state 12 waits two
                // frames before the game over, and the player's timer drops to 0.
                case 1001:
                case 1010:
                    if (subState == 1001) {
                        return;
                    }
                    stateTicks = 48;
                    playMusic(11, 1, 100);
                    subState = 1001;
                    playerActor.timer = 0;
                    return;

                // 1002 and 1004 fall through to score event 3 after the switch; 1004 first adds
                // 1000 to the meter.
                case 1002:
                    break;

                // 1003 closes every music player that is not playing and collects garbage; screens
                // use it before loading.
                case 1003:
                    SpriteSheet.graphics = canvasGraphics;
                    closePlayers();
                    System.gc();
                    return;

                case 1004:
                    meter += 1000;
                    break;

                // 1005 hits the player for 60, a full life bar in the HUD scale.
                case 1005:
                    playerActor.takeHit(60, 0, 0);
                    return;

                // 1006 to 1008 and 1011 drive the stage's own state; 1006 also clears all key
                // state.
                case 1006:
                    currentStage.setState(3, 0);
                    pressedKeys = 0;
                    heldKeys = 0;
                    justReleasedKeys = 0;
                    justPressedKeys = 0;
                    previousKeys = 0;
                    return;

                case 1007:
                    currentStage.setState(4, 800);
                    currentStage.pause = true;
                    return;

                case 1008:
                    currentStage.pause = false;
                    currentStage.setState(5, 0);
                    return;

                case 1009:
                    context.fire();
                    return;

                case 1011:
                    currentStage.resetState();
                    return;

                default:
                    return;
            }
            applyScoreEvent(playerActor, 3);
            return;
        }

        short[] script;
        // A missing entry is ignored, so scripts can refer to ids a level does not define.
        if ((script = actionScripts[scriptIndex]) == null) {
            return;
        }
        switch (script[0]) {
            // Opcode 0 runs script[1] sub-scripts whose ids follow: [0, 2, 5, 1003] runs script 5,
            // then command 1003.
            case 0:
                for (int i = 0; i < script[1]; i++) {
                    runActionScript(script[2 + i], context);
                }
                break;

            case 1:
                return;

            // Opcode 2 is a checkpoint: the script is copied and the current stats saved for
            // resetLevelState(false) and resetForRetry.
            case 2:
                if (savedScript == null) {
                    savedScript = new int[16];
                }
                for (int i = 0; i < script.length; i++) {
                    savedScript[i] = script[i];
                }
                for (int i = 0; i < savedStats.length; i++) {
                    savedStats[i] = stats[i];
                }
                break;

            // Opcode 3 hands player control to the actor with variant script[1], when it exists.
            case 3: {
                Actor actor;
                if ((actor = findActorById(script[1])) != null) {
                    playerActor = actor;
                    return;
                }
                break;
            }

            // Opcode 4 with target 0 sets player input (0 on, 1 off, 2 toggle). Any other target
            // changes bit 0 of every actor with that variant.
            case 4:
                if (script[1] == 0) {
                    switch (script[2]) {
                        case 0:
                            inputEnabled = true;
                            break;
                        case 1:
                            inputEnabled = false;
                            break;
                        case 2:
                            inputEnabled = !inputEnabled;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                for (int bucket = 0; bucket < 4; bucket++) {
                    Actor[] row = actorSlots[bucket];
                    for (int i = 0; i < 64; i++) {
                        Actor candidate;
                        if ((candidate = row[i]) != null && candidate.variant == script[1]) {
                            if (script[2] == 0) {
                                candidate.stateFlags &= ~1;
                            }
                            if (script[2] == 1) {
                                candidate.stateFlags |= 1;
                            }
                            if (script[2] == 2) {
                                // Value 2 toggles bit 0 and leaves the other bits. Any extra value
                                // is ORed into stateFlags.
                                candidate.stateFlags = (candidate.stateFlags & ~1) | ((candidate.stateFlags ^ 1) & 1);
                            }
                            if (script.length > 3) {
                                candidate.stateFlags |= script[3];
                            }
                        }
                    }
                }
                break;

            // Opcode 5 restarts an animation: animId is cleared first, then setAnimation is called
            // with the new id.
            case 5: {
                Actor target;
                if ((target = findActorById(script[1])) != null) {
                    target.animId = -1;
                    target.setAnimation(script[2]);
                    return;
                }
                break;
            }

            case 6:
                // Snap both coordinate pairs to the 115-unit grid
                for (int i = 0; i < 2; i++) {
                    // The snapped values are written back into the script array, so later runs
                    // read the snapped values; 300 becomes 230.
                    script[1 + (i << 1)] = (short) ((script[1 + (i << 1)] / 115) * 115);
                    script[2 + (i << 1)] = (short) ((script[2 + (i << 1)] / 115) * 115);
                }
                break;

            // Opcode 7 snaps to the grid and sets the camera shifted left by 8: 230 becomes 230 <<
            // 8 = 58880.
            case 7:
                script[1] = (short) ((script[1] / 115) * 115);
                script[2] = (short) ((script[2] / 115) * 115);
                cameraX = script[1] << 8;
                cameraY = script[2] << 8;
                return;

            // Opcode 8 passes a copy of the whole script, opcode included, to the new Actor as its
            // int array.
            case 8: {
                int[] extras = new int[script.length];
                for (int i = 0; i < script.length; i++) {
                    extras[i] = script[i];
                }
                new Actor(FigureSprite.getSprite(3), 2, extras, 2);
                return;
            }

            // Opcode 10 closes idle music, then starts track script[1] with loop count script[2]
            // and volume script[3], clearing key state.
            case 10:
                runActionScript(1003, (Actor) null);
                playMusic(script[1], script[2], script[3]);
                pressedKeys = 0;
                heldKeys = 0;
                justReleasedKeys = 0;
                justPressedKeys = 0;
                previousKeys = 0;
                return;

            // Opcode 11 plays an effect with gain 4, which interrupts the menu sounds of gain 0 or
            // 1.
            case 11:
                playSfx(script[1], script[2], script[3], 4);
                return;

            // Opcode 20 shows a popup of text script[3] at (script[1], script[2]) for script[7]
            // frames, with script[6] as its drawTo argument.
            case 20: {
                if (!hapticsOn) {
                    return;
                }
                textBuffer = null;
                popupX = script[1];
                popupY = script[2];
                popupParam = script[6];
                popupTimer = script[7];
                // Expand a 16-bit ARGB4444 color to 32-bit ARGB8888
                int color = ((script[4] & 0xF000) >>> 12) * 285212672
                       | ((script[4] & 0xF00) >>> 8) * 1114112
                       | ((script[4] & 0xF0) >>> 4) * 4352
                       | ((script[4] & 15) * 17);
                // Each nibble is repeated into a full byte, so nibble 8 becomes 0x88. The text is
                // wrapped to 126 by 80 pixels and rendered into textBuffer.
                drawTextBlock(wrapText(texts[script[3]], 0, 126, 80), 0, color, script[5]);
                return;
            }

            // Opcode 21 queues dialog lines script[1] to script[1] + script[2] - 1. A non-zero
            // fourth value opens them on the next gameplay frame; otherwise a 60-frame countdown
            // starts.
            case 21:
                queueBase = script[1];
                queueLength = script[2];
                queueIndex = queueBase;
                if (script.length > 3 && script[3] != 0) {
                    transitionTimer = -1;
                    return;
                }
                transitionTimer = 60;
                return;

            // Opcode 42 spawns an actor: a sprite id below 1000 is a particle effect, and 1000 or
            // above is figure id - 1000.
            case 42: {
                Actor spawned;
                if (script[4] < 1000) {
                    spawned = new Actor(ParticleEffect.create((byte) script[4]), 42, (int[]) null, script[3]);
                } else {
                    spawned = new Actor(FigureSprite.getSprite(script[4] - 1000), 42, (int[]) null, script[3]);
                }
                // Masking with 0xFFFF treats the coordinates as unsigned. x is scaled four times
                // more than y: 10 and 10 give 10 * 115 << 2 = 4600 and 1150.
                spawned.setPosition((script[1] & 0xFFFF) * 115 << 2, (script[2] & 0xFFFF) * 115);
                spawned.setAnimation(script[5]);
                spawned.stateFlags |= script[6];
                break;
            }

            case 43:
                currentStage.setLightDirection(script[1], script[2], script[3], script[4], script[5]);
                return;

            case 44:
                currentStage.clearRegion(script[1], script[2], script[3], script[4]);
                return;

            default:
                break;
        }
    }

    /**
     * Adds to the meter for a scoring event. Events 1 and 2 also re-command guard actors (kind 2,
     * flags 0x10001 clear), and event 3 starts overdrive. A meter over 1000 then triggers the
     * knockout.
     */
    public static final void applyScoreEvent(Actor source, int eventType) {
        int x = source.posX;
        int y = source.posY;
        boolean found = false;

        switch (eventType) {
            case 1:
                // Events 1 and 2 do nothing during overdrive, not even the overflow check below.
                if (overdrive) break;
                if ((source.stateFlags & 0x1000) != 0) {
                    found = true;
                }
                // Event 1 only affects guards within 690 by 230 of the source in positions shifted
                // right by 8; that is six and two cells of the 115 grid that scripts snap to.
                for (int i = 0; i < activeActorCount; i++) {
                    if (activeActors[i] != null && activeActors[i].kind == 2 && (activeActors[i].stateFlags & 0x10001) == 0) {
                        found = true;
                        if (activeActors[i].getAttr(5) < 2) {
                            int dx = (x - activeActors[i].posX) >> 8;
                            int dy = (y - activeActors[i].posY) >> 8;
                            if (Math.abs(dx) <= 690 && Math.abs(dy) <= 230) {
                                activeActors[i].script = null;
                                activeActors[i].queueTail = activeActors[i].queueHead;
                                activeActors[i].executeCommand(1, actionTable[2][levelIndex]);
                            }
                        }
                    }
                }
                // Event 1 adds half the level's score value, so 150 on level 3 where scoreTable
                // holds 300.
                if (found) {
                    meter += scoreTable[levelIndex] >> 1;
                }
                break;

            // Event 2 affects every active guard below attribute 2, with no distance check, and
            // adds the full score value.
            case 2:
                if (overdrive) break;
                if ((source.stateFlags & 0x2000) != 0) {
                    found = true;
                }
                for (int i = 0; i < activeActorCount; i++) {
                    if (activeActors[i] != null && activeActors[i].kind == 2 && (activeActors[i].stateFlags & 0x10001) == 0) {
                        found = true;
                        if (activeActors[i].attrs[5] < 2) {
                            activeActors[i].script = null;
                            activeActors[i].queueTail = activeActors[i].queueHead;
                            activeActors[i].executeCommand(1, actionTable[2][levelIndex]);
                        }
                    }
                }
                if (found) {
                    meter += scoreTable[levelIndex];
                }
                break;

            // Event 3 fires when the source has flag 0x2000, or when any active actor has 0x1000
            // with 0x10001 clear; it then adds 2000 and sets overdrive.
            case 3:
                if ((source.stateFlags & 0x2000) != 0) {
                    found = true;
                }
                for (int i = 0; i < activeActorCount; i++) {
                    if (activeActors[i] != null && (activeActors[i].stateFlags & 0x1000) != 0 && (activeActors[i].stateFlags & 0x10001) == 0) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    bonusFlag = true;
                    meter += 2000;
                    overdrive = true;
                } else {
                    bonusFlag = false;
                }
                break;

            default:
                break;
        }

        // Over 1000, the knockout runs and the meter is clamped. stats[4] counts only overflows
        // reached before overdrive, so event 3, which set overdrive just above, never counts.
        if (meter > 1000) {
            if (!overdrive) {
                stats[4]++;
            }
            // overdrive is set only after this call, so on a first overflow from event 1 or 2 only
            // the loop part of resolveKnockout runs.
            resolveKnockout(source);
            meter = 1000;
            overdrive = true;
            bonusFlag = false;
        }
    }

    /**
     * Knockout. During overdrive a guard target not yet in state 4 gets the level's row 4 command
     * and attribute 5 = 4. Every other active guard not in state 3, 4 or -1 gets command 12 with
     * 503 and then row 3 of actionTable.
     */
    public static final void resolveKnockout(Actor target) {
        if (overdrive && target != null && target.kind == 2 && (target.stateFlags & 0x10001) == 0 && target.attrs[5] != 4 && target.attrs[5] != -1) {
            target.script = null;
            target.queueTail = target.queueHead;
            target.executeCommand(1, actionTable[4][levelIndex]);
            target.setAttr(5, 4);
        }
        for (int i = 0; i < activeActorCount; i++) {
            if (activeActors[i] != target && activeActors[i] != null && activeActors[i].kind == 2 && (activeActors[i].stateFlags & 0x10001) == 0 && activeActors[i].attrs[5] != 3 && activeActors[i].attrs[5] != 4 && activeActors[i].attrs[5] != -1) {
                activeActors[i].script = null;
                activeActors[i].queueTail = activeActors[i].queueHead;
                activeActors[i].executeCommand(12, 503);
                activeActors[i].executeCommand(1, actionTable[3][levelIndex]);
            }
        }
    }

    /**
     * Sends every active guard in state 3 or 4 (attribute 5) command 1 with 9, once overdrive has
     * drained; their queued commands are dropped first.
     */
    public static final void calmGuards() {
        for (int i = 0; i < activeActorCount; i++) {
            if (activeActors[i] != null && activeActors[i].kind == 2 && activeActors[i].attrs[5] != -1 && (activeActors[i].stateFlags & 0x10001) == 0 && (activeActors[i].attrs[5] == 3 || activeActors[i].attrs[5] == 4)) {
                activeActors[i].script = null;
                activeActors[i].queueTail = activeActors[i].queueHead;
                activeActors[i].executeCommand(1, 9);
            }
        }
    }

    /**
     * Creates and realizes the MIDI player for one track from the musics file, reading the whole
     * track into memory. Failures leave the slot null.
     */
    public static final void loadMidiPlayer(int resourceId) {
        if (resourceId < 0 || resourceId > 12) {
            return;
        }
        if (midiPlayers == null) {
            midiPlayers = new Player[12];
        }
        // Switches the shared resource table to musics. Every reader calls loadResourceTable
        // before seeking, which is why a track loaded mid-game does not upset later loads.
        loadResourceTable("musics");
        byte[] data = readResource(resourceId, (byte[]) null);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            midiPlayers[resourceId] = Manager.createPlayer(bais, "audio/midi");
            midiPlayers[resourceId].realize();
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Sound slots 1 and 2 are prefetched at startup and never deallocated, so they start without a
     * load delay.
     */
    private static boolean isLoopingTrack(int soundIndex) {
        switch (soundIndex) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates the thirteen effect players from the sounds file, read back to back from entry 0
     * with sizes from the table.
     */
    public final void loadSounds() {
        if (audioPlayers == null) {
            audioPlayers = new Player[13];
        }
        loadResourceTable("sounds");
        seekResource(0);
        int i = 0;
        // Each sound is read before its player is made, so a format that the phone cannot play
        // leaves that slot empty and the stream in place for the next one.
        for (; i < 13; i++) {
            try {
                byte[] buf = new byte[resourceSizes[i]];
                new DataInputStream(resourceStream).readFully(buf);
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                if (soundIsAmr[i]) {
                    audioPlayers[i] = Manager.createPlayer(bais, "audio/amr");
                } else {
                    audioPlayers[i] = Manager.createPlayer(bais, "audio/midi");
                }
                audioPlayers[i].realize();
                if (isLoopingTrack(i)) {
                    audioPlayers[i].prefetch();
                }
            } catch (Exception ex) {
            }
        }
        closeStream(resourceStream);
        System.gc();
    }

    /**
     * Starts one music track after stopping all music and effects. The track is loaded on demand;
     * any failure is ignored and leaves it silent.
     */
    public static final void playMusic(int soundIndex, int loopCount, int volume) {
        if (!musicOn || soundIndex < 0 || soundIndex >= 12) {
            return;
        }
        // A track closed by closePlayers is recreated here, so callers never need to load music
        // first.
        if (midiPlayers == null || midiPlayers[soundIndex] == null) {
            loadMidiPlayer(soundIndex);
        }
        try {
            // Player state 400 is STARTED and 300 is PREFETCHED. Stopping then deallocating frees
            // the audio device for the new track.
            for (int i = 0; i < 12; i++) {
                if (midiPlayers[i] != null) {
                    if (midiPlayers[i].getState() == 400) {
                        midiPlayers[i].stop();
                    }
                    if (midiPlayers[i].getState() == 300) {
                        midiPlayers[i].deallocate();
                    }
                }
            }
            // Effects are stopped too; the two prefetched slots keep their resources.
            for (int i = 0; i < 13; i++) {
                if (audioPlayers[i] != null) {
                    if (audioPlayers[i].getState() == 400) {
                        audioPlayers[i].stop();
                    }
                    if (audioPlayers[i].getState() == 300 && !isLoopingTrack(i)) {
                        audioPlayers[i].deallocate();
                    }
                }
            }
            ((VolumeControl) ((Controllable) midiPlayers[soundIndex]).getControl("VolumeControl")).setLevel(masterVolume * volume / 100);
            // The volume was set on the line before to masterVolume * volume / 100, so 100 and 100
            // give level 100.
            midiPlayers[soundIndex].setLoopCount(loopCount);
            midiPlayers[soundIndex].start();
        } catch (Exception ex) {
        }
    }

    /**
     * Plays effect slot 9 only while music track 9 is not playing, so menu clicks are silent over
     * that track.
     */
    public static final void playSfxMusicDuck(int loopCount, int volume, int gain) {
        if (midiPlayers != null && midiPlayers[9] != null && midiPlayers[9].getState() == 400) {
            return;
        }
        playSfx(9, loopCount, volume, gain);
    }

    /**
     * Plays one effect. It is refused when sound is off, when the slot is empty, or when an effect
     * is already playing with gain at or above this one; otherwise the other effects are stopped
     * first.
     */
    public static final void playSfx(int soundIndex, int loopCount, int volume, int gain) {
        if (!sfxOn || soundIndex < 0 || soundIndex >= 13 || audioPlayers[soundIndex] == null) {
            return;
        }
        try {
            for (int i = 0; i < 13; i++) {
                if (audioPlayers[i] != null) {
                    if (audioPlayers[i].getState() == 400) {
                        // Example: an effect started with gain 1 is still playing, so a gain 0
                        // request returns here, while a gain 4 request from a script stops it.
                        if (sfxPriority >= gain) {
                            return;
                        }
                        audioPlayers[i].stop();
                    }
                    if (audioPlayers[i].getState() == 300 && !isLoopingTrack(i)) {
                        audioPlayers[i].deallocate();
                    }
                }
            }
            // Stored only once the request wins, so the next request is measured against this
            // gain.
            sfxPriority = gain;
            audioPlayers[soundIndex].setLoopCount(loopCount);
            audioPlayers[soundIndex].start();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops and deallocates every music player but keeps it, so a later playMusic starts it
     * without reloading.
     */
    public static final void stopAllPlayers() {
        try {
            if (midiPlayers != null) {
                for (int i = 0; i < 12; i++) {
                    if (midiPlayers[i] != null) {
                        if (midiPlayers[i].getState() == 400) {
                            midiPlayers[i].stop();
                        }
                        if (midiPlayers[i].getState() == 300) {
                            midiPlayers[i].deallocate();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Closes and forgets every music player that is not playing, freeing its memory; playMusic
     * reloads the track on demand.
     */
    public static final void closePlayers() {
        try {
            if (midiPlayers == null) {
                return;
            }
            for (int i = 0; i < 12; i++) {
                if (midiPlayers[i] != null && midiPlayers[i].getState() != 400) {
                    midiPlayers[i].close();
                    midiPlayers[i] = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Vibrates for durationMs; the intensity argument is not used.
     */
    public static final void vibrate(int intensity, int durationMs) {
        Display.getDisplay(cMIDlet.instance).vibrate(durationMs);
    }

    /**
     * Saves or loads the single settings record. Save writes the best scores, progress, three
     * toggles, language and clickCounter; load reads them back in the same order. Failures leave
     * the values as they were.
     */
    public final void loadSaveRecord(boolean save) {
        RecordStore store = null;

        try {
            // Opens or creates the store; the first record found is the one read or rewritten.
            store = RecordStore.openRecordStore("SCPT3D_DEMO", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            if (save) {
                // The last slot holds the sum of all recorded level scores
                bestScores[bestScores.length - 1] = 0;
                for (int i = 0; i < bestScores.length - 1; i++) {
                    if (bestScores[i] != 65535) {
                        bestScores[bestScores.length - 1] += bestScores[i];
                    }
                }
                // Two bytes per score, one per progress value, and five setting bytes: 2 * 2 + 5 +
                // 5 = 14 bytes.
                byte[] data = new byte[bestScores.length * 2 + progress.length + 5];
                int pos = 0;
                for (int i = 0; i < bestScores.length; i++) {
                    data[pos++] = (byte) (bestScores[i] & 0xFF);
                    data[pos++] = (byte) (bestScores[i] >> 8);
                }
                for (int i = 0; i < progress.length; i++) {
                    data[pos++] = (byte) progress[i];
                }
                data[pos++] = (byte) (sfxOn ? 1 : 0);
                data[pos++] = (byte) (musicOn ? 1 : 0);
                data[pos++] = (byte) (hapticsOn ? 1 : 0);
                data[pos++] = (byte) languageIndex;
                data[pos] = (byte) clickCounter;

                // An existing record is overwritten in place, so the store never holds more than
                // the one record this code adds.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                try {
                    // On a new store there is no record; nextRecordId throws
                    // InvalidRecordIDException and the defaults stay.
                    byte[] data = store.getRecord(enumeration.nextRecordId());
                    int pos = 0;
                    for (int i = 0; i < bestScores.length; i++) {
                        // Scores are two unsigned bytes, low byte first, so the empty marker 65535
                        // survives a save and load.
                        bestScores[i] = data[pos++] & 0xFF;
                        bestScores[i] |= (data[pos++] & 0xFF) << 8;
                    }
                    for (int i = 0; i < progress.length; i++) {
                        // Progress values are single signed bytes, so values above 127 would come
                        // back negative.
                        progress[i] = data[pos++];
                    }
                    sfxOn = data[pos++] != 0;
                    musicOn = data[pos++] != 0;
                    hapticsOn = data[pos++] != 0;
                    languageIndex = data[pos++];
                    clickCounter = data[pos];
                    // progress[1] is never restored; it always starts at 0.
                    progress[1] = 0;
                } catch (InvalidRecordIDException invalidRecordIDException) {
                    enumeration.reset();
                }
            }
        } catch (Exception ex) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * Returns a copy of text with newlines placed so each line fits maxWidthPixels in the given
     * font. It stops once maxHeightPixels / line height lines are used; bytes after that stay 0.
     * Fonts above 2 use font 2.
     */
    public static final byte[] wrapText(byte[] text, int fontIndex, int maxWidthPixels, int maxHeightPixels) {
        if (fontIndex >= 3) {
            fontIndex = 2;
        }
        SpriteSheet font = sprites[9 + fontIndex];
        short[] map = glyphMaps[0 + fontIndex];
        short[] metrics = glyphMetrics[0 + fontIndex];
        // For example 62 pixels with a 12-pixel line height allows 5 lines.
        int maxLines = maxHeightPixels / metrics[1];
        int currentLineWidth = 0;
        int lineCount = 0;
        int textLen = text.length;

        // Same length as the input, since wrapping only replaces an existing space with a newline.
        byte[] wrapped = new byte[textLen];

        int wordEnd;
        for (int cursor = 0; cursor < textLen; cursor = wordEnd) {
            wordEnd = cursor;
            int charCode = text[wordEnd] & 0xFF;
            int leadingSpaceWidth = 0;

            // Leading spaces are measured first; they count toward the line only if the word that
            // follows still fits.
            for (; charCode == 32; charCode = text[wordEnd] & 0xFF) {
                leadingSpaceWidth += metrics[2];
                if (++wordEnd >= textLen) {
                    break;
                }
            }

            int wordWidth = 0;
            int wordStart = wordEnd;

            // A word ends at a space, a newline or the end of text; codes beyond the glyph map add
            // no width.
            for (; charCode != 32 && charCode != 10; charCode = text[wordEnd] & 0xFF) {
                if (charCode < map.length) {
                    font.selectFrame(map[charCode]);
                    wordWidth += SpriteSheet.frameWidth + metrics[0];
                }
                if (++wordEnd >= textLen) {
                    break;
                }
            }

            // Copies the spaces and the word; the character that ended the word is copied by the
            // next pass, or replaced by the newline branch below.
            System.arraycopy(text, cursor, wrapped, cursor, wordEnd - cursor);

            // Break the line before the word when it no longer fits
            if ((currentLineWidth += wordWidth + leadingSpaceWidth) > maxWidthPixels) {
                // The space just before the word becomes a newline, and the new line starts with
                // only the word's width, dropping those leading spaces.
                if (wordStart != 0) {
                    wrapped[wordStart - 1] = 10;
                }
                currentLineWidth = wordWidth;
                if (++lineCount == maxLines) {
                    return wrapped;
                }
            }

            // An explicit newline resets the width and also counts toward the line limit.
            if (charCode == 10) {
                wrapped[wordEnd] = 10;
                wordEnd++;
                currentLineWidth = 0;
                if (++lineCount == maxLines) {
                    return wrapped;
                }
            }
        }

        return wrapped;
    }

    /**
     * Draws bytes into a TextSurface with the font, colour and alignment bits; see the canvas
     * version of drawTextAt, which works the same way except for the target.
     */
    public static final void drawTextInto(TextSurface surface, byte[] text, int fontIndex, int x, int y, int colorIndex, int align) {
        if (fontIndex >= 3) {
            fontIndex = 2;
        }
        SpriteSheet font = sprites[9 + fontIndex];
        short[] map = glyphMaps[0 + fontIndex];
        short[] metrics = glyphMetrics[0 + fontIndex];
        int lineHeight = metrics[1];
        int textWidth = 0;
        int cursorX = x;
        int cursorY = y;

        // Changing colour swaps entry 1 of palette 0 and drops the cache so selectPalette rebuilds
        // the glyph colours; the same colour skips this work.
        if (textColor != colorIndex) {
            textColor = colorIndex;
            font.paletteCache[0] = (int[][]) null;
            font.currentPalette = null;
            font.palettes[0][1] = colorIndex;
            font.selectPalette(0);
        }

        int charCode;
        int i = 0;
        // The first pass measures the first line's width and the total height; characters after
        // the first newline add height only.
        while (i < text.length) {
            charCode = text[i] & 0xFF;
            if (charCode == 10) {
                lineHeight += metrics[1];
            } else if (lineHeight == metrics[1]) {
                if (charCode != 32 && charCode != 160) {
                    if (charCode < map.length) {
                        font.selectFrame(map[charCode]);
                        textWidth += SpriteSheet.frameWidth + metrics[0];
                    }
                } else {
                    textWidth += metrics[2];
                }
            }
            ++i;
        }

        // Alignment bits: 8 makes x the last column (x - (width - 1)), 1 centres (x - width / 2),
        // 32 makes y the bottom and 2 the middle. A 50-pixel line centred at 64 starts at 39.
        if ((align & 8) != 0) {
            cursorX -= textWidth - 1;
        } else if ((align & 1) != 0) {
            cursorX -= textWidth >> 1;
        }
        if ((align & 32) != 0) {
            cursorY -= lineHeight;
        } else if ((align & 2) != 0) {
            cursorY -= lineHeight >> 1;
        }

        for (i = 0; i < text.length; ++i) {
            charCode = text[i] & 0xFF;
            if (charCode != 32 && charCode != 160) {
                // At each newline the following line is measured on its own, so centred or
                // right-aligned text aligns line by line.
                if (charCode == 10) {
                    cursorX = x;
                    int lineWidth = 0;
                    int lookAhead = i + 1;
                    while (lookAhead < text.length) {
                        charCode = text[lookAhead] & 0xFF;
                        if (charCode == 10) break;
                        if (charCode != 32 && charCode != 160) {
                            font.selectFrame(map[charCode]);
                            lineWidth += SpriteSheet.frameWidth + metrics[0];
                        } else {
                            lineWidth += metrics[2];
                        }
                        ++lookAhead;
                    }

                    if ((align & 8) != 0) {
                        cursorX -= lineWidth - 1;
                    } else if ((align & 1) != 0) {
                        cursorX -= lineWidth >> 1;
                    }
                    cursorY += metrics[1];
                } else {
                    // Glyphs are drawn metrics[3] above the cursor, and the cursor moves by the
                    // frame width plus the glyph gap.
                    font.drawTo(surface, map[charCode], cursorX, cursorY - metrics[3], 0);
                    cursorX += SpriteSheet.frameWidth + metrics[0];
                }
            } else {
                cursorX += metrics[2];
            }
        }
    }

    /**
     * Uses the platform's default encoding through getBytes; the glyph maps are indexed by the
     * resulting byte values.
     */
    public static final void drawTextInto(TextSurface surface, String text, int fontIndex, int x, int y, int colorIndex, int align) {
        drawTextInto(surface, text.getBytes(), fontIndex, x, y, colorIndex, align);
    }

    /**
     * Measures the text, makes a textBuffer just large enough, and draws the text into it with the
     * same alignment bits, so the block can then be placed anywhere with drawTo. fontIndex is used
     * as given, with no clamp.
     */
    public static final void drawTextBlock(byte[] text, int fontIndex, int colorIndex, int align) {
        int maxWidth = 0;
        int currentLineWidth = 0;
        // Starts with one line; each newline adds another.
        int totalHeight = glyphMetrics[fontIndex][1];
        short[] map = glyphMaps[fontIndex];
        short[] metrics = glyphMetrics[fontIndex];
        SpriteSheet font = sprites[9 + fontIndex];

        for (int i = 0; i < text.length; ++i) {
            int charCode = text[i] & 0xFF;
            if (charCode == 10) {
                totalHeight += metrics[1];
                if (currentLineWidth > maxWidth) {
                    maxWidth = currentLineWidth;
                }
                currentLineWidth = 0;
            } else if (charCode != 32 && charCode != 160) {
                if (charCode < map.length) {
                    font.selectFrame(map[charCode]);
                    currentLineWidth += SpriteSheet.frameWidth + metrics[0];
                }
            } else {
                currentLineWidth += metrics[2];
            }
        }

        if (currentLineWidth > maxWidth) {
            maxWidth = currentLineWidth;
        }

        // Any existing popup or menu surface in textBuffer is replaced.
        textBuffer = new TextSurface(maxWidth, totalHeight, 0);

        int offsetX = 0;
        int offsetY = 0;
        // The anchor is moved into the surface by the same amount the alignment will subtract, so
        // right-aligned or centred text starts at the left edge.
        if ((align & 8) != 0) {
            offsetX = maxWidth;
        } else if ((align & 1) != 0) {
            offsetX = maxWidth >> 1;
        }

        if ((align & 32) != 0) {
            offsetY = totalHeight;
        } else if ((align & 2) != 0) {
            offsetY = totalHeight >> 1;
        }

        drawTextInto(textBuffer, text, fontIndex, offsetX, offsetY, colorIndex, align);
    }

    /**
     * String form; see the byte form for the alignment bits.
     */
    public static final void drawTextAt(String text, int fontIndex, int x, int y, int colorIndex, int align) {
        drawTextAt(text.getBytes(), fontIndex, x, y, colorIndex, align);
    }

    /**
     * Draws the text eight times in the outline colour, offset by one pixel in each direction,
     * then once in the fill colour on top; the palette is rebuilt whenever the colours differ.
     */
    public static final void drawOutlinedText(byte[] text, int fontIndex, int x, int y, int fillColor, int outlineColor, int align) {
        drawTextAt(text, fontIndex, x - 1, y - 1, outlineColor, align);
        drawTextAt(text, fontIndex, x - 1, y, outlineColor, align);
        drawTextAt(text, fontIndex, x - 1, y + 1, outlineColor, align);
        drawTextAt(text, fontIndex, x + 1, y - 1, outlineColor, align);
        drawTextAt(text, fontIndex, x + 1, y, outlineColor, align);
        drawTextAt(text, fontIndex, x + 1, y + 1, outlineColor, align);
        drawTextAt(text, fontIndex, x, y - 1, outlineColor, align);
        drawTextAt(text, fontIndex, x, y + 1, outlineColor, align);
        drawTextAt(text, fontIndex, x, y, fillColor, align);
    }

    /**
     * Draws bytes straight to the canvas with font sprites; the same measuring and alignment as
     * drawTextInto. Fonts above 2 use font 2, and spaces and code 160 advance by the space width.
     */
    public static final void drawTextAt(byte[] text, int fontIndex, int x, int y, int colorIndex, int align) {
        if (fontIndex >= 3) {
            fontIndex = 2;
        }
        SpriteSheet font = sprites[9 + fontIndex];
        short[] map = glyphMaps[0 + fontIndex];
        short[] metrics = glyphMetrics[0 + fontIndex];
        int lineHeight = metrics[1];
        int textWidth = 0;
        int cursorX = x;
        int cursorY = y;

        // The rebuild happens only when the colour changes, so alternating two colours, as
        // drawOutlinedText does, rebuilds the palette on every call.
        if (textColor != colorIndex) {
            textColor = colorIndex;
            font.paletteCache[0] = (int[][]) null;
            font.currentPalette = null;
            font.palettes[0][1] = colorIndex;
            font.selectPalette(0);
        }

        int charCode;
        int i = 0;
        // The width counts only the first line, so multi-line text aligns each later line in the
        // newline branch below.
        while (i < text.length) {
            charCode = text[i] & 0xFF;
            if (charCode == 10) {
                lineHeight += metrics[1];
            } else if (lineHeight == metrics[1]) {
                if (charCode != 32 && charCode != 160) {
                    if (charCode < map.length) {
                        font.selectFrame(map[charCode]);
                        textWidth += SpriteSheet.frameWidth + metrics[0];
                    }
                } else {
                    textWidth += metrics[2];
                }
            }
            ++i;
        }

        // Example: bottom alignment on two lines of 12 pixels moves y up by 24.
        if ((align & 8) != 0) {
            cursorX -= textWidth - 1;
        } else if ((align & 1) != 0) {
            cursorX -= textWidth >> 1;
        }
        if ((align & 32) != 0) {
            cursorY -= lineHeight;
        } else if ((align & 2) != 0) {
            cursorY -= lineHeight >> 1;
        }

        for (i = 0; i < text.length; ++i) {
            charCode = text[i] & 0xFF;
            if (charCode != 32 && charCode != 160) {
                if (charCode == 10) {
                    cursorX = x;
                    int lineWidth = 0;
                    int lookAhead = i + 1;
                    while (lookAhead < text.length) {
                        charCode = text[lookAhead] & 0xFF;
                        if (charCode == 10) break;
                        if (charCode != 32 && charCode != 160) {
                            font.selectFrame(map[charCode]);
                            lineWidth += SpriteSheet.frameWidth + metrics[0];
                        } else {
                            lineWidth += metrics[2];
                        }
                        ++lookAhead;
                    }

                    if ((align & 8) != 0) {
                        cursorX -= lineWidth - 1;
                    } else if ((align & 1) != 0) {
                        cursorX -= lineWidth >> 1;
                    }
                    cursorY += metrics[1];
                } else {
                    font.draw(map[charCode], cursorX, cursorY - metrics[3], 0);
                    cursorX += SpriteSheet.frameWidth + metrics[0];
                }
            } else {
                cursorX += metrics[2];
            }
        }
    }

    /**
     * Blends two ARGB colours channel by channel: (B * ratio + A * (100 - ratio)) / 100, so 0
     * gives colorA and 100 gives colorB. A channel with A 200, B 0 and ratio 25 gives 150.
     */
    public static final int blendColors(int colorA, int colorB, int ratio) {
        return ((((((colorB >> 24) & 255) * ratio) + (((colorA >> 24) & 255) * (100 - ratio))) / 100) << 24)
                + ((((((colorB >> 16) & 255) * ratio) + (((colorA >> 16) & 255) * (100 - ratio))) / 100) << 16)
                + ((((((colorB >> 8) & 255) * ratio) + (((colorA >> 8) & 255) * (100 - ratio))) / 100) << 8)
                + ((((colorB & 255) * ratio) + ((colorA & 255) * (100 - ratio))) / 100);
    }

    /**
     * Key callbacks run on the event thread; synchronized makes their mask updates take turns with
     * the end-of-frame clearing in paintFrame.
     */
    public final synchronized void keyPressed(int keyCode) {
        heldKeys |= key2Mask(keyCode);
    }

    public final synchronized void keyRepeated(int keyCode) {
        heldKeys |= key2Mask(keyCode);
    }

    /**
     * A key the last frame saw as held is cleared now. Otherwise it was pressed and released
     * between frames, so it is kept for exactly one frame through pressedKeys.
     */
    public final synchronized void keyReleased(int keyCode) {
        if ((previousKeys & key2Mask(keyCode)) != 0) {
            heldKeys &= ~key2Mask(keyCode);
        } else {
            pressedKeys |= key2Mask(keyCode);
        }
    }

    /**
     * Maps a key code to one bit. Codes 48 to 57, 42 and 35 are the standard digit, '*' and '#'
     * codes; negative codes are device keys. Codes -1 to -5 give bits 1 to 16, digits 1 to 9 give
     * 0x100 to 0x10000, 0 gives 0x20000, '*' 0x40000, '#' 0x80000, -6 0x200000, -7 0x400000, and
     * anything else 0.
     */
    private int key2Mask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 4194304;
            case -6:
                return 2097152;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * Makes this canvas current again and unpauses, so the run loop resumes drawing.
     */
    public final void resumeDisplay() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        paused = false;
    }

    /**
     * Frame loop: one paintFrame per pass and a sleep that aims at 66 ms per frame, until
     * screenState becomes -1.
     */
    public final void run() {
        while (screenState != -1) {
            frameStartMillis = System.currentTimeMillis();

            if (!paused) {
                paintFrame(getGraphics());
                ((GameCanvas) this).flushGraphics();
            }

            try {
                // The frame time is taken out of the sleep, but at least 10 ms is kept: a 50 ms
                // frame sleeps 16 ms, a 60 ms frame sleeps 10.
                long sleepMillis = 66L - (System.currentTimeMillis() - frameStartMillis);
                if (sleepMillis < 10L) {
                    sleepMillis = 10L;
                }
                Thread.sleep(sleepMillis);
            } catch (Exception exception) {
            }
        }

        // Leaving the loop saves the settings and destroys the MIDlet.
        if (screenState == -1) {
            loadSaveRecord(true);
            cMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Turns the key masks into this frame's edges, runs the frame, then removes taps that have
     * been used.
     */
    public final void paintFrame(Graphics graph) {
        int currentKeys;
        // While the player has no control during gameplay, held keys are discarded so nothing
        // queues up.
        if (screenState == 12 && !inputEnabled) {
            heldKeys = 0;
        }

        currentKeys = heldKeys;
        // A bit is just pressed when held now but not last frame, and just released the other way
        // round.
        justPressedKeys = ~previousKeys & currentKeys;
        justReleasedKeys = previousKeys & ~currentKeys;
        previousKeys = currentKeys;

        // Edges are still computed while paused, so keys pressed during the pause do not fire
        // afterward as stale edges.
        if (paused) {
            return;
        }

        updateAndDraw(graph);
        // Taps released between frames are cleared now, once this frame has seen them.
        synchronized (this) {
            heldKeys &= ~pressedKeys;
            pressedKeys = 0;
        }
    }

    /**
     * Picks languageIndex from the microedition.locale prefix; unknown or missing locales keep 0.
     */
    private static void detectLocale() {
        String currentLocale = System.getProperty("microedition.locale");
        languageIndex = 0;
        if (currentLocale == null) {
            return;
        }
        if (currentLocale.startsWith("fr")) {
            languageIndex = 1;
            return;
        }
        if (currentLocale.startsWith("de")) {
            languageIndex = 2;
            return;
        }
        if (currentLocale.startsWith("it")) {
            languageIndex = 3;
            return;
        }
        if (currentLocale.startsWith("es")) {
            languageIndex = 4;
            return;
        }
        // A sixth language is chosen only if localeCodes holds more than five entries.
        if (currentLocale.startsWith("zh") && localeCodes.length > 5) {
            languageIndex = 5;
        }
    }

    /**
     * Steps languageIndex with wrap-around, swaps the HUD sheet and reloads the current text block
     * in the new language. Example: index 0 with step -1 becomes 4; index 4 with step 1 becomes 5
     * % 5 = 0.
     */
    private void changeLanguage(int step) {
        languageIndex += step;
        if (languageIndex < 0) {
            languageIndex = localeCodes.length - 1;
        }
        languageIndex %= localeCodes.length;
        stageRenderer = new SpriteRenderer(sprites[0 + languageIndex]);
        // Nothing is reloaded when no text block has been loaded yet.
        if (currentTextId < 0) {
            return;
        }
        loadTexts(currentTextId);

        // In the pause menu the body text is rebuilt in the new language, keeping the selection
        // that drawSequence(0) resets.
        if (screenState == 16) {
            int savedSelection = menuSelection;
            textBuffer = null;
            drawSequence(0);
            drawSequence(2);
            menuSelection = savedSelection;
        }
    }

    /**
     * Loads the logo image from the JAR; on failure it stays null.
     */
    public final void loadLogo() {
        try {
            Class cls = this.getClass();
            InputStream is = cls.getResourceAsStream("/voda_dice.png");
            logoImage = Image.createImage(is);
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Shared layout of the native-font screens: a full background, a bottom bar one medium line
     * plus 2 pixels high, the logo, the title text 47, and two soft-key labels at the bottom
     * corners.
     */
    public final void drawLoadingBar(int leftLabelId, int rightLabelId) {
        if (logoImage == null) {
            loadLogo();
        }
        // Uses the platform medium font, not the sprite fonts, so these screens do not depend on
        // glyph metrics.
        int barHeight = fontMedium.getHeight() + 2;
        canvasGraphics.setColor(0xff0000);
        canvasGraphics.fillRect(0, 0, 128, 160);
        canvasGraphics.setColor(0x66);
        canvasGraphics.fillRect(0, 160 - barHeight, 128, barHeight);
        canvasGraphics.drawImage(logoImage, 64, 5, 17);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.setFont(fontLarge);
        canvasGraphics.drawString(new String(texts[47]), 64, 5 + logoImage.getHeight(), 17);
        canvasGraphics.setFont(fontMedium);

        canvasGraphics.drawString(new String(texts[leftLabelId]), 0, 160, 36);

        canvasGraphics.drawString(new String(texts[rightLabelId]), 128, 160, 40);
    }

    /**
     * Start screen body: texts 48 and 49 under the logo, with labels 54 and 55.
     */
    public final void drawLoadingMessage() {
        this.drawLoadingBar(54, 55);
        canvasGraphics.drawString(new String(texts[48]), 64, 90, 17);
        canvasGraphics.drawString(new String(texts[49]), 64, 90 + this.fontMedium.getHeight(), 17);
    }

    /**
     * End screen body: text 50 in the medium font, then texts 51 to 53 in the small font. The
     * argument is not used.
     */
    public final void drawHud(boolean n) {
        this.drawLoadingBar(56, 55);
        int lineY = 80;
        canvasGraphics.drawString(new String(texts[50]), 64, lineY, 17);
        lineY += fontMedium.getHeight();
        canvasGraphics.setFont(this.fontSmall);
        canvasGraphics.drawString(new String(texts[51]), 64, lineY, 17);
        lineY += this.fontSmall.getHeight();
        canvasGraphics.drawString(new String(texts[52]), 64, lineY, 17);
        lineY += this.fontSmall.getHeight();
        canvasGraphics.drawString(new String(texts[53]), 64, lineY, 17);
    }

    /**
     * Asks the platform to open the address given in the application properties, or a built-in
     * address when the property is missing; failures are ignored.
     */
    public final void openPortalUrl() {
        String property = ((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Vodafone-Url");
        if (property == null) {
            property = "http://portal.example/games";
        }
        try {
            ((MIDlet) cMIDlet.instance).platformRequest(property);
        } catch (Exception exception) {
        }
    }

}
