/*
 * Follows one MIDlet from launch to exit: the tests run in name order because each continues from
 * the state the last one left, from the sound prompt through the splash and title to the menu and
 * the launcher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One MIDlet from start to exit: the tests run in the order of their names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    @Test
    public void test1StartShowsSoundPromptWithTunePlaying() throws Exception {
        Phone.start();
        assertEquals("ClimbGameCanvas", Phone.canvas.getClass().getName());
        assertEquals(Phone.SOUND, Phone.getInt("state"));
        // The tune starts on its own, so the player's state is polled until it reads STARTED.
        Phone.await(Integer.valueOf(Player.STARTED), () -> Integer.valueOf(Phone.playerState()));
    }

    @Test
    public void test2PoundStopsAndRestartsTune() throws Exception {
        // The first POUND stops the tune, leaving the player PREFETCHED; the second starts it
        // again on a new Player object, which assertNotSame checks.
        Object first = Phone.get("musicPlayer");
        Phone.press(Canvas.KEY_POUND);
        Phone.await(Integer.valueOf(Player.PREFETCHED), () -> Integer.valueOf(Phone.playerState()));
        Phone.press(Canvas.KEY_POUND);
        Phone.await(Integer.valueOf(Player.STARTED), () -> Integer.valueOf(Phone.playerState()));
        assertNotSame(first, Phone.get("musicPlayer"));
    }

    @Test
    public void test3FireLeadsThroughSplashAndTitleToMenu() throws Exception {
        // The screens after the prompt change by themselves, so each state is awaited in turn.
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitField("state", Phone.START);
        Phone.awaitField("state", Phone.TITLE);
        Phone.awaitField("state", Phone.MENU);
    }

    @Test
    public void test4ExitDestroysMidletAndReturnsToLauncher() throws Exception {
        // UP wraps to item 4, and choosing it must make the emulator's launcher the current
        // MIDlet.
        Phone.pressAction(Canvas.UP);
        Phone.awaitField("menuSelection", 4);
        Phone.press(Canvas.KEY_NUM5);
        Phone.await("org.microemu.app.launcher.Launcher",
                () -> MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
