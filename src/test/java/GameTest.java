/*
 * Drives the game's menu and play rules through the Phone helper, which runs one emulated MIDlet
 * shared by every test in the class. The class setup brings it to the menu once, and each test
 * must hand it back at the menu with the first item chosen, because the per-test check and
 * Phone.startGame both assert that. Game tests pause before placing items or changing fields so no
 * tick moves them between writes, then resume and usually leave through loseToMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One MIDlet for the class; each test begins and ends at the menu, its first item chosen. */
public class GameTest {

    @BeforeClass
    public static void reachMenu() throws Exception {
        Phone.startAtMenu();
    }

    /**
     * Fails fast when an earlier test left the game off the menu, rather than letting this test
     * start from the wrong screen.
     */
    @Before
    public void atMenu() throws Exception {
        assertEquals(Phone.MENU, Phone.getInt("state"));
    }

    @Test
    public void menuWrapsAndOpensHelpAndAbout() throws Exception {
        // UP from the first item is expected to land on item 4, so the menu wraps from top to
        // bottom and DOWN from 4 wraps back to 1.
        Phone.pressAction(Canvas.UP);
        Phone.awaitField("menuSelection", 4);
        Phone.pressAction(Canvas.DOWN);
        Phone.awaitField("menuSelection", 1);
        Phone.pressAction(Canvas.DOWN);
        Phone.awaitField("menuSelection", 2);
        Phone.pressAction(Canvas.FIRE);
        Phone.awaitField("state", Phone.HELP);
        // Both the NUM5 key code and the FIRE game action are pressed across the screens, so each
        // screen is left by one of the two.
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitField("state", Phone.MENU);
        Phone.pressAction(Canvas.DOWN);
        Phone.awaitField("menuSelection", 3);
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitField("state", Phone.ABOUT);
        Phone.pressAction(Canvas.FIRE);
        Phone.awaitField("state", Phone.MENU);
        // Two UPs from item 3 restore item 1, the selection the next test needs.
        Phone.pressAction(Canvas.UP);
        Phone.pressAction(Canvas.UP);
        Phone.awaitField("menuSelection", 1);
    }

    @Test
    public void gameCountsDownAndClimberKeepsToThreeLanes() throws Exception {
        Phone.startGame();
        // Awaiting 59 seconds left and then checking that 1000 to 1999 ms have passed since
        // startTime ties the countdown to whole seconds of wall time.
        Phone.awaitField("timeLeft", Long.valueOf(59));
        long elapsed = System.currentTimeMillis() - ((Long) Phone.get("startTime")).longValue();
        assertTrue("59 s left after " + elapsed + " ms", elapsed >= 1000 && elapsed < 2000);
        // Three RIGHTs pin the climber at the right edge whatever lane it started in, so the LEFT
        // that follows should leave it on lane 2.
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.LEFT);
        Phone.awaitField("selectedLane", 2);
        Sprite climber = (Sprite) Phone.get("climber");
        // The sprite's reference pixel is polled because it reaches x 90 on a later tick, not at
        // the key press.
        Phone.await(Integer.valueOf(90), () -> Integer.valueOf(climber.getRefPixelX()));
        // The mirror case: two LEFTs stop at the left edge and one RIGHT returns to lane 2.
        Phone.pressAction(Canvas.LEFT);
        Phone.pressAction(Canvas.LEFT);
        Phone.pressAction(Canvas.RIGHT);
        Phone.awaitField("selectedLane", 2);
        Phone.loseToMenu();
    }

    @Test
    public void pointsAddTheirValue() throws Exception {
        Phone.startGame();
        Phone.pause();
        // Phone.place puts only the named item on the climber, at x 5 and y 150, and sends the
        // rest to y -200, so only that item counts: normal adds 10, then bonus adds 25 for 35.
        Phone.place("normal");
        Phone.awaitField("score", 10);
        Phone.place("bonus");
        Phone.awaitField("score", 35);
        Phone.resume();
        Phone.loseToMenu();
    }

    @Test
    public void nestCostsLifeAndSlowsWhileSpeedHastensDownToThirty() throws Exception {
        Phone.startGame();
        Phone.pause();
        // A nest takes one of three lives and raises delay to 110, and a speed item then brings it
        // down by 10 to 100.
        Phone.place("nest1");
        Phone.awaitField("lives", 2);
        assertEquals(110, Phone.getInt("delay"));
        Phone.place("speed");
        Phone.awaitField("delay", 100);
        // With delay forced to 30, another speed item still registers, as speedY shows, but delay
        // stays at 30.
        Phone.set("delay", Integer.valueOf(30));
        Phone.place("speed");
        Phone.awaitField("speedY", -10);
        assertEquals(30, Phone.getInt("delay"));
        Phone.resume();
        Phone.loseToMenu();
    }

    @Test
    public void helmetClearsNestsForFiveSeconds() throws Exception {
        Phone.startGame();
        Phone.pause();
        Phone.place("helmet");
        Phone.awaitField("powerUpActive", Boolean.TRUE);
        // With the helmet on, nest2 is moved off to y -30 and neither lives nor delay change.
        Phone.place("nest2");
        Phone.awaitField("nest2Y", -30);
        assertEquals(3, Phone.getInt("lives"));
        assertEquals(100, Phone.getInt("delay"));
        Phone.resume();
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Phone.get("powerUpActive"));
        // Moving startTime back by 5000 ms makes five seconds seem to pass at once, which must end
        // the helmet.
        Phone.set("startTime", Long.valueOf(((Long) Phone.get("startTime")).longValue() - 5000));
        Phone.awaitField("powerUpActive", Boolean.FALSE);
        Phone.loseToMenu();
    }

    @Test
    public void boxFallsAndHurtsOnlyFromLevelFour() throws Exception {
        Phone.startGame();
        Phone.pause();
        Phone.place("box");
        Phone.resume();
        // On level 1 the box stays at y 150 through 300 ms of play and costs no life.
        Thread.sleep(300);
        Phone.pause();
        assertEquals(150, Phone.getInt("boxY"));
        assertEquals(3, Phone.getInt("lives"));
        // Raising level to 4 must cost a life even while paused, and once resumed boxY is awaited
        // above -30.
        Phone.set("level", Integer.valueOf(4));
        Phone.awaitField("lives", 2);
        Phone.resume();
        Phone.await(Boolean.TRUE, () -> Boolean.valueOf(Phone.getInt("boxY") > -30));
        Phone.loseToMenu();
    }

    @Test
    public void starPausesAndResumes() throws Exception {
        Phone.startGame();
        Phone.pause();
        int ticks = Phone.getInt("ticks");
        // Ticks must not move during 300 ms of pause and must grow once resumed.
        Thread.sleep(300);
        assertEquals(ticks, Phone.getInt("ticks"));
        Phone.resume();
        Phone.await(Boolean.TRUE, () -> Boolean.valueOf(Phone.getInt("ticks") > ticks));
        Phone.loseToMenu();
    }

    @Test
    public void timeRunningOutLosesAndResetsTheGame() throws Exception {
        Phone.startGame();
        Phone.set("score", Integer.valueOf(25));
        // Placing startTime 59 s back leaves one second, so the loss comes from the running
        // countdown, and on the menu lives, level and score must be back at 3, 1 and 0.
        Phone.set("startTime", Long.valueOf(System.currentTimeMillis() - 59000));
        Phone.awaitField("state", Phone.YOU_LOST);
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitField("state", Phone.MENU);
        assertEquals(3, Phone.getInt("lives"));
        assertEquals(1, Phone.getInt("level"));
        assertEquals(0, Phone.getInt("score"));
        Phone.startGame();
        Phone.pause();
        // Here the clock is put past 61 s while paused, so the loss must come on the first tick
        // after resuming.
        Phone.set("startTime", Long.valueOf(System.currentTimeMillis() - 61000));
        Phone.resume();
        Phone.awaitField("state", Phone.YOU_LOST);
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitField("state", Phone.MENU);
    }

    @Test
    public void levelsWonInTurnEndInGameOver() throws Exception {
        // Each level is longer than the last by 60 ticks more than before: 800, 860 (plus 60), 980
        // (plus 120), and so on.
        int[] lengths = {800, 860, 980, 1160, 1400};
        int[] backgrounds = {0x406040, 0x404080, 0x804040, 0x408080, 0x808040};
        Phone.startGame();
        Phone.set("score", Integer.valueOf(25));
        for (int level = 1; level <= 5; level++) {
            assertEquals(level, Phone.getInt("level"));
            assertEquals(lengths[level - 1], Phone.getInt("levelLength"));
            assertEquals(25, Phone.getInt("score"));
            int[] pixel = new int[1];
            ((Image) Phone.get("backgroundImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
            // Masking with 0xFFFFFF drops the alpha byte so only the top-left pixel's RGB is
            // compared with the level's color.
            assertEquals(backgrounds[level - 1], pixel[0] & 0xFFFFFF);
            Phone.pause();
            // Setting ticks to the level length ends the level; the score of 25 must carry over
            // each time.
            Phone.set("ticks", Integer.valueOf(lengths[level - 1]));
            Phone.resume();
            // Winning level 5 skips the YOU_WON screen and goes to GAME_OVER, which resets level
            // to 1 and score to 0.
            if (level == 5) {
                break;
            }
            Phone.awaitField("state", Phone.YOU_WON);
            Phone.press(Canvas.KEY_NUM5);
            Phone.awaitField("state", Phone.GAME);
        }
        Phone.awaitField("state", Phone.GAME_OVER);
        assertEquals(1, Phone.getInt("level"));
        assertEquals(0, Phone.getInt("score"));
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitField("state", Phone.MENU);
    }
}
