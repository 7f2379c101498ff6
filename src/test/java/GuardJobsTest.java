import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Jobs 11 (the guard), 12 (the gun), 13 (the call and the hint popups) and 18 (a hit vibrates) on
 * level 0, each from the start of the MIDlet; then the engine rules they rest on, on one level.
 */
@RunWith(Enclosed.class)
public class GuardJobsTest {
    /** The guard's id (spawn record word 0) in levels.txt. */
    static final int GUARD = 30;
    /** The mine's id. */
    static final int MINE = 10;
    /** The player's aiming script (bank 0 of actions.txt). */
    static final int AIMING = 22;

    // ---------------------------------------------------------------- driving the game

    /** Starts the MIDlet and goes through the start-up screens into play. */
    static void play() throws Exception {
        Phone.toTitle("en");
        Phone.openMainItem(0);
        // play returns only once state 12 is reached, the same state job 13 waits for after the
        // dialog.
        Phone.waitState(29);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(12);
    }

    /** Holds left or right until the player is in cell column col, then lets him stop there. */
    static void walkTo(int col) throws Exception {
        Object canvas = Phone.get("cMIDlet", "gameCanvas");
        // The direction is chosen once, so the player must reach col without turning.
        int key = col > cellX(player()) ? Phone.RIGHT : Phone.LEFT;
        Phone.call(canvas, "keyPressed", key);
        try {
            Phone.waitFor(() -> cellX(player()) == col, 30000);
        } finally {
            // Releasing in finally means a timeout does not leave the key held for later steps.
            Phone.call(canvas, "keyReleased", key);
        }
        // Waiting for script 0 lets the player stop before the caller reads his state.
        Phone.waitFor(() -> script(player()) == 0, 10000);
    }

    // ---------------------------------------------------------------- reading the game

    static Object player() throws Exception {
        return Phone.get("GameCanvasMain", "playerActor");
    }

    static Object guard() throws Exception {
        return Phone.call(Phone.type("GameCanvasMain"), "findActorById", GUARD);
    }

    static Object field(Object actor, String name) throws Exception {
        return Phone.field(actor.getClass(), name).get(actor);
    }

    static int num(Object actor, String name) throws Exception {
        return ((Number) field(actor, name)).intValue();
    }

    static void set(Object actor, String name, Object value) throws Exception {
        Phone.field(actor.getClass(), name).set(actor, value);
    }

    static int[] attrs(Object actor) throws Exception {
        return (int[]) field(actor, "attrs");
    }

    static int flags(Object actor) throws Exception {
        return num(actor, "stateFlags");
    }

    static int cellX(Object actor) throws Exception {
        // posX has 8 fraction bits and a cell is 115 units wide. For example, posX 794880 is 3105
        // units, which is cell 27.
        return (num(actor, "posX") >> 8) / 115;
    }

    /** The index of the script the actor runs in its bank, or -1. */
    static int script(Object actor) throws Exception {
        Object running = field(actor, "script");
        Object[] bank = (Object[]) field(actor, "scripts");
        // The running script is matched by identity against the bank. No script gives -1.
        for (int i = 0; running != null && i < bank.length; i++)
            if (bank[i] == running)
                return i;
        return -1;
    }

    /** The script indexes waiting in the actor's command queue, first to last. */
    static List<Integer> queued(Object actor) throws Exception {
        byte[] queue = (byte[]) field(actor, "commandQueue");
        List<Integer> list = new ArrayList<>();
        // Entries are two bytes and the index wraps after 60, so a head of 58 reads 58, 60, 0 and
        // 2. Byte one of each entry is the script index.
        for (int i = num(actor, "queueHead"); i != num(actor, "queueTail"); i = i + 2 > 60 ? 0 : i + 2)
            list.add(queue[i] & 255);
        return list;
    }

    static int[] stats() throws Exception {
        return (int[]) Phone.get("GameCanvasMain", "stats");
    }

    static int meter() throws Exception {
        return Phone.num("GameCanvasMain", "meter");
    }

    static boolean alarm() throws Exception {
        return (Boolean) Phone.get("GameCanvasMain", "overdrive");
    }

    static Object game(String method, Object... args) throws Exception {
        return Phone.call(Phone.type("GameCanvasMain"), method, args);
    }

    // ---------------------------------------------------------------- the jobs

    public static class Jobs {
        @After
        public void endTheMidlet() throws Exception {
            Phone.stop();
        }

        /**
         * Job 11: in the shadow the patrolling guard does not see the player; in light it does and
         * the meter rises; over 1000 the alarm starts (counted), the guard turns on him and shoots,
         * the meter drains, and at its end the guard goes back to its patrol.
         */
        @Test
        public void theGuardSeesThePlayerOnlyInLightAndRaisesTheAlarm() throws Exception {
            play();
            walkTo(27);
            // Flag 8 marks the player as in shadow.
            assertTrue("in shadow", (flags(player()) & 8) != 0);
            // the guard walks its patrol to col 32, facing the shadow, five cells from the player
            Phone.waitFor(() -> cellX(guard()) == 32 && (flags(guard()) & 0x80) == 0, 30000);
            // Fifteen frames give the facing guard time to look, so a meter still at 0 shows he
            // was not seen.
            Phone.frames(15);
            assertEquals("unseen in shadow", 0, meter());

            walkTo(30);
            assertEquals("in light", 0, flags(player()) & 8);
            Phone.waitFor(() -> meter() > 0, 30000);
            int first = meter();
            // The peak is kept in an array because the lambda can only capture effectively final
            // locals.
            int[] highest = {first};
            Phone.waitFor(() -> {
                highest[0] = Math.max(highest[0], meter());
                return alarm();
            }, 30000);
            // A first reading of at most 250 and a peak over 800 show that the meter rose in
            // several steps.
            assertTrue("the meter rose in steps: " + first, first <= 250 && highest[0] > 800);
            assertEquals("alarms counted", 1, stats()[4]);

            // Guard mode 4 is the alarm mode and 1 the patrol mode, as the Rules tests set them.
            Phone.waitFor(() -> attrs(guard())[5] == 4, 5000);
            // The player's timer is his health, 60 when full, so a value below 60 means a shot
            // landed.
            Phone.waitFor(() -> num(player(), "timer") < 60, 10000);
            // This is copied to a local so the lambda can read it.
            int draining = meter();
            Phone.waitFor(() -> meter() < draining - 50, 5000);

            Phone.waitFor(() -> !alarm(), 20000);
            // Two frames let the guard leave its alarm mode after the alarm ends.
            Phone.frames(2);
            assertEquals("back on patrol", 1, attrs(guard())[5]);
            assertEquals(1, stats()[4]);
        }

        /**
         * Job 12: fire raises the gun, each fire is a shot (stats[1]) that takes a bullet (the
         * HUD's bullets); the guard hit unaware goes down and counts as killed; up turns the aim
         * (and the pose) upward; with the gun empty fire loads a clip (the HUD's number goes
         * down, the bullets are full again).
         */
        @Test
        public void firingDownsTheGuardAndReloadingLoadsAClip() throws Exception {
            play();
            walkTo(28);
            Object player = player();
            Phone.press(Phone.FIRE);
            // Flag 0x200 is the raised gun, and raising it is no shot.
            Phone.waitFor(() -> (flags(player()) & 0x200) != 0, 5000);
            assertEquals(0, stats()[1]);

            // Seven is a full clip, so the loop also stops when the gun is empty.
            while ((flags(guard()) & 1) == 0 && stats()[1] < 7)
                shoot();
            assertTrue("the guard is down", (flags(guard()) & 1) != 0);
            assertEquals("killed", 1, stats()[3]);
            int shots = stats()[1];
            // The gun started with 7 bullets, and each shot takes one.
            assertEquals(7 - shots, attrs(player)[5]);

            Object canvas = Phone.get("cMIDlet", "gameCanvas");
            Phone.call(canvas, "keyPressed", Phone.UP);
            try {
                Phone.waitFor(() -> attrs(player)[0] > 50 << 8 && num(player, "animId") < 76, 5000);
            } finally {
                Phone.call(canvas, "keyReleased", Phone.UP);
            }
            while (stats()[1] < 7)
                shoot();
            assertEquals(0, attrs(player)[5]);
            // The HUD copy is refreshed by the loop, so it is waited for.
            Phone.waitFor(() -> ((int[]) Phone.get("GameCanvasMain", "hudCache"))[2] == 0, 5000);

            // With the gun empty, fire in the aiming script loads a clip instead of shooting.
            Phone.waitFor(() -> script(player()) == AIMING, 5000);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> attrs(player)[5] == 7, 5000);
            // One clip is used, leaving 4.
            assertEquals("clips", 4, attrs(player)[6]);
            assertEquals("a reload is no shot", 7, stats()[1]);
            Phone.waitFor(() -> ((int[]) Phone.get("GameCanvasMain", "hudCache"))[2] == 7, 5000);
        }

        /** One press of fire while aiming: one shot more. */
        static void shoot() throws Exception {
            int shots = stats()[1];
            // Waiting for the aiming script before each press makes one press one shot.
            Phone.waitFor(() -> script(player()) == AIMING, 5000);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> stats()[1] == shots + 1, 5000);
        }

        /**
         * Job 13: at the back of the dock the operator calls; the left soft key answers, the dialog
         * screen shows the six lines of level 0 one key at a time and returns to play; coming down
         * into the hall shows a hint popup for a while.
         */
        @Test
        public void theCallOpensTheConversationAndAHintPopsUp() throws Exception {
            play();
            walkTo(8);
            // A transition timer above 0 is the call ringing.
            Phone.waitFor(() -> Phone.num("GameCanvasMain", "transitionTimer") > 0, 5000);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitState(17);
            // Index 1 with dialog state 2 means the first line is on screen.
            Phone.waitFor(() -> Phone.num("GameCanvasMain", "queueIndex") == 1
                    && ((int[]) Phone.get("GameCanvasMain", "dialogState"))[0] == 2, 5000);
            byte[][] lines = (byte[][]) Phone.get("GameCanvasMain", "dialogEntries");
            assertEquals(6, lines.length);
            assertEquals("Shadow here. I'm inside the warehouse.", Phone.text(lines[0][1]));
            for (int shown = 2; shown <= 6; shown++) {
                Phone.press(Phone.FIRE);
                int line = shown;
                Phone.waitFor(() -> Phone.num("GameCanvasMain", "queueIndex") >= line, 5000);
                // Entry i holds text i in byte 1, and byte 0 holds the speaker, 0 on odd lines and
                // 1 on even ones.
                assertEquals(line - 1, lines[line - 1][1]);
                assertEquals(line % 2 == 1 ? 0 : 1, lines[line - 1][0]);
            }
            // The press after the sixth line closes the dialog.
            Phone.press(Phone.FIRE);
            Phone.waitState(12);
            assertEquals("the call does not ring again", 0, Phone.num("GameCanvasMain", "transitionTimer"));

            walkTo(16);
            // A non-null text buffer is the hint popup, and it clears by itself within ten
            // seconds.
            Phone.waitFor(() -> Phone.get("GameCanvasMain", "textBuffer") != null, 5000);
            assertTrue(Phone.num("GameCanvasMain", "popupTimer") > 0);
            assertEquals("the popup's place", 64, Phone.num("GameCanvasMain", "popupX"));
            assertEquals(20, Phone.num("GameCanvasMain", "popupY"));
            Phone.waitFor(() -> Phone.get("GameCanvasMain", "textBuffer") == null, 10000);
        }

        /** Job 18: the call rings with vibration, and a hit on the player (the mine) vibrates. */
        @Test
        public void aHitOnThePlayerVibrates() throws Exception {
            List<Integer> vibrations = new ArrayList<>();
            play();
            Device phone = DeviceFactory.getDevice();
            // The proxy records each vibrate duration and forwards every call, so the device
            // behaves as before. Start-up vibrations are missed because it is installed after
            // play.
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                    new Class<?>[] {Device.class}, (proxy, method, args) -> {
                        if (method.getName().equals("vibrate"))
                            synchronized (vibrations) {
                                vibrations.add((Integer) args[0]);
                            }
                        return method.invoke(phone, args);
                    }));
            try {
                Object canvas = Phone.get("cMIDlet", "gameCanvas");
                // Walking left passes the call and ends on the mine. A timer below 60 is the hit.
                Phone.call(canvas, "keyPressed", Phone.LEFT);
                Phone.waitFor(() -> num(player(), "timer") < 60, 30000);
                Phone.call(canvas, "keyReleased", Phone.LEFT);
                synchronized (vibrations) {
                    // The call's ring vibrates for 500 and the hit for 100.
                    assertTrue("the call: " + vibrations, vibrations.contains(500));
                    assertTrue("the hit: " + vibrations, vibrations.contains(100));
                }
            } finally {
                // Putting the real device back even on failure keeps later tests unrecorded.
                DeviceFactory.setDevice(phone);
            }
        }
    }

    // ---------------------------------------------------------------- the rules

    /** The engine rules under jobs 11 and 12, called on level 0 with the game loop held. */
    public static class Rules {
        @BeforeClass
        public static void startLevel() throws Exception {
            // Every rule test shares one level start, so each test restores what it changes.
            play();
        }

        @AfterClass
        public static void endTheMidlet() throws Exception {
            Phone.stop();
        }

        @Before
        public void holdTheLoop() throws Exception {
            Phone.set("GameCanvasMain", "paused", true);
            // Three frames let the frame in progress finish before fields are changed.
            Phone.frames(3);
        }

        @After
        public void runTheLoop() throws Exception {
            Phone.set("GameCanvasMain", "paused", false);
        }

        /**
         * applyScoreEvent: a guard's noise adds half the level's amount (125), a blast (from an
         * actor flagged 0x2000, the mine) all of it; the
         * alarm starts only over 1000, is counted once, keeps the meter at 1000 and ignores events;
         * the loop drains it and ends it at 0; the meter never eases below its target, and a target
         * over 1000 starts an alarm that is not counted.
         */
        @Test
        public void theMeterRisesByEventsAndTheAlarmStartsOver1000() throws Exception {
            Object guard = guard();
            Object mine = Phone.call(Phone.type("GameCanvasMain"), "findActorById", MINE);
            Phone.set("GameCanvasMain", "meter", 0);
            Phone.set("GameCanvasMain", "meterTarget", 0);
            // Resetting the alarm count lets the exact counts below be checked.
            stats()[4] = 0;
            game("applyScoreEvent", guard, 1);
            assertEquals(125, meter());
            // The mine adds the full 250, so 125 plus 250 is 375.
            game("applyScoreEvent", mine, 2);
            assertEquals(375, meter());
            // Five more noises add 625, reaching exactly 1000.
            for (int i = 0; i < 5; i++)
                game("applyScoreEvent", guard, 1);
            assertEquals(1000, meter());
            assertFalse("1000 is not over 1000", alarm());
            game("applyScoreEvent", guard, 1);
            assertTrue(alarm());
            assertEquals(1000, meter());
            assertEquals(1, stats()[4]);
            // During the alarm, a blast changes neither the meter nor the count.
            game("applyScoreEvent", mine, 2);
            assertEquals(1000, meter());
            assertEquals(1, stats()[4]);

            Phone.set("GameCanvasMain", "meter", 25);
            // Unpausing lets the loop drain the meter from 25 to 0, which ends the alarm.
            Phone.set("GameCanvasMain", "paused", false);
            Phone.waitFor(() -> !alarm(), 5000);
            Phone.set("GameCanvasMain", "meterTarget", 300);
            Phone.set("GameCanvasMain", "meter", 400);
            // From 400 the meter eases down to its target of 300, then holds there for five
            // frames.
            Phone.waitFor(() -> meter() == 300, 5000);
            Phone.frames(5);
            assertEquals(300, meter());
            assertFalse(alarm());
            // A target over 1000 starts the alarm and is clamped to 1000 without being counted.
            Phone.set("GameCanvasMain", "meterTarget", 1001);
            Phone.waitFor(() -> alarm(), 5000);
            assertEquals(1000, Phone.num("GameCanvasMain", "meterTarget"));
            assertEquals("not counted", 1, stats()[4]);
            // Both are set to 0 so later tests start without an alarm.
            Phone.set("GameCanvasMain", "meterTarget", 0);
            Phone.set("GameCanvasMain", "meter", 0);
            Phone.waitFor(() -> !alarm(), 5000);
        }

        /**
         * takeHit: an unaware guard dies of one shot's damage (killed, the meter's target +125,
         * script 24); one in the alarm survives it, staggers (22, 23) and goes back to its alarm
         * script; a knockdown (negative damage) counts it stunned and lays it down, and a blast
         * kills it there; the player loses the damage and is flagged hit.
         */
        @Test
        public void damageKillsStaggersOrStunsAGuardAndHurtsThePlayer() throws Exception {
            Object guard = guard();
            // The counts are copied because earlier tests may already have added to them.
            int[] before = stats().clone();
            int target = Phone.num("GameCanvasMain", "meterTarget");

            freshGuard(guard, 1);
            // One point of damage kills an unaware guard at full timer 3.
            Phone.call(guard, "takeHit", 1, 0, 0);
            assertTrue((flags(guard) & 1) != 0);
            assertEquals(before[3] + 1, stats()[3]);
            assertEquals(target + 125, Phone.num("GameCanvasMain", "meterTarget"));
            assertEquals(Arrays.asList(24), queued(guard));

            freshGuard(guard, 4);
            // In the alarm the same hit leaves timer 1 and queues the stagger scripts, then 79,
            // the alarm script.
            Phone.call(guard, "takeHit", 1, 0, 0);
            assertEquals(0, flags(guard) & 1);
            assertEquals(1, num(guard, "timer"));
            assertEquals(Arrays.asList(22, 23, 79), queued(guard));

            freshGuard(guard, 1);
            // Negative damage is a knockdown: the stunned count rises, the guard is down and
            // script 24 is queued.
            Phone.call(guard, "takeHit", -1, 0, 0);
            assertTrue((flags(guard) & 1) != 0);
            assertEquals(before[2] + 1, stats()[2]);
            assertEquals(Arrays.asList(24), queued(guard));
            // A blast of 60 kills the guard where it lies.
            Phone.call(guard, "takeHit", 60, 0, 0);
            assertEquals(before[3] + 2, stats()[3]);

            Object player = player();
            // The player loses 10 of 60 and gets hit flag 2. His timer is set back to 60
            // afterwards.
            Phone.call(player, "takeHit", 10, 0, 0);
            assertEquals(50, num(player, "timer"));
            assertTrue((flags(player) & 2) != 0);
            set(player, "timer", 60);
        }

        /**
         * The gun: each tick with the trigger pulled is a shot (stats[1]) and takes a bullet; a
         * clip (command 9 arg 7) loads only an empty gun, 7 bullets; with no clip left it takes
         * none (the count goes below 0), which is why the reload script first tests the event
         * "empty and no clip" (0x100000) and the aim script "empty" (0x800). A later block keeps
         * the whole event mask of its header, 0x100000 too.
         */
        @Test
        public void aShotTakesABulletAndAClipLoadsOnlyAnEmptyGun() throws Exception {
            Object player = player();
            int[] a = attrs(player);
            int shots = stats()[1];
            set(player, "stateFlags", flags(player) | 0x600);
            // With 0x600 set, each updateFollower tick fires, so two ticks take a full gun from 7
            // to 5.
            Phone.call(player, "updateFollower");
            Phone.call(player, "updateFollower");
            set(player, "stateFlags", flags(player) & ~0x600);
            assertEquals(shots + 2, stats()[1]);
            assertEquals(5, a[5]);

            // A clip into a gun that still holds 3 changes nothing.
            a[5] = 3;
            a[6] = 2;
            Phone.call(player, "executeCommand", 9, 7);
            assertEquals(3, a[5]);
            assertEquals(2, a[6]);
            // An empty gun is loaded to 7 and uses one clip.
            a[5] = 0;
            Phone.call(player, "executeCommand", 9, 7);
            assertEquals(7, a[5]);
            assertEquals(1, a[6]);

            set(player, "eventMask", 0x800L | 0x100000L);
            // Both bits are in eventMask, so updateConditions reports them. Empty alone gives
            // 0x800, and empty with no clips gives both.
            a[5] = 0;
            Phone.call(player, "updateConditions");
            assertEquals(0x800L, (Long) field(player, "conditionBits") & 0x100800L);
            a[6] = 0;
            Phone.call(player, "updateConditions");
            assertEquals(0x100800L, (Long) field(player, "conditionBits") & 0x100800L);
            // With no clip left the reload takes none: bullets stay 0 and clips go to -1.
            Phone.call(player, "executeCommand", 9, 7);
            assertEquals(0, a[5]);
            assertEquals(-1, a[6]);
            set(player, "eventMask", 0L);
            // Bullets go back to 7 and clips to 5 for later tests.
            a[5] = 7;
            a[6] = 5;

            Object running = field(player, "script");
            int pos = num(player, "scriptPos");
            byte[] queue = (byte[]) field(player, "commandQueue");
            // The second byte of the head queue entry is zeroed for the run. Like the script and
            // its position, it is put back afterwards.
            int phase = num(player, "queueHead") + 1;
            byte saved = queue[phase];
            set(player, "script", new byte[] {5, 0, 0, 0, 0, 5, 0, 0, 0x10, 0, 5, 0, 0, 0, 0});
            set(player, "scriptPos", 0);
            queue[phase] = 0;
            Phone.call(player, "runScript");
            assertEquals(0x100000L, field(player, "eventMask"));
            set(player, "script", running);
            set(player, "scriptPos", pos);
            queue[phase] = saved;
            set(player, "eventMask", 0L);
        }

        /**
         * updateConditions of a guard: a sight line whose hit is further than attr 11 gives no SEEN
         * (event 1), and the second sight test (event 1024) still looks for the player.
         */
        @Test
        public void aGuardsSecondSightTestLooksForThePlayer() throws Exception {
            Object guard = guard();
            Object player = player();
            int[] saved = {num(guard, "posX"), num(guard, "posY"), flags(guard), attrs(guard)[11]};
            Object mask = field(guard, "eventMask");
            set(guard, "posX", num(player, "posX") + (115 << 8));
            set(guard, "posY", num(player, "posY"));
            set(guard, "stateFlags", (flags(guard) | 4) & ~0x81);
            // The guard stands one cell right of the player at his height, with flag 1 (down) and
            // 0x80 cleared. Attr 11 of 0 makes any sight hit too far for SEEN.
            attrs(guard)[11] = 0;
            set(guard, "eventMask", 1025L);
            Phone.call(guard, "updateConditions");
            // Only event 1024 is set: the second test still finds the player while SEEN stays off.
            assertEquals(1024L, (Long) field(guard, "conditionBits") & 1025L);
            set(guard, "posX", saved[0]);
            set(guard, "posY", saved[1]);
            set(guard, "stateFlags", saved[2]);
            attrs(guard)[11] = saved[3];
            set(guard, "eventMask", mask);
        }

        /** Puts the guard back on its feet with full health, no script and MODE mode. */
        static void freshGuard(Object guard, int mode) throws Exception {
            set(guard, "timer", 3);
            set(guard, "stateFlags", flags(guard) & ~(1 | 0x8000));
            set(guard, "script", null);
            set(guard, "queueTail", num(guard, "queueHead"));
            // Attr 5 is the guard's mode. Head equal to tail means an empty queue.
            attrs(guard)[5] = mode;
        }
    }
}
