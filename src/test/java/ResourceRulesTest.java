/*
 * Checks menu-side game rules through the Phone helper, which reaches game classes and members by
 * name: packed resource tables, loading from a stream that returns one byte per read, text
 * wrapping and the save record. startAtTheTitle runs once before every test, and game() calls a
 * named method on the GameCanvasMain class. The tests share the game's static fields, so a loaded
 * table or a changed score stays in place for later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menu jobs: packed tables, text wrapping and the saved record. */
public class ResourceRulesTest {
    @BeforeClass
    public static void startAtTheTitle() throws Exception {
        Phone.toTitle("en");
    }

    static Object game(String method, Object... args) throws Exception {
        return Phone.call(Phone.type("GameCanvasMain"), method, args);
    }

    /**
     * Decodes the first n bytes as ISO-8859-1, one character per byte, so a file signature can be
     * compared as a string.
     */
    static String head(byte[] data, int n) throws Exception {
        return new String(data, 0, n, "ISO-8859-1");
    }

    /** A table read by size needs its end offset: the last entry is whole, one past it is not. */
    @Test
    public void packedTablesEndWithTheirEndOffset() throws Exception {
        game("loadResourceTable", "sounds");
        // The sounds table has 13 entries plus the end offset, so its count is 14.
        assertEquals(14, Phone.num("GameCanvasMain", "resourceCount"));
        // Entry 0 of the sounds table is packed as AMR, and entry 12 as MIDI.
        assertEquals("#!AMR\n", head((byte[]) game("readResource", 0, null), 6));
        assertEquals("MThd", head((byte[]) game("readResource", 12, null), 4));
        // Index 13 is the end offset itself, so reading it yields an empty array rather than an
        // error.
        assertEquals(0, ((byte[]) game("readResource", 13, null)).length);
        // The musics table has 12 MIDI entries plus the end offset, giving 13; entry 11 is the
        // last one.
        game("loadResourceTable", "musics");
        assertEquals(13, Phone.num("GameCanvasMain", "resourceCount"));
        assertEquals("MThd", head((byte[]) game("readResource", 11, null), 4));
    }

    /** A stream that hands over one byte a read still fills the fonts, the scripts and the figures. */
    @Test
    public void aStreamGivingOneByteAReadStillFillsEveryTable() throws Exception {
        game("loadResourceTable", "fonts");
        game("seekResource", 0);
        // A fresh sheet is filled through the trickling stream and compared, table by table, with
        // the sheet already held in sprites slot 9.
        Object font = Phone.type("SpriteSheet").getConstructor().newInstance();
        Phone.call(font, "load", trickle((InputStream) Phone.get("GameCanvasMain", "resourceStream")));
        Object loaded = Array.get(Phone.get("GameCanvasMain", "sprites"), 9);
        for (String table : new String[] {"pixelData", "frameSizes", "frameTable"})
            assertArrayEquals((byte[]) Phone.field(loaded.getClass(), table).get(loaded),
                    (byte[]) Phone.field(font.getClass(), table).get(font));

        // Takes the array held before the reload so it can be compared with the one present
        // afterwards.
        byte[][] bank = ((byte[][][]) Phone.get("Actor", "animBanks"))[0];
        game("loadResourceTable", "actions");
        game("seekResource", 0);
        Phone.call(Phone.type("Actor"), "loadAnimBank",
                trickle((InputStream) Phone.get("GameCanvasMain", "resourceStream")), 0);
        assertArrayEquals(bank, ((byte[][][]) Phone.get("Actor", "animBanks"))[0]);

        Class<?> library = Phone.type("FigureSprite");
        InputStream sprites = (InputStream) Phone.call(Phone.type("ResourceLoader"), "open", "sprites");
        // Moves the stream to record 0 of the sprites file before reading a figure from it.
        sprites.skip(((int[]) Phone.get("FigureSprite", "spriteOffsets"))[0]);
        Object figure = Phone.call(library, "readSprite", trickle(sprites));
        // The figure read one byte at a time must have as many frames as the cached sprite 0.
        assertEquals(Phone.call(Phone.call(library, "getSprite", 0), "getFrameCount"),
                Phone.call(figure, "getFrameCount"));
    }

    /**
     * Only the bulk read is capped, at one byte; FilterInputStream routes read(byte[]) through it
     * too. Any loader that expects one read to fill its buffer therefore gets partial data here.
     */
    static InputStream trickle(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    /** Words move to the next line when the width is used up; a line break restarts the count. */
    @Test
    public void wrapTextBreaksBetweenWords() throws Exception {
        byte[] text = "ab cd\nef gh".getBytes("ISO-8859-1");
        // Width 30 holds "ab cd" on one line, so the text comes back unchanged.
        byte[] wrapped = (byte[]) game("wrapText", text, 0, 30, 100);
        assertEquals("ab cd\nef gh", new String(wrapped, "ISO-8859-1"));
        // Width 12 holds one word per line, so every space becomes a line break.
        wrapped = (byte[]) game("wrapText", text, 0, 12, 100);
        assertEquals("ab\ncd\nef\ngh", new String(wrapped, "ISO-8859-1"));
        // With 18 as the last argument, the output is cut after "ab\ncd" and ends with a zero
        // byte.
        wrapped = (byte[]) game("wrapText", text, 0, 12, 18);
        assertEquals("ab\ncd", new String(wrapped, 0, 5, "ISO-8859-1"));
        assertEquals(0, wrapped[wrapped.length - 1]);
    }

    /** Scores, progress, toggles and language are written and read back; the total is summed. */
    @Test
    public void recordRoundTrip() throws Exception {
        // loadSaveRecord is called on the canvas instance, while the saved values live in static
        // fields of GameCanvasMain.
        Object canvas = Phone.get("cMIDlet", "gameCanvas");
        // These are the live arrays, so writing into them changes the game's state directly.
        int[] scores = (int[]) Phone.get("GameCanvasMain", "bestScores");
        int[] progress = (int[]) Phone.get("GameCanvasMain", "progress");
        scores[0] = 1234;
        progress[1] = 1;
        Phone.set("GameCanvasMain", "hapticsOn", false);
        Phone.set("GameCanvasMain", "languageIndex", 3);
        // True stores the record; the fields are then altered so that the false call below must
        // restore them.
        Phone.call(canvas, "loadSaveRecord", true);
        scores[0] = 65535;
        Phone.set("GameCanvasMain", "hapticsOn", true);
        Phone.set("GameCanvasMain", "languageIndex", 0);
        Phone.call(canvas, "loadSaveRecord", false);
        // The field is read again in case loading replaced the array; 65535 is expected to be back
        // at 1234.
        assertArrayEquals(new int[] {1234, 1234}, (int[]) Phone.get("GameCanvasMain", "bestScores"));
        // Saved as 1, this progress value reads back as 0, so loading does not simply restore it.
        assertEquals(0, ((int[]) Phone.get("GameCanvasMain", "progress"))[1]);
        assertFalse((Boolean) Phone.get("GameCanvasMain", "hapticsOn"));
        assertEquals(3, Phone.num("GameCanvasMain", "languageIndex"));
    }
}
