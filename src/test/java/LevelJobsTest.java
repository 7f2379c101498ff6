import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Jobs 5, 9, 10, 14, 15 and 16: the dossiers and level 0 played from the start of the MIDlet; then
 * the rules they rest on (scripts, collision classes, the results tally), checked on a fresh
 * level 0 with the game loop held. The job tests end their MIDlet afterwards; the rule tests share
 * one (they run last, in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelJobsTest {
    /** Key bits as GameCanvasMain.key2Mask gives them. */
    static final int K_LEFT = 4, K_RIGHT = 8, K_FIRE = 16;
    /** The level's cell in world units (a position is units << 8). */
    static final int CELL = 115;
    /** Bank 0 scripts of the player (actions.txt). */
    static final int S_IDLE = 0, S_WALK = 1, S_WALK_ON = 2, S_TURN = 4, S_BLOCKED = 5, S_DEAD = 6,
            S_FALL = 7, S_DEFEAT = 207;

    // ---- helpers -------------------------------------------------------------------------------

    static Object canvas() throws Exception {
        return Phone.get("cMIDlet", "gameCanvas");
    }

    static Object player() throws Exception {
        return Phone.get("GameCanvasMain", "playerActor");
    }

    static int pnum(String field) throws Exception {
        return Phone.num("GameCanvasMain", "playerActor." + field);
    }

    static int cellX() throws Exception {
        // Position units >> 8 give world units, and dividing by CELL gives the column. The centre
        // of column 10 is (1207 << 8): 1207 / 115 = 10.
        return (pnum("posX") >> 8) / CELL;
    }

    static int cellY() throws Exception {
        return (pnum("posY") >> 8) / CELL;
    }

    static boolean facingRight() throws Exception {
        return (pnum("stateFlags") & 0x80) != 0;
    }

    static int[] hud() throws Exception {
        return (int[]) Phone.get("GameCanvasMain", "hudCache");
    }

    static int[] stats() throws Exception {
        return (int[]) Phone.get("GameCanvasMain", "stats");
    }

    static int subState() throws Exception {
        return Phone.num("GameCanvasMain", "subState");
    }

    static int ticks() throws Exception {
        return Phone.num("GameCanvasMain", "stateTicks");
    }

    /** Polls the screen state until target shows; returns the states seen on the way, in order. */
    static List<Integer> statesUntil(int target, long millis) throws Exception {
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (true) {
            int s = Phone.state();
            // Only changes are recorded, so the list is the order of distinct states, not one
            // entry per poll.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s)
                seen.add(s);
            if (s == target)
                return seen;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("states " + seen + ", expected " + target);
            Thread.sleep(2);
        }
    }

    /**
     * On the demo notice, the left soft key starts level 0: the level card shows while it loads,
     * then play. The key is let go on the card, so play does not see it.
     */
    static List<Integer> startLevel() throws Exception {
        Phone.waitState(29);
        Object canvas = canvas();
        Phone.call(canvas, "keyPressed", Phone.SOFT_LEFT);
        List<Integer> seen;
        try {
            seen = statesUntil(15, 10000);
        } finally {
            // Released in finally once the card shows, or on timeout, so play never starts with
            // the soft key held.
            Phone.call(canvas, "keyReleased", Phone.SOFT_LEFT);
        }
        // Appends the states after the card, skipping a repeat of the last one recorded, to give
        // one ordered list from notice to play.
        for (int s : statesUntil(12, 20000))
            if (s != seen.get(seen.size() - 1))
                seen.add(s);
        // Play state alone is not enough: the player must exist and the HUD cache must hold a
        // value other than -1.
        Phone.waitFor(() -> player() != null && hud()[0] != -1, 10000);
        return seen;
    }

    static void toPlay() throws Exception {
        Phone.toTitle("en");
        Phone.openMainItem(0);
        startLevel();
    }

    /**
     * Holds a direction key in play until the check holds. A conversation that opens on the way
     * is skipped with the left soft key and the key is held again.
     */
    static void walk(int key, Phone.Check until, long millis) throws Exception {
        Object canvas = canvas();
        long end = System.currentTimeMillis() + millis;
        try {
            while (!until.holds()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("walk timed out in state " + Phone.state() + " at cell "
                            + cellX() + "," + cellY());
                int s = Phone.state();
                // State 17 is a conversation and is dismissed. The key is pressed again only in
                // play (12), because the key may be lost while the conversation is open.
                if (s == 17) {
                    Phone.press(Phone.SOFT_LEFT);
                } else if (s == 12) {
                    Phone.call(canvas, "keyPressed", key);
                }
                Thread.sleep(30);
            }
        } finally {
            // The key is always released, also on timeout, so later steps do not start with it
            // held.
            Phone.call(canvas, "keyReleased", key);
        }
    }

    static void waitSubState(int s) throws Exception {
        Phone.waitFor(() -> subState() == s, 10000);
    }

    static void select(int row) throws Exception {
        // Moves down until the row is selected. The row must be reachable with DOWN, or this does
        // not end.
        while (Phone.num("GameCanvasMain", "menuSelection") != row)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    /** The two soft key labels of the prompt (state 23): {left, right}. */
    static String[] promptLabels() throws Exception {
        int[] args = (int[]) Phone.get("GameCanvasMain", "transitionArgs");
        // The left label is text args[0] + 1 and the right one is text args[0].
        return new String[] {Phone.text(args[0] + 1), Phone.text(args[0])};
    }

    private static MIDlet rulesMidlet;

    /** Ends the MIDlet a job test started, so it does not keep running beside the next one. */
    @After
    public void endJobMidlet() throws Exception {
        // Every MIDlet but the shared rule one is stopped after its test.
        if (Phone.midlet() != rulesMidlet)
            Phone.stop();
    }

    @AfterClass
    public static void endRulesMidlet() throws Exception {
        Phone.stop();
    }

    // ---- the jobs ------------------------------------------------------------------------------

    /**
     * Job 5: the dossiers page through the eight characters with right/left and the soft keys,
     * without wrapping; each page builds its character, whose start script plays its pose; fire
     * returns to the menu.
     */
    @Test
    public void job05DossiersPageThroughTheEightCharacters() throws Exception {
        String[] names = {"SHADOW", "ECHO", "GUARD", "CAPTAIN", "DOCTOR", "THIEF", "TECHNICIAN", "DIRECTOR"};
        int[] scripts = {9, 10, 12, 14, 15, 17, 18, 20};
        int[][] poses = {{0}, {112, 113}, {114, 115}, {116}, {117, 118}, {76}, {119, 120}, {121}};
        Phone.toTitle("en");
        Phone.openMainItem(3);
        Phone.waitState(21);
        for (int i = 0; i < 8; i++) {
            if (i > 0)
                Phone.press(i % 2 == 0 ? Phone.RIGHT : Phone.SOFT_RIGHT);
            checkDossier(i, names[i], scripts[i], poses[i]);
        }
        Phone.press(Phone.RIGHT);
        Phone.frames(3);
        // RIGHT on the last page leaves the selection at 7.
        assertEquals("no page after the last", 7, Phone.num("GameCanvasMain", "menuSelection"));
        for (int i = 6; i >= 0; i--) {
            Phone.press(i % 2 == 0 ? Phone.LEFT : Phone.SOFT_LEFT);
            checkDossier(i, names[i], scripts[i], poses[i]);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(3);
        // SOFT_LEFT on the first page leaves it at 0.
        assertEquals("no page before the first", 0, Phone.num("GameCanvasMain", "menuSelection"));
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
    }

    static void checkDossier(int page, String name, int script, int[] poses) throws Exception {
        Phone.waitFor(() -> {
            Object actor = player();
            // The first queued byte, read unsigned, must be this character's start script, and a
            // script must be running.
            return actor != null && (((byte[]) Phone.get("GameCanvasMain", "playerActor.commandQueue"))[0] & 0xFF) == script
                    && Phone.get("GameCanvasMain", "playerActor.script") != null;
        }, 10000);
        assertEquals(page, Phone.num("GameCanvasMain", "menuSelection"));
        assertEquals("the dossier character kind", 7, pnum("kind"));
        int anim = pnum("animId");
        assertTrue(name + " shows pose " + anim, Arrays.stream(poses).anyMatch(p -> p == anim));
        assertTrue(Phone.text(39 + page).startsWith(name + "\n"));
    }

    /**
     * Job 9: Play shows the demo notice; its left soft key starts level 0: the level card while it
     * loads, then play with the player on the dock.
     */
    @Test
    public void job09PlayShowsTheNoticeThenTheLevelCardThenPlay() throws Exception {
        Phone.toTitle("en");
        Phone.openMainItem(0);
        Phone.waitState(29);
        assertEquals("Demo version", Phone.text(47));
        assertEquals("This demo has", Phone.text(48));
        assertEquals("Play", Phone.text(54));
        assertEquals("Exit", Phone.text(55));
        // Notice 29, level card 15, play 12, with no other state in between.
        assertEquals(Arrays.asList(29, 15, 12), startLevel());
        assertEquals(0, Phone.num("GameCanvasMain", "levelIndex"));
        assertEquals(48, Phone.num("GameCanvasMain", "currentStage.mapTileW"));
        assertEquals(11, Phone.num("GameCanvasMain", "currentStage.mapTileH"));
        assertEquals(1, pnum("kind"));
        assertEquals(10, cellX());
        assertEquals(6, cellY());
        assertTrue(facingRight());
        assertTrue("the player is drawn among the active actors", Arrays
                .asList((Object[]) Phone.get("GameCanvasMain", "activeActors")).contains(player()));
        int clock = stats()[0];
        Phone.waitFor(() -> stats()[0] > clock, 10000);
        assertEquals(12, Phone.state());
    }

    /**
     * Job 10: the HUD starts full (health 60, a full clip and the spare clips, an empty alert
     * meter, the lit icon) and the clock counts; the player walks right off the dock, turns back
     * and stops at the dock's side, then walks right into the shadow (the icon changes) and out.
     */
    @Test
    public void job10MovingWalksTurnsStopsAtWallsAndHidesInShadow() throws Exception {
        toPlay();
        int[] hud = hud();
        assertEquals("health", 60, hud[0]);
        assertEquals("lit icon", 0, hud[1]);
        assertEquals("rounds in the clip", 7, hud[2]);
        assertEquals("alert meter", 0, hud[3]);
        // attrs[6] holds the spare clips.
        assertEquals("spare clips", 5, ((int[]) Phone.get("GameCanvasMain", "playerActor.attrs"))[6]);
        int clock = hud[7];
        Phone.waitFor(() -> hud()[7] >= clock + 2, 15000);

        walk(Phone.RIGHT, () -> cellX() >= 16, 20000);
        assertEquals("dropped off the dock into the hall", 8, cellY());
        assertTrue(facingRight());

        walk(Phone.LEFT, () -> !facingRight() && cellX() <= 14, 20000);
        Object canvas = canvas();
        // walk released LEFT, so it is held again here to check that 25 frames of pushing do not
        // move him.
        Phone.call(canvas, "keyPressed", Phone.LEFT);
        try {
            Phone.frames(25);
            assertEquals("stopped at the dock's side", 14, cellX());
            assertEquals(8, cellY());
            assertEquals("leaning on the wall", S_BLOCKED, running(player()));
        } finally {
            Phone.call(canvas, "keyReleased", Phone.LEFT);
        }

        walk(Phone.RIGHT, () -> cellX() >= 24, 20000);
        assertTrue(facingRight());
        // Icon 1 and stateFlags bit 8 both mark shadow.
        Phone.waitFor(() -> hud()[1] == 1, 5000);
        assertTrue((pnum("stateFlags") & 8) != 0);
        walk(Phone.RIGHT, () -> cellX() >= 30, 20000);
        Phone.waitFor(() -> hud()[1] == 0, 5000);
        assertEquals(0, pnum("stateFlags") & 8);
        assertEquals("health", 60, hud()[0]);
    }

    /**
     * Job 14: the right soft key pauses (the clock stops); resume returns to play; sound toggles
     * and the language changes the menu's texts; restart and quit ask first: no returns to the
     * pause menu, yes restarts the level from the notice, or leaves play for the exit screen.
     */
    @Test
    public void job14PauseResumesTogglesAndAsksBeforeRestartAndQuit() throws Exception {
        toPlay();
        // Moving off the start column makes the later check of the restart position meaningful.
        walk(Phone.RIGHT, () -> cellX() >= 12, 10000);
        Phone.waitFor(() -> stats()[0] >= 3, 15000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(16);
        waitSubState(2);
        assertTrue(Phone.text(6).startsWith("Resume\nRestart\n"));
        int clock = stats()[0];
        int x = pnum("posX");
        Phone.frames(24);
        // Neither the clock nor the player moves while the pause menu shows.
        assertEquals("the clock stops in the pause menu", clock, stats()[0]);
        assertEquals(x, pnum("posX"));
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        Phone.waitFor(() -> stats()[0] > clock, 10000);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(16);
        waitSubState(2);
        // Two rows down is the sound row. FIRE toggles it and RIGHT toggles it back.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        boolean sound = (Boolean) Phone.get("GameCanvasMain", "sfxOn");
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Phone.get("GameCanvasMain", "sfxOn"));
        Phone.press(Phone.RIGHT);
        assertEquals(sound, Phone.get("GameCanvasMain", "sfxOn"));
        select(5);
        assertEquals(1, Phone.num("GameCanvasMain", "languageIndex"));
        assertTrue(Phone.text(6).startsWith("Reprendre\nRecommencer\n"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.num("GameCanvasMain", "languageIndex"));
        assertTrue(Phone.text(6).startsWith("Resume\n"));
        assertEquals(16, Phone.state());

        int cell = cellX();
        select(1);
        Phone.waitState(23);
        assertArrayEquals(new String[] {"No", "Yes"}, promptLabels());
        // The left soft key is No: back to the pause menu with the player where he was.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(16);
        assertEquals(cell, cellX());
        select(1);
        Phone.waitState(23);
        // Yes restarts from the demo notice, which startLevel waits for.
        Phone.press(Phone.SOFT_RIGHT);
        startLevel();
        assertEquals("restarted on the dock", 10, cellX());
        assertEquals(6, cellY());
        assertTrue("the clock restarted", stats()[0] <= 1);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(16);
        waitSubState(2);
        // One UP from the fresh pause menu reaches row 6, quit.
        Phone.press(Phone.UP);
        assertEquals(6, Phone.num("GameCanvasMain", "menuSelection"));
        Phone.press(Phone.FIRE);
        Phone.waitState(23);
        assertArrayEquals(new String[] {"No", "Yes"}, promptLabels());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(16);
        select(6);
        Phone.waitState(23);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(31);
        Phone.frames(3);
        assertEquals("Thank you!", Phone.text(50));
    }

    /**
     * Job 15: reaching the exit shows the results; a key cuts the count short and shows every
     * row and the total at once, the next key keeps the best score and shows the demo's end
     * screen, whose left soft key asks for more games and right soft key ends the MIDlet.
     */
    @Test
    public void job15LevelEndTalliesKeepsTheBestScoreAndEndsTheDemo() throws Exception {
        List<String> requests = new ArrayList<>();
        Message.addListener((level, title, text, t) -> requests.add(title + " " + text));
        toPlay();
        int[] best = (int[]) Phone.get("GameCanvasMain", "bestScores");
        // 65535 in the best score means no score yet.
        assertEquals("no score yet", 65535, best[0]);
        // As if 40 shots had been fired (the level has no weapon use yet): the shots row then
        // counts up for 40 frames, long enough for a key to cut the count short.
        stats()[1] = 40;
        walk(Phone.RIGHT, () -> Phone.state() == 13, 40000);
        assertEquals("level won", 1000, subState());
        Phone.waitFor(() -> ticks() >= 2, 5000);
        assertEquals("Results", Phone.text(0));
        assertEquals("Total", Phone.text(9));
        assertEquals("Press a key", Phone.text(11));

        Phone.waitFor(() -> ticks() >= 30, 10000);
        Object canvas = canvas();
        // attemptCount is the number of rows shown so far. 8 means all of them.
        assertTrue("still counting", Phone.num("cMIDlet", "gameCanvas.attemptCount") < 8);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> (Boolean) Phone.get("cMIDlet", "gameCanvas.scoreDone"), 5000);
        assertEquals(13, Phone.state());
        assertEquals("every row shown", 8, Phone.num("cMIDlet", "gameCanvas.attemptCount"));
        int[] rows = (int[]) Phone.field(canvas.getClass(), "scoreBreakdown").get(canvas);
        int time = stats()[0];
        assertTrue(time > 0);
        assertEquals("time row", 1000 - time, rows[0]);
        // Each shot costs 3 points.
        assertEquals("shots row", -3 * 40, rows[1]);
        int total = Phone.num("cMIDlet", "gameCanvas.totalScore");
        assertEquals("the total of the rows", Arrays.stream(rows).sum(), total);
        assertTrue(total > 0);

        Phone.press(Phone.FIRE);
        Phone.waitState(30);
        // best[0] is level 0's best and best[1] the sum of the bests, equal with one level played.
        assertEquals("best score kept", total, best[0]);
        assertEquals("the total of the best scores", total, best[1]);
        Phone.frames(3);
        assertEquals("Thank you!", Phone.text(50));
        assertEquals("More games", Phone.text(56));
        assertEquals("Exit", Phone.text(55));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> requests.stream().anyMatch(r -> r.contains("http://portal.example/games")), 5000);
        assertEquals(30, Phone.state());
        Object midlet = Phone.midlet();
        Phone.press(Phone.SOFT_RIGHT);
        // The MIDlet has ended once the current MIDlet is a different one.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    /**
     * Job 16: walking into the mine takes all health: the defeat pose, the game-over screen, then
     * the prompt; retry starts the level again at full health, and quit leaves play.
     */
    @Test
    public void job16DefeatGameOverRetryAndQuit() throws Exception {
        toPlay();
        defeatByTheMine();
        Phone.waitState(23);
        assertArrayEquals(new String[] {"Quit", "Retry"}, promptLabels());
        Phone.press(Phone.SOFT_RIGHT);
        startLevel();
        assertEquals(0, subState());
        // timer holds the health, back to 60 after the retry.
        assertEquals(60, pnum("timer"));
        Phone.waitFor(() -> hud()[0] == 60, 5000);
        assertEquals(10, cellX());
        assertEquals(6, cellY());

        defeatByTheMine();
        Phone.waitState(23);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(31);
    }

    static void defeatByTheMine() throws Exception {
        // Stops at the defeat sub-state 1001 or at the game-over screen 14, whichever is seen
        // first.
        walk(Phone.LEFT, () -> subState() == 1001 || Phone.state() == 14, 30000);
        Phone.waitState(14);
        assertTrue("next to the mine", cellX() <= 4);
        assertTrue("all health gone", pnum("timer") <= 0);
        int script = running(player());
        // Either the defeat script or the dead script may be running when game over shows.
        assertTrue("defeat script, not " + script, script == S_DEFEAT || script == S_DEAD);
        // The game-over texts are checked only after 31 ticks of that screen.
        Phone.waitFor(() -> ticks() >= 31, 10000);
        assertEquals("Mission", Phone.text(4));
        assertEquals("failed", Phone.text(5));
    }

    // ---- the rules -----------------------------------------------------------------------------

    /**
     * A fresh level 0 built from the data, with the game loop held so the test alone moves the
     * actors. The MIDlet is started (and taken to play) once for all rule tests.
     */
    static Object freshLevel() throws Exception {
        // The rule tests share one MIDlet. It is started again only when none is kept or a job
        // test left another one current.
        if (rulesMidlet == null || Phone.midlet() != rulesMidlet) {
            toPlay();
            rulesMidlet = Phone.midlet();
            // Holding the loop lets the test alone call update on actors, so ticks are exact.
            Phone.set("GameCanvasMain", "paused", true);
            Phone.frames(4);
        }
        Object stage = Phone.type("StageView").getDeclaredConstructor().newInstance();
        Phone.set("GameCanvasMain", "currentStage", stage);
        Phone.call(stage, "loadLevel", 0);
        // Clears actors, keys, the meter target and the stats, so one rule test's tally and keys
        // do not carry into the next.
        Phone.set("GameCanvasMain", "activeActorCount", 0);
        Phone.set("GameCanvasMain", "previousKeys", 0);
        Phone.set("GameCanvasMain", "justPressedKeys", 0);
        Phone.set("GameCanvasMain", "meterTarget", 0);
        Arrays.fill(stats(), 0);
        return stage;
    }

    static void setF(Object o, String name, Object value) throws Exception {
        Phone.field(o.getClass(), name).set(o, value);
    }

    static int getF(Object o, String name) throws Exception {
        return ((Number) Phone.field(o.getClass(), name).get(o)).intValue();
    }

    /** Puts the actor on the bottom line of a cell, centred, facing a way, with only script s queued. */
    static void place(Object actor, int col, int row, boolean right, int script) throws Exception {
        // Centre of the cell in position units. For column 16: 16 * 115 + 57 = 1897, then << 8.
        setF(actor, "posX", (col * CELL + CELL / 2) << 8);
        // Bottom line of the row in world units. For row 8: 8 * 115 + 114 = 1034.
        setF(actor, "posY", (row * CELL + CELL - 1) << 8);
        setF(actor, "velX", 0);
        setF(actor, "velY", 0);
        setF(actor, "boundsDirty", false);
        int flags = getF(actor, "stateFlags");
        setF(actor, "stateFlags", right ? flags | 0x80 : flags & ~0x80);
        setF(actor, "script", null);
        // Setting tail to head empties the queue, so the enqueued script is the only entry.
        setF(actor, "queueTail", getF(actor, "queueHead"));
        Phone.call(actor, "enqueueCommand", script);
    }

    static void keys(int mask) throws Exception {
        // Scripts read the held keys from previousKeys. Setting it stands for holding the keys
        // from the next update on.
        Phone.set("GameCanvasMain", "previousKeys", mask);
    }

    static void ticks(Object actor, int n) throws Exception {
        for (int i = 0; i < n; i++)
            Phone.call(actor, "update");
    }

    /** The index of the actor's running script in its bank, or -1. */
    static int running(Object actor) throws Exception {
        Object script = Phone.field(actor.getClass(), "script").get(actor);
        Object[] scripts = (Object[]) Phone.field(actor.getClass(), "scripts").get(actor);
        // Returns -1 when no script runs or the running one is not in the bank.
        for (int i = 0; i < scripts.length; i++)
            if (script != null && scripts[i] == script)
                return i;
        return -1;
    }

    static int centreX(int col) {
        return (col * CELL + CELL / 2) << 8;
    }

    /**
     * The player's scripts as the level runs them: block 1 acts on exact ticks (a quarter cell a
     * tick, one cell in four), a GOTO ends the script and starts the queued one in the same tick,
     * a held walk keeps the entry in phase 1; the key tests follow the facing, "forward at a wall"
     * needs both the key and the wall, a negated test is met when the key is up, and the map test
     * alone drops him until he lands.
     */
    @Test
    public void rule1ScriptsRunByTickAndTestKeysAndMap() throws Exception {
        freshLevel();
        Object p = player();
        assertNotNull(p);

        // in the hall at column 16, facing left, nothing held: he stands
        place(p, 16, 8, false, S_IDLE);
        ticks(p, 3);
        assertEquals(S_IDLE, running(p));
        // Standing, he stays on the centre line.
        assertEquals(centreX(16), getF(p, "posX"));

        // the key away from the facing (right) turns him round; the turn ends on its third tick
        keys(K_RIGHT);
        ticks(p, 1);
        assertEquals(S_TURN, running(p));
        // The turn sets the facing bit at once.
        assertEquals(0x80, getF(p, "stateFlags") & 0x80);
        keys(0);
        ticks(p, 3);
        assertEquals(S_IDLE, running(p));
        assertEquals(centreX(16), getF(p, "posX"));

        // now left is "back": turn again, then left is forward: a quarter cell a tick
        keys(K_LEFT);
        ticks(p, 4);
        assertEquals(0, getF(p, "stateFlags") & 0x80);
        place(p, 16, 8, false, S_IDLE);
        int[] step = new int[5];
        for (int i = 0; i < 5; i++) {
            ticks(p, 1);
            step[i] = centreX(16) - getF(p, "posX");
        }
        // A quarter cell in position units: 115 << 8 is 29440 and a quarter is 115 << 6 = 7360.
        int q = CELL << 6;
        assertArrayEquals("a quarter cell a tick, on into the next cell", new int[] {q, 2 * q, 3 * q, 4 * q, 5 * q}, step);
        assertEquals(S_WALK_ON, running(p));
        // The byte after the head entry's script is its phase. It stays 1 while the walk key is
        // held.
        assertEquals("the walk is held in block 1", 1, ((byte[]) Phone.field(p.getClass(), "commandQueue").get(p))[getF(p, "queueHead") + 1]);
        // The command queue is a ring of 62 bytes, so the distance is taken mod 62. A single
        // queued entry is two bytes.
        assertEquals("one entry queued: the running script", 2, (getF(p, "queueTail") - getF(p, "queueHead") + 62) % 62);
        ticks(p, 3);
        // Eight ticks at a quarter cell each make two cells, so he ends centred on column 14.
        assertEquals(centreX(14), getF(p, "posX"));

        // at column 14 the dock's side is ahead: forward held leans on it and he stays
        ticks(p, 8);
        assertEquals(S_BLOCKED, running(p));
        assertEquals(centreX(14), getF(p, "posX"));
        // Leaning on the wall shows pose 2.
        assertEquals(2, getF(p, "animId"));
        // letting go (the negated test) makes him stand
        keys(0);
        ticks(p, 1);
        assertEquals(S_IDLE, running(p));
        // the wall without the key does nothing
        ticks(p, 5);
        assertEquals(S_IDLE, running(p));
        // the key without a wall walks
        place(p, 15, 8, false, S_IDLE);
        keys(K_LEFT);
        ticks(p, 1);
        assertEquals(S_WALK, running(p));
        keys(0);

        // beside the dock at row 6 there is no floor: he drops half a cell a tick and lands on
        // the hall's floor line, centred, standing
        place(p, 14, 6, true, S_IDLE);
        ticks(p, 1);
        assertEquals(S_FALL, running(p));
        // After one tick he is half a cell (115 << 7 = 14720) below row 6's floor line.
        assertEquals(((6 * CELL + CELL - 1) << 8) + (CELL << 7), getF(p, "posY"));
        ticks(p, 5);
        assertEquals(S_IDLE, running(p));
        assertEquals((8 * CELL + CELL - 1) << 8, getF(p, "posY"));
        assertEquals(centreX(14), getF(p, "posX"));
        // on the dock (solid below) the same test keeps him standing
        place(p, 10, 6, true, S_IDLE);
        ticks(p, 3);
        assertEquals(S_IDLE, running(p));
        assertEquals((6 * CELL + CELL - 1) << 8, getF(p, "posY"));
    }

    /**
     * The collision classes: only the low four bits count, 9 and 4 are solid, the map's outside is
     * solid, an odd class is open but puts the player in shadow (class 9 leaves his shadow flag as
     * it was); canMove reads the cell below the feet and the cell ahead one row up.
     */
    @Test
    public void rule2CollisionClassesAndCanMove() throws Exception {
        Object stage = freshLevel();
        // The floor lines of rows 6 and 8: 804 and 1034 world units.
        int y6 = 6 * CELL + CELL - 1, y8 = 8 * CELL + CELL - 1;
        // the level's classes
        assertEquals(9, tile(stage, 0, 8));
        assertEquals(9, tile(stage, 10, 7));
        assertEquals(0, tile(stage, 15, 8));
        assertEquals(1, tile(stage, 24, 8));
        assertEquals(1, tile(stage, 29, 5));
        assertEquals(0, tile(stage, 30, 8));
        assertEquals(0, tile(stage, 45, 8));
        // Any point outside the 48 by 11 cell map reads as class 9: negative x, negative y, x = 48
        // * 115 and y = 11 * 115.
        assertEquals(9, (int) (Integer) Phone.call(stage, "getTile", -200, y8));
        assertEquals(9, (int) (Integer) Phone.call(stage, "getTile", 1000, -200));
        assertEquals(9, (int) (Integer) Phone.call(stage, "getTile", 48 * CELL, y8));
        assertEquals(9, (int) (Integer) Phone.call(stage, "getTile", 100, 11 * CELL));
        assertTrue(blocked(stage, -200, y8));

        // solid classes whatever the high bits hold; other classes open
        byte[][] cells = (byte[][]) Phone.field(stage.getClass(), "cellData").get(stage);
        // Only the low four bits are tested. So 0x19 and 0x34 must act as 9 and 4, while 0x11 and
        // 0x0D stay open.
        int[] classes = {0x09, 0x19, 0x04, 0x34, 0x00, 0x01, 0x11, 0x05, 0x08, 0x0D};
        boolean[] solid = {true, true, true, true, false, false, false, false, false, false};
        for (int i = 0; i < classes.length; i++) {
            cells[8][20] = (byte) classes[i];
            assertEquals("class " + classes[i], solid[i], blocked(stage, 20 * CELL + 57, y8));
        }
        // The cell is set back to open so later checks see the level's own class there.
        cells[8][20] = 0;

        // kind 2: the cell below the feet is open
        assertTrue(move(stage, 2, 14, y6, 1));
        assertFalse(move(stage, 2, 10, y6, 1));
        assertFalse(move(stage, 2, 14, y8, 1));
        // kind 4: a wall in the next cell ahead, one row above the feet
        assertTrue(move(stage, 4, 14, y8, -1));
        assertFalse(move(stage, 4, 14, y8, 1));
        assertFalse(move(stage, 4, 15, y8, -1));
        assertTrue(move(stage, 4, 1, y8, -1));
        assertTrue(move(stage, 4, 7, y8, 1));

        // the player's shadow flag follows the class under his feet
        Object p = player();
        place(p, 20, 8, true, S_IDLE);
        // One update is needed before the shadow flag reflects the class under his feet.
        ticks(p, 1);
        assertEquals(0, getF(p, "stateFlags") & 8);
        cells[8][20] = 5;
        ticks(p, 1);
        assertEquals("odd class: in shadow", 8, getF(p, "stateFlags") & 8);
        cells[8][20] = 9;
        ticks(p, 1);
        // Class 9 leaves the flag as the class 5 cell set it.
        assertEquals("class 9 keeps the flag", 8, getF(p, "stateFlags") & 8);
        cells[8][20] = 2;
        ticks(p, 1);
        assertEquals("even class: lit", 0, getF(p, "stateFlags") & 8);
        place(p, 25, 8, true, S_IDLE);
        ticks(p, 1);
        assertEquals("the level's shadow area", 8, getF(p, "stateFlags") & 8);
        keys(K_RIGHT);
        ticks(p, 4);
        // Four quarter steps move him one column, through the shadow area.
        assertEquals("shadow does not stop him", centreX(26), getF(p, "posX"));
        keys(0);
    }

    static int tile(Object stage, int col, int row) throws Exception {
        return (Integer) Phone.call(stage, "getTile", col * CELL + CELL / 2, row * CELL + CELL - 1);
    }

    static boolean blocked(Object stage, int x, int y) throws Exception {
        return (Boolean) Phone.call(stage, "isBlocked", x, y);
    }

    static boolean move(Object stage, int kind, int col, int y, int span) throws Exception {
        return (Boolean) Phone.call(stage, "canMove", kind, col * CELL + CELL / 2, y, span);
    }

    /**
     * The results tally: row 0 is 1000 less the time, rows 1-5 count times their weight
     * (statScale), stealth is the share of the meter target left, health half a point a percent,
     * doubled at full health without retries; a stunned or killed guard raises the meter target
     * by the level's scoreTable share. Counting up and skipping give the same rows; the total is
     * never below 0; the best score is replaced only by a higher one.
     */
    @Test
    public void rule3ResultsTallyRowsTotalAndBestScore() throws Exception {
        freshLevel();
        Object canvas = canvas();
        Object p = player();
        Class<?> actor = Phone.type("Actor");
        Object sprite = Phone.call(Phone.type("FigureSprite"), "getSprite", 3);
        Object[] guards = new Object[2];
        for (int i = 0; i < 2; i++) {
            int[] spawn = new int[16];
            spawn[1] = (20 + 2 * i) * 64;
            spawn[2] = 8 * 256;
            guards[i] = actor.getDeclaredConstructor(Phone.type("Sprite3D"), int.class, int[].class, int.class)
                    .newInstance(sprite, 2, spawn, 2);
        }
        Phone.call(guards[0], "takeHit", -1, 0, 0);
        Phone.call(guards[1], "takeHit", 10, 0, 0);
        int[] stats = stats();
        assertEquals("stunned", 1, stats[2]);
        assertEquals("killed", 1, stats[3]);
        // Each hit raises the meter target by its share of the scoreTable value 250: 250 >> 5 = 7
        // and 250 >> 1 = 125, 132 in all.
        assertEquals("250 >> 5 + 250 >> 1", 7 + 125, Phone.num("GameCanvasMain", "meterTarget"));

        stats[0] = 95;
        stats[1] = 4;
        stats[4] = 1;
        setF(p, "timer", 60);
        int[] counted = tally(canvas, false);
        // Worked totals: time 1000 - 95 = 905; shots -3 * 4 = -12; one stunned -5; one killed -10;
        // stats[4] = 1 gives -15; full health without retries doubles 50 to 100. With stealth 86
        // the rows sum to 1049.
        assertArrayEquals(new int[] {905, -12, -5, -10, -15, 0, 86, 100, 0}, counted);
        assertEquals(1049, Phone.num("cMIDlet", "gameCanvas.totalScore"));
        int[] skipped = tally(canvas, true);
        assertArrayEquals(counted, skipped);
        assertEquals(1049, Phone.num("cMIDlet", "gameCanvas.totalScore"));

        int[] best = (int[]) Phone.get("GameCanvasMain", "bestScores");
        best[0] = 65535;
        leave(canvas);
        assertEquals(1049, best[0]);

        // a retry, or less than full health, halves the health row; a lower total is not kept
        stats[5] = 1;
        tally(canvas, true);
        assertEquals(50, ((int[]) Phone.field(canvas.getClass(), "scoreBreakdown").get(canvas))[7]);
        stats[5] = 0;
        setF(p, "timer", 30);
        tally(canvas, true);
        // Health 30 is half of 60, so the halved row is 25 and the total drops from 1049 to 974.
        // That is lower than the kept 1049, so leaving does not replace it.
        assertEquals(25, ((int[]) Phone.field(canvas.getClass(), "scoreBreakdown").get(canvas))[7]);
        assertEquals(974, Phone.num("cMIDlet", "gameCanvas.totalScore"));
        leave(canvas);
        assertEquals(1049, best[0]);

        // penalties can not take the total below 0
        stats[0] = 1500;
        tally(canvas, false);
        assertEquals(0, Phone.num("cMIDlet", "gameCanvas.totalScore"));
        tally(canvas, true);
        assertEquals(0, Phone.num("cMIDlet", "gameCanvas.totalScore"));
    }

    /** Runs the results screen from its first step: counting up frame by frame, or skipped by a key. */
    static int[] tally(Object canvas, boolean skip) throws Exception {
        Phone.set("GameCanvasMain", "justPressedKeys", 0);
        // Step 1 starts the results afresh. Steps 5 to 25 run what the screen does before the rows
        // count.
        Phone.call(canvas, "drawResultsStep", 1);
        for (int step = 5; step < 30; step += 5)
            Phone.call(canvas, "drawResultsStep", step);
        if (skip) {
            Phone.set("GameCanvasMain", "justPressedKeys", K_FIRE);
            // A key at step 30 finishes the count at once and stays on the results (false). The
            // same key at step 31 leaves them (true).
            assertEquals(false, Phone.call(canvas, "drawResultsStep", 30));
            Phone.set("GameCanvasMain", "justPressedKeys", 0);
            assertTrue((Boolean) Phone.get("cMIDlet", "gameCanvas.scoreDone"));
        } else {
            int step = 30;
            // Counting runs a row at a time until all 8 rows are shown. The 300 bound ends the
            // loop if they never are.
            while (Phone.num("cMIDlet", "gameCanvas.attemptCount") < 8 && step < 300)
                Phone.call(canvas, "drawResultsStep", step++);
            assertEquals(8, Phone.num("cMIDlet", "gameCanvas.attemptCount"));
        }
        // The copy keeps this tally's rows from being overwritten by the next tally on the same
        // canvas.
        return ((int[]) Phone.field(canvas.getClass(), "scoreBreakdown").get(canvas)).clone();
    }

    /** A key on the finished tally leaves the results (and keeps the best score). */
    static void leave(Object canvas) throws Exception {
        Phone.set("GameCanvasMain", "justPressedKeys", K_FIRE);
        assertEquals(true, Phone.call(canvas, "drawResultsStep", 31));
        Phone.set("GameCanvasMain", "justPressedKeys", 0);
    }
}
