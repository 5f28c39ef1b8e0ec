import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts VMIDlet in MicroEmulator's headless runner, once per test JVM, presses the phone's keys
 * and reads or places the game's fields. The game's classes come from MicroEmulator's own class
 * loader, so its fields are reached by reflection on the canvas it shows.
 */
final class Phone {
    /**
     * These must equal the game's own state numbers.
     */
    static final int GAME = 1, HELP = 2, ABOUT = 3, START = 7, TITLE = 8, MENU = 9;
    static final int YOU_LOST = 11, YOU_WON = 12, GAME_OVER = 13, SOUND = 16;
    static final int LANE_LEFT = 5;
    /**
     * Each name prefixes a pair of fields, e.g. normalX and normalY.
     */
    static final String[] ITEMS = {"normal", "bonus", "speed", "nest1", "nest2", "helmet", "box"};

    static Canvas canvas;

    static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "VMIDlet"});
        // The canvas appears only after the MIDlet has started, so it is polled for.
        await(Boolean.TRUE, () -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            canvas = access == null || access.getDisplayAccess() == null
                    ? null : (Canvas) access.getDisplayAccess().getCurrent();
            return Boolean.valueOf(canvas != null);
        });
    }

    static void startAtMenu() throws Exception {
        start();
        press(Canvas.KEY_NUM5);
        awaitField("state", MENU);
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void pressAction(int gameAction) {
        // Game actions map to device-specific key codes, so the canvas translates them.
        press(canvas.getKeyCode(gameAction));
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        // Field.set widens but never narrows, so an int field needs an Integer and a long field
        // such as startTime needs a Long.
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception {
        // Only fields declared on the canvas's own class are found, not inherited ones.
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static int playerState() throws Exception {
        return ((Player) get("musicPlayer")).getState();
    }

    /** Polls until the value comes, failing with the last one seen after five seconds. */
    static void await(Object expected, Callable<Object> actual) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Object seen = actual.call();
        // equals tells Integer 59 from Long 59, so the expected value must match the field's boxed
        // type or the wait times out.
        while (!expected.equals(seen) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            seen = actual.call();
        }
        assertEquals(expected, seen);
    }

    static void awaitField(String name, Object expected) throws Exception {
        await(expected, () -> get(name));
    }

    /** FIRE on the menu's first item. */
    static void startGame() throws Exception {
        assertEquals(1, getInt("menuSelection"));
        press(Canvas.KEY_NUM5);
        awaitField("state", GAME);
    }

    /** Pauses a game and waits for run() to finish the tick it was in. */
    static void pause() throws Exception {
        press(Canvas.KEY_STAR);
        awaitField("paused", Boolean.TRUE);
        // Long enough for a tick at the delays these tests use, 30 to 110 ms.
        Thread.sleep(300);
    }

    static void resume() throws Exception {
        press(Canvas.KEY_STAR);
        awaitField("paused", Boolean.FALSE);
    }

    /** While paused: puts one item on the climber in the left lane and the others far above. */
    static void place(String item) throws Exception {
        // Every item goes far above first, so only the chosen one touches the climber.
        for (int i = 0; i < ITEMS.length; i++) {
            set(ITEMS[i] + "Y", Integer.valueOf(-200));
        }
        set(item + "X", Integer.valueOf(LANE_LEFT));
        set(item + "Y", Integer.valueOf(150));
    }

    /** From a running game: no lives left, the lost screen, and FIRE back to the menu. */
    static void loseToMenu() throws Exception {
        set("lives", Integer.valueOf(0));
        // The game must be running, not paused, for the loss to be handled.
        awaitField("state", YOU_LOST);
        press(Canvas.KEY_NUM5);
        awaitField("state", MENU);
    }
}
