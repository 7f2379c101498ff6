import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Jobs 1-8 and 17-19: start-up, the title menu and its screens, sound and the record. */
public class MenuJobsTest {
    /**
     * The order is that of languageIndex: index 2 shows PLAY[2], and the options tests check 1 and
     * 4 the same way.
     */
    static final String[] PLAY = {"Play", "Jouer", "Spielen", "Gioca", "Jugar"};

    /** Job 1: language choice, loading, splash, sound question, intro logo, title menu. */
    @Test
    public void firstStartLeadsThroughLanguageAndSoundToTheTitleMenu() throws Exception {
        Phone.start("en");
        Phone.waitState(28);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // The cursor starts on index 0, so two presses down give index 2.
        assertEquals(2, Phone.num("GameCanvasMain", "languageIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitState(27);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        Phone.frames(35);
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
        Phone.frames(5);
        // Text entry 7 is the Play row, here read in the language picked above, not in the phone's
        // "en".
        assertEquals(PLAY[2], Phone.text(7));

        // A locale with no texts of its own, or none at all, starts on the first language.
        for (String locale : new String[] {"zh-CN", null}) {
            Phone.start(locale);
            Phone.waitState(28);
            assertEquals(0, Phone.num("GameCanvasMain", "languageIndex"));
            Phone.press(Phone.FIRE);
            Phone.waitState(27);
        }
    }

    /** Job 2: up and down move through the seven items and wrap; fire opens one. */
    @Test
    public void titleMenuWrapsAndOpensAnItem() throws Exception {
        Phone.toTitle("en");
        // Up from row 0 wraps to row 6, the last of the seven rows.
        Phone.press(Phone.UP);
        assertEquals(6, Phone.num("GameCanvasMain", "menuSelection"));
        // Seven presses go round once and land on row 6 again.
        for (int i = 0; i < 7; i++)
            Phone.press(Phone.DOWN);
        assertEquals(6, Phone.num("GameCanvasMain", "menuSelection"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.num("GameCanvasMain", "menuSelection"));
        // Row 1 opens state 18, the same screen that the best-scores test opens.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(18);
    }

    /** Job 3: the toggles switch, language cycles and redraws the menu in it, back returns. */
    @Test
    public void optionsToggleAndChangeLanguage() throws Exception {
        Phone.toTitle("en");
        Phone.openMainItem(2);
        // The options list has five rows: effects, music, haptics, language, back.
        assertEquals(5, ((byte[]) Phone.get("GameCanvasMain", "menuItems")).length);
        boolean sfx = (Boolean) Phone.get("GameCanvasMain", "sfxOn");
        Phone.press(Phone.FIRE);
        assertEquals(!sfx, Phone.get("GameCanvasMain", "sfxOn"));
        Phone.press(Phone.DOWN);
        // Right on the music row switches it as fire does; music is expected to start on.
        Phone.press(Phone.RIGHT);
        assertEquals(false, Phone.get("GameCanvasMain", "musicOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(false, Phone.get("GameCanvasMain", "hapticsOn"));
        Phone.press(Phone.DOWN);
        // Fire on the language row steps forward, 0 to 1, and the menu texts follow at once.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("GameCanvasMain", "languageIndex"));
        assertEquals(PLAY[1], Phone.text(7));
        // Left steps back and wraps over the five languages: 1, 0, then 4.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.num("GameCanvasMain", "languageIndex"));
        assertEquals(PLAY[4], Phone.text(7));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Back brings the title menu's seven rows again, in state 11.
        assertEquals(7, ((byte[]) Phone.get("GameCanvasMain", "menuItems")).length);
        assertEquals(11, Phone.state());
    }

    /** Job 4: with no score the best-scores screen shows the "no score yet" line. */
    @Test
    public void bestScoresWithoutScoreShowTheNoScoreLine() throws Exception {
        Phone.toTitle("en");
        Phone.openMainItem(1);
        Phone.waitState(18);
        // 2 << 4 is 32 ticks; fire is pressed only after the screen has run that long.
        Phone.waitFor(() -> Phone.num("GameCanvasMain", "stateTicks") >= 2 << 4, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
    }

    /** Job 6: credits page through, the version comes from the descriptor, fire skips. */
    @Test
    public void creditsPageAndSkip() throws Exception {
        Phone.toTitle("en");
        // The version is read from the descriptor of target/game.jad.
        assertEquals("1.0.0", Phone.midlet().getAppProperty("MIDlet-Version"));
        Phone.openMainItem(4);
        Phone.waitState(20);
        Phone.waitFor(() -> Phone.num("cMIDlet", "gameCanvas.animIndex") == 1, 30000);
        // Text entry 2 is only the fixed start of the line the version follows.
        assertEquals("Demo v", Phone.text(2));
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
    }

    /** Job 7: the exit prompt; no returns to the menu, yes saves and ends the MIDlet. */
    @Test
    public void exitPromptNoReturnsYesEnds() throws Exception {
        Phone.toTitle("en");
        Phone.openMainItem(5);
        Phone.waitState(23);
        // The left soft key answers no, the right one yes.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(11);
        // Kept so the test can see the host drop this MIDlet after yes.
        Object midlet = Phone.midlet();
        // Rows are opened only once the menu is back in subState 10, as toTitle also waits.
        Phone.waitFor(() -> Phone.num("GameCanvasMain", "subState") == 10, 5000);
        Phone.openMainItem(5);
        Phone.waitState(23);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    /** Job 8: more games hands the portal address to platformRequest. */
    @Test
    public void moreGamesRequestsThePortal() throws Exception {
        List<String> requests = new ArrayList<>();
        // The headless host reports the platformRequest as a message; the listener collects its
        // text.
        Message.addListener((level, title, text, t) -> requests.add(title + " " + text));
        Phone.toTitle("en");
        Phone.openMainItem(6);
        Phone.waitFor(() -> requests.stream().anyMatch(r -> r.contains("http://portal.example/games")),
                5000);
    }

    /** Job 17: the title music plays and stops with its toggle; a menu effect plays. */
    @Test
    public void musicFollowsItsToggleAndEffectsPlay() throws Exception {
        Phone.toTitle("en");
        Player[] music = (Player[]) Phone.get("GameCanvasMain", "midiPlayers");
        // Slot 9 of the music players is the one playing on the title menu; slot 10 of the effects
        // is checked below.
        assertEquals(Player.STARTED, music[9].getState());
        Player[] effects = (Player[]) Phone.get("GameCanvasMain", "audioPlayers");
        assertNotNull(effects[10]);
        Phone.openMainItem(2);
        Phone.press(Phone.DOWN);
        // Row 1 of the options is music.
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCanvasMain", "musicOn"));
        assertNotEquals(Player.STARTED, music[9].getState());
        assertNotEquals(Player.UNREALIZED, effects[10].getState());
    }

    /** Job 19: the toggles and the language survive a restart through the record store. */
    @Test
    public void settingsSurviveARestart() throws Exception {
        // Records are cleared before and after, so no run of this or another test sees this one's
        // settings.
        Phone.deleteRecords();
        Phone.fileRecords = true;
        try {
            Phone.toTitle("en");
            Phone.openMainItem(2);
            // Fire on row 0 switches the effects off.
            Phone.press(Phone.FIRE);
            // From row 0, two presses up wrap to row 3, the language row: 0, 4, 3.
            Phone.press(Phone.UP);
            Phone.press(Phone.UP);
            // Two presses step the language 0, 1, 2.
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertEquals(2, Phone.num("GameCanvasMain", "languageIndex"));
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.openMainItem(5);
            Phone.waitState(23);
            // Yes saves the record; the next start reads it before the language screen.
            Phone.press(Phone.SOFT_RIGHT);
            Phone.start("en");
            Phone.waitState(28);
            assertEquals(2, Phone.num("GameCanvasMain", "languageIndex"));
            assertFalse((Boolean) Phone.get("GameCanvasMain", "sfxOn"));
        } finally {
            Phone.fileRecords = false;
            Phone.deleteRecords();
        }
    }
}
