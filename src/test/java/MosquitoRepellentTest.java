/*
 * Runs the MIDlet class named Midlet inside MicroEmulator's headless host and checks its menus,
 * pickers, timer and settings through what it draws. Each test starts the host, sends key codes
 * through the display access exactly as key presses arrive, then polls pixels of the device's
 * display image until an expected screen appears. Text is recognised by comparing the white span
 * on a row with the app's own measureText result, read by reflection. The fields timerRemaining,
 * pendingKey and exitRequested of the current screen are read or written by reflection. Every
 * helper goes through the current MIDlet's displayable, so that displayable must be the Canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the real Midlet in MicroEmulator's headless host on the 240x320 device, presses keys as
 * the phone sends them and reads the display image and the RECORDM store. Colours are those of
 * the placeholder art in src/main/resources.
 */
public class MosquitoRepellentTest {

    /**
     * These colours are compared with alpha removed, because rgb masks each pixel with 0xFFFFFF.
     */
    static final int LOGO = 0x204080, LOGO2 = 0x802040, MENU = 0x206020, BUTTON = 0x303030,
            SELECTED = 0x3060C0, TEXT = 0xFFFFFF, BOX = 0xF5B800, SCENE = 0xE7A700, BACK = 0xC00000,
            OK = 0x00C000, ARROW = 0x00FF00, THUMB = 0xFF0000;
    /**
     * These are negative key codes as the device sends them; keyPressedMapsPhoneKeysToActions
     * shows which action each one becomes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Top of the label text of the three menu rows, and of the pickers' header and item. */
    static final int ROW0 = 106, ROW1 = 160, ROW2 = 214, SUB0 = 124, SUB1 = 178, HEADER = 86, ITEM = 151;
    /**
     * These are indices into the language list held in awaitPicker (English, Deutsch, Polski), and
     * POLISH is also the last index.
     */
    static final int ENGLISH = 0, GERMAN = 3, POLISH = 6;

    @Before
    public void start() throws Exception {
        // The record store is kept in memory. Tests that call store() do it while the splashes
        // show, before the app reaches its menu.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory", "Midlet"});
        // Wait until the host's MIDlet is Midlet and its display has a Canvas and an image,
        // because key, rgb and the reflection helpers all need these.
        await("the canvas", () -> running() && screen() instanceof Canvas && displayImage() != null);
    }

    @After
    public void end() throws Exception {
        // Some tests end the MIDlet themselves, so only one that is still running is asked to exit
        // and then awaited.
        if (running()) {
            set("exitRequested", true);
            await("the MIDlet's end", () -> !running());
        }
    }

    @Test
    public void startShowsBothSplashesThenStoredLanguageAndSound() throws Exception {
        store(GERMAN, 0);
        await("first splash", () -> rgb(120, 160) == LOGO);
        await("second splash", () -> rgb(120, 160) == LOGO2);
        awaitMainMenu(0);
        assertEquals(width("Starten"), textWidth(ROW0));
        key(DOWN);
        await("Info", () -> rgb(42, ROW1) == SELECTED);
        key(FIRE);
        // Stored sound 0 must show as off on the options row.
        await("options with sound off", () -> textWidth(ROW0) == width("Klang: Nein"));
    }

    @Test
    public void firstRunPicksLanguageBetweenBothEnds() throws Exception {
        awaitPicker(ENGLISH);
        assertEquals(width("Language"), textWidth(HEADER));
        // On the first language only the right arrow shows, and the lower right corner is menu
        // colour, not a back button.
        assertFalse(isArrow(10));
        assertTrue(isArrow(230));
        assertEquals(MENU, rgb(230, 310));
        // LEFT on the first item must change nothing, so the item is checked again after a pause.
        key(LEFT);
        Thread.sleep(300);
        assertEquals(width("English"), textWidth(ITEM));
        for (int i = 1; i <= POLISH; i++) {
            key(RIGHT);
            awaitPicker(i);
        }
        // On the last language the right arrow is gone, and neither RIGHT nor the right soft key
        // leaves the picker on first run.
        assertFalse(isArrow(230));
        key(RIGHT);
        Thread.sleep(400);
        awaitPicker(POLISH);
        key(SOFT_RIGHT);
        Thread.sleep(400);
        awaitPicker(POLISH);
        for (int i = POLISH - 1; i >= GERMAN; i--) {
            key(LEFT);
            awaitPicker(i);
        }
        // Choosing Deutsch must lead to a German main menu.
        key(FIRE);
        awaitMainMenu(0);
        assertEquals(width("Starten"), textWidth(ROW0));
    }

    @Test
    public void mainMenuWrapsAndOpensSubmenus() throws Exception {
        store(ENGLISH, 1);
        awaitMainMenu(0);
        // UP on the first row wraps to the third row, and DOWN on the third wraps back to the
        // first.
        key(UP);
        awaitMainMenu(2);
        key(DOWN);
        awaitMainMenu(0);
        key(DOWN);
        awaitMainMenu(1);
        key(FIRE);
        // The options screen shows a back button at the lower right, which the right soft key
        // follows.
        await("options", () -> textWidth(ROW0) == width("Sound: Yes") && rgb(230, 310) == BACK);
        key(SOFT_RIGHT);
        awaitMainMenu(0);
        toStartSubmenu(FIRE, "Start repellent");
    }

    @Test
    public void optionsFlipSoundOpenAboutAndLanguage() throws Exception {
        store(ENGLISH, 1);
        awaitMainMenu(0);
        key(DOWN);
        awaitMainMenu(1);
        key(FIRE);
        // Each FIRE flips the sound label while the selection stays on the first row.
        await("sound on", () -> textWidth(ROW0) == width("Sound: Yes") && rgb(42, ROW0) == SELECTED);
        key(FIRE);
        await("sound off", () -> textWidth(ROW0) == width("Sound: No") && rgb(42, ROW0) == SELECTED);
        key(FIRE);
        await("sound on again", () -> textWidth(ROW0) == width("Sound: Yes"));
        key(DOWN);
        await("About", () -> rgb(42, ROW1) == SELECTED);
        key(FIRE);
        await("about box", () -> rgb(120, 135) == BOX && rgb(120, 235) == MENU);
        key(SOFT_RIGHT);
        await("options", () -> textWidth(ROW2) == width("Language"));
        // UP must bring the selection to the third row, Language.
        key(UP);
        await("Language", () -> rgb(42, ROW2) == SELECTED);
        key(FIRE);
        awaitPicker(ENGLISH);
        // Unlike on first run, the picker opened from options has a back button at the lower
        // right.
        assertEquals(BACK, rgb(230, 310));
        key(SOFT_RIGHT);
        await("options", () -> textWidth(ROW2) == width("Language"));
    }

    @Test
    public void howItWorksScrollsAndPages() throws Exception {
        store(GERMAN, 0);
        awaitMainMenu(0);
        toStartSubmenu(FIRE, "Starten");
        key(DOWN);
        await("how it works", () -> rgb(42, SUB1) == SELECTED);
        key(FIRE);
        await("page 1", () -> rgb(5, 310) == BACK && rgb(230, 310) == OK);
        // The thumb starts at its top position, 60.
        assertEquals(60, thumbY());
        int steps = 0;
        // Count DOWN presses until the thumb reaches 295. Each press must move it lower, and the
        // same count of UP presses must bring it back to 60.
        for (int y = thumbY(); y < 295; steps++) {
            key(DOWN);
            final int before = y;
            await("scrolled", () -> thumbY() > before);
            y = thumbY();
        }
        // A further DOWN at the bottom must leave the thumb at 295.
        key(DOWN);
        Thread.sleep(400);
        assertEquals(295, thumbY());
        for (int i = 0; i < steps; i++) {
            final int before = thumbY();
            key(UP);
            await("scrolled up", () -> thumbY() < before);
        }
        assertEquals(60, thumbY());
        // FIRE leaves page 1; on page 2 the back button moves to the right. The right soft key on
        // page 2 and the left one on page 1 both return to the submenu.
        key(FIRE);
        await("page 2", () -> rgb(5, 310) == MENU && rgb(230, 310) == BACK);
        toStartSubmenu(SOFT_RIGHT, "Starten");
        key(DOWN);
        await("how it works", () -> rgb(42, SUB1) == SELECTED);
        key(FIRE);
        await("page 1", () -> rgb(5, 310) == BACK);
        toStartSubmenu(SOFT_LEFT, "Starten");
    }

    @Test
    public void durationPickerStartsUnlimitedRunAndBackReturns() throws Exception {
        store(ENGLISH, 0);
        awaitMainMenu(0);
        toStartSubmenu(FIRE, "Start repellent");
        key(FIRE);
        // The duration picker opens on 00:30 with no left arrow.
        await("00:30", () -> textWidth(ITEM) == width("00:30") && textWidth(HEADER) == width("Time:"));
        assertFalse(isArrow(10));
        // Five RIGHT presses reach Unlimited, the last item, where the right arrow disappears.
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
            Thread.sleep(300);
        }
        await("Unlimited", () -> textWidth(ITEM) == width("Unlimited") && !isArrow(230));
        key(FIRE);
        await("running screen", () -> rgb(20, 300) == SCENE && rgb(230, 310) == BACK);
        // An unlimited run sets timerRemaining to -1000. The comparison uses a Long, so the field
        // must be a long.
        assertEquals(-1000L, get("timerRemaining"));
        // Back from the running screen goes to the main menu, not to the start submenu.
        key(SOFT_RIGHT);
        awaitMainMenu(0);
        assertEquals(width("Start"), textWidth(ROW0));
    }

    @Test
    public void timedRunSavesAndEndsWhenTimeRunsOut() throws Exception {
        store(GERMAN, 0);
        awaitMainMenu(0);
        toStartSubmenu(FIRE, "Starten");
        key(FIRE);
        await("00:30", () -> textWidth(ITEM) == width("00:30"));
        key(FIRE);
        await("running screen", () -> rgb(20, 300) == SCENE);
        // 30 minutes is 30 × 60 × 1000 = 1800000 ms.
        assertEquals(1800000L, get("timerRemaining"));
        set("timerRemaining", 1L);
        await("the MIDlet's end", () -> !running());
        assertEquals(GERMAN, record(1));
        assertEquals(0, record(2));
    }

    @Test
    public void exitSavesSettingsThatTheNextStartReads() throws Exception {
        // No store() call is made, so the first-run picker appears; one RIGHT selects Italiano,
        // index 1.
        awaitPicker(ENGLISH);
        key(RIGHT);
        awaitPicker(1);
        key(FIRE);
        awaitMainMenu(0);
        key(DOWN);
        awaitMainMenu(1);
        key(FIRE);
        await("options", () -> rgb(42, ROW0) == SELECTED);
        key(FIRE);
        await("sound off", () -> textWidth(ROW0) == width("Suono: non"));
        key(SOFT_RIGHT);
        awaitMainMenu(0);
        // UP wraps to the third main-menu row, whose FIRE ends the MIDlet.
        key(UP);
        awaitMainMenu(2);
        key(FIRE);
        await("the MIDlet's end", () -> !running());
        assertEquals(1, record(1));
        assertEquals(0, record(2));
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("the canvas", () -> running() && screen() instanceof Canvas && displayImage() != null);
        awaitMainMenu(0);
        assertEquals(width("Iniziare"), textWidth(ROW0));
    }

    @Test
    public void pauseThenStartKeepsTheScreenAndRedrawsIt() throws Exception {
        store(ENGLISH, 0);
        awaitMainMenu(0);
        key(DOWN);
        awaitMainMenu(1);
        Canvas first = screen();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet());
        // Paint over the shown image in the default black, so the awaited menu pixels can only
        // come from a redraw after startApp.
        displayImage().getGraphics().fillRect(0, 0, 240, 320);
        access.pauseApp();
        access.startApp();
        awaitMainMenu(1);
        assertTrue(screen() == first);
    }

    @Test
    public void keyPressedMapsPhoneKeysToActions() throws Exception {
        // Each pair is a key code and the pendingKey value it must produce. Soft keys give -20000
        // or -30000, arrows and the digits 2, 4, 6, 8 and 5 give the Canvas game actions UP 1,
        // LEFT 2, RIGHT 5, DOWN 6 and FIRE 8, and '1' gives GAME_A.
        int[][] keyToAction = {
            {SOFT_LEFT, -20000}, {SOFT_RIGHT, -30000}, {21, -20000}, {22, -30000},
            {UP, 1}, {DOWN, 6}, {LEFT, 2}, {RIGHT, 5}, {FIRE, 8},
            {'2', 1}, {'8', 6}, {'4', 2}, {'6', 5}, {'5', 8}, {'1', Canvas.GAME_A}
        };
        await("first splash", () -> rgb(120, 160) == LOGO);
        // keyPressed is called directly on the splash screen rather than through the display.
        Method keyPressed = screen().getClass().getMethod("keyPressed", int.class);
        for (int[] pair : keyToAction) {
            keyPressed.invoke(screen(), pair[0]);
            // The expected value is boxed as an Integer, so pendingKey must be an int field.
            assertEquals("key " + pair[0], pair[1], get("pendingKey"));
        }
    }

    @Test
    public void wrappedTextStaysInItsWidthAndMeasuresAsDrawn() throws Exception {
        awaitPicker(ENGLISH);
        // The asserted results fit y + 18 × lines: 4 + 2 × 18 = 40 for two lines, 4 + 18 = 22 for
        // one, and 0 + 18 = 18 for empty text.
        Method wrap = method("drawWrappedText", Graphics.class, String.class, int.class, int.class, int.class, boolean.class);
        int start = width("Start");
        // Two words and a 6 px space fill the line exactly; the third word wraps, is centred, and
        // the second space before it leaves no blank at the start of its line.
        Image image = blank();
        assertEquals(40, wrap.invoke(screen(), image.getGraphics(), "Start Start  Start", 10, 4, 2 * start + 6, true));
        // Row 13 lies inside the first line (4 + 9) and row 31 inside the second (4 + 18 + 9). The
        // rightmost text pixel is 2 px short of the measured width.
        assertEquals(10, extent(image, 13)[0]);
        assertEquals(10 + 2 * start + 6 - 2, extent(image, 13)[1]);
        // The wrapped word's left edge is the box centre, 10 + start + 3, minus half the word's
        // width.
        assertEquals(10 + start + 3 - start / 2, extent(image, 31)[0]);
        assertEquals(extent(image, 31)[0] + start - 2, extent(image, 31)[1]);
        // A text with no space stays one line, however narrow the box.
        image = blank();
        // Drawn at x 0 and not centred, the unbroken word keeps its full 2 × start width in a 10
        // px box.
        assertEquals(22, wrap.invoke(screen(), image.getGraphics(), "StartStart", 0, 4, 10, false));
        assertEquals(2 * start - 2, extent(image, 13)[1]);
        assertEquals(18, wrap.invoke(screen(), image.getGraphics(), "", 0, 0, 10, false));
    }

    // The app's state, reached as the host holds it

    static boolean running() {
        // The host's current MIDlet counts only when its class is Midlet, so a null or different
        // MIDlet counts as ended.
        MIDlet midlet = midlet();
        return midlet != null && midlet.getClass().getName().equals("Midlet");
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Canvas screen() {
        // This cast throws if the current displayable is not a Canvas.
        return (Canvas) Display.getDisplay(midlet()).getCurrent();
    }

    static void key(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(keyCode);
    }

    static Method method(String name, Class<?>... types) throws Exception {
        // getDeclaredMethod finds only methods declared on the screen's own class; setAccessible
        // allows private ones.
        Method method = screen().getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    static int width(String text) throws Exception {
        return (Integer) method("measureText", String.class).invoke(screen(), text);
    }

    static Object get(String name) throws Exception {
        return field(name).get(screen());
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(screen(), value);
    }

    static Field field(String name) throws Exception {
        Field field = screen().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void store(int language, int sound) throws Exception {
        // Create the store if it is missing. In an empty store these two records get ids 1 and 2,
        // which record() reads.
        RecordStore rs = RecordStore.openRecordStore("RECORDM", true);
        rs.addRecord(new byte[] {(byte) language}, 0, 1);
        rs.addRecord(new byte[] {(byte) sound}, 0, 1);
        rs.closeRecordStore();
    }

    static int record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("RECORDM", false);
        try {
            // Only the first byte is returned, sign-extended, which is enough for the small values
            // stored here.
            return rs.getRecord(id)[0];
        } finally {
            rs.closeRecordStore();
        }
    }

    // What the display shows

    static MutableImage displayImage() {
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    static int rgb(int x, int y) {
        int[] pixel = new int[1];
        displayImage().getRGB(pixel, 0, 1, x, y, 1, 1);
        // Drop the alpha byte so the value matches the RGB constants.
        return pixel[0] & 0xFFFFFF;
    }

    /** Drawn width of the text line whose top is y, inside the button column; 0 when none. */
    static int textWidth(int y) {
        int[] row = new int[160];
        // Read 160 px from x 40 along y + 9, a row through the middle of the text.
        displayImage().getRGB(row, 0, 160, 40, y + 9, 160, 1);
        int[] ends = textEnds(row);
        // For example, text pixels from 30 to 79 give a width of 79 - 30 + 2 = 51.
        return ends[0] < 0 ? 0 : ends[1] - ends[0] + 2;
    }

    static Image blank() {
        Image image = Image.createImage(240, 50);
        // Fill with the default black so only drawn text is white.
        image.getGraphics().fillRect(0, 0, 240, 50);
        return image;
    }

    static int[] extent(Image image, int y) {
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        return textEnds(row);
    }

    /** First and last text pixel of a row, or -1 and -1. */
    static int[] textEnds(int[] row) {
        int first = -1, last = -1;
        for (int x = 0; x < row.length; x++) {
            if ((row[x] & 0xFFFFFF) == TEXT) {
                last = x;
                // The first hit is kept, while last moves to each later white pixel.
                first = first < 0 ? x : first;
            }
        }
        return new int[] {first, last};
    }

    static boolean isArrow(int x) {
        // Both arrows are sampled on row 160, the left one at x 10 and the right one at x 230.
        return rgb(x, 160) == ARROW;
    }

    /** Top of the red scrollbar thumb beside the how-it-works box. */
    static int thumbY() {
        // Scan column 212 downward and return the first thumb pixel, or -1 if the thumb is not
        // shown.
        for (int y = 55; y < 305; y++) {
            if (rgb(212, y) == THUMB) {
                return y;
            }
        }
        return -1;
    }

    static void toStartSubmenu(int keyCode, String startLabel) throws Exception {
        key(keyCode);
        await("start submenu", () -> textWidth(SUB0) == width(startLabel));
    }

    static void awaitMainMenu(int selected) throws Exception {
        int[] rows = {ROW0, ROW1, ROW2};
        // Check three points: the header pixel, the selected row at x 42, and menu colour at the
        // lower right, meaning no back button.
        await("main menu item " + selected, () -> rgb(120, 60) == MENU && rgb(42, rows[selected]) == SELECTED
                && rgb(230, 310) == MENU);
    }

    static void awaitPicker(int language) throws Exception {
        String[] names = {"English", "Italiano", "Portugues", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Polski"};
        // The picker is ready when its item button and name show, with a left arrow only after the
        // first language and a right arrow only before the last.
        await("language " + names[language], () -> rgb(42, ITEM) == BUTTON && textWidth(ITEM) == width(names[language])
                && isArrow(10) == language > 0 && isArrow(230) == language < POLISH);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Poll every 50 ms and fail after 12 s. An exception from the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 12000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
