/*
 * Plays the start and the main menu through a headless phone: the music question, the wrapping
 * menu selection and its greyed entry, the about, volume, game centre, promotion and exit screens,
 * and the pause when the canvas is hidden. Menu entries are reached with Phone.choose, which
 * presses right until menuSelection matches and then confirms with the left soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The start and the main menu, played through the canvas MM shows.
 */
public class MainMenuTest {

    /**
     * The colour shows searches for to tell whether a greyed menu entry is drawn.
     */
    private static final int GREY = 9873063;

    private Phone phone;

    private int selection() throws Exception {
        return (Byte) Phone.field(phone.canvas, "menuSelection");
    }

    /**
     * The player starts asynchronously, so this polls until it is playing before checking that the
     * track is 0 and sound is on.
     */
    private void waitForTrackZero() throws Exception {
        MusicPlayer music = phone.canvas.music;
        Phone.waitFor("track 0 to play", () -> music.player.getState() == Player.STARTED);
        assertEquals(0, music.lastTrackIndex);
        assertTrue(phone.canvas.soundEnabled);
    }

    /**
     * Paints the canvas into an off-screen 240 by 320 image and reports whether any pixel, with
     * alpha masked off, equals colour.
     */
    private boolean shows(int colour) {
        Image screen = Image.createImage(240, 320);
        phone.canvas.paint(screen.getGraphics());
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void yesTurnsTheMusicOnWithTrackZero() throws Exception {
        // The left soft key answers yes, and no track is left pending once track 0 plays.
        phone = Phone.start().toMenu(Phone.LEFT_SOFT);
        waitForTrackZero();
        assertEquals(-1, phone.canvas.music.pendingTrack);
    }

    @Test
    public void noLeavesTheMusicOff() throws Exception {
        // Answering no leaves sound off, volume 0 and no player created.
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        assertFalse(phone.canvas.soundEnabled);
        assertEquals(0, phone.canvas.music.volume);
        assertEquals(null, phone.canvas.music.player);
    }

    @Test
    public void menuWrapsAtBothEndsAndGreysContinueWithoutASave() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        // Left from entry 0 wraps to the last of eight entries, 7, and right wraps back to 0.
        phone.press(Phone.LEFT);
        assertEquals(7, selection());
        phone.press(Phone.RIGHT);
        assertEquals(0, selection());
        // The 6 key (54) moves right and the 4 key (52) moves left. The grey shows while entry 1
        // is selected in fresh record stores with no save, and is gone back on entry 0.
        phone.press(54);
        assertEquals(1, selection());
        assertTrue(shows(GREY));
        phone.press(52);
        assertEquals(0, selection());
        assertFalse(shows(GREY));
    }

    @Test
    public void aboutShowsThePublisherAndGoesBack() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        // The about screen is subState 2 and starts with the publisher line; the right soft key
        // goes back.
        phone.choose(3);
        assertEquals(2, phone.canvas.subState);
        assertEquals("发行商:星海网络", ((String[]) Phone.field(phone.canvas, "aboutLines"))[0]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.subState);
    }

    @Test
    public void volumeStepsByThirtyBetweenZeroAndNinetyWithItsBars() throws Exception {
        phone = Phone.start().toMenu(Phone.LEFT_SOFT);
        MusicPlayer music = phone.canvas.music;
        phone.choose(6);
        // Each right adds 30 up to 90 and lights one more of the three bars; each left takes 30
        // off and stops at 0.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(90, music.volume);
        assertArrayEquals(new byte[]{1, 1, 1}, phone.canvas.volumeLevels);
        phone.press(Phone.LEFT);
        assertEquals(60, music.volume);
        assertArrayEquals(new byte[]{1, 1, 0}, phone.canvas.volumeLevels);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, music.volume);
        assertArrayEquals(new byte[]{0, 0, 0}, phone.canvas.volumeLevels);
        // At volume 0, the left soft key turns sound off and closes the player; the presses after
        // it come back with volume 30 and track 0 playing.
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.canvas.soundEnabled);
        assertEquals(Player.CLOSED, music.player.getState());
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals(30, music.volume);
        waitForTrackZero();
    }

    @Test
    public void gameCentreRequestsPageZeroAndEnds() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        // Entry 5 is subState 6. The right soft key backs out, and two left soft presses end the
        // game after one request for page 0.
        phone.choose(5);
        assertEquals(6, phone.canvas.subState);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.subState);
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.waitFor("the game to end", phone::ended);
        assertEquals(Arrays.asList("http://qqgame.example/gamecenter"), phone.requests);
    }

    @Test
    public void promotionCyclesItsTitlesAndDownloadsTheOneShown() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        // The right soft key on the main menu opens the promotion, subState 7, with a back label.
        // Titles advance by themselves, and left and right cycle among three, wrapping: 1 to 2 to
        // 0, then 0 back to 2.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, phone.canvas.subState);
        assertEquals("返回", Phone.field(phone.canvas, "rightLabel"));
        Phone.waitFor("the next title", () -> (Byte) Phone.field(phone.canvas, "recommendIndex") == 1);
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals((byte) 0, Phone.field(phone.canvas, "recommendIndex"));
        phone.press(Phone.LEFT);
        assertEquals((byte) 2, Phone.field(phone.canvas, "recommendIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.subState);
        // Confirming the shown title ends the game after a single download request for it.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.LEFT_SOFT);
        Phone.waitFor("the game to end", phone::ended);
        assertEquals(1, phone.requests.size());
        assertTrue(phone.requests.get(0).startsWith("http://store.exampleMA2009112700102&"));
    }

    @Test
    public void exitAsksThenNoBringsTheMusicBackAndYesQuitsFromThePromotion() throws Exception {
        phone = Phone.start().toMenu(Phone.LEFT_SOFT);
        // Entry 7 asks before exiting and stops the music meanwhile. No returns to the menu with
        // track 0 playing again, and two left soft presses reach the promotion with an exit label.
        phone.choose(7);
        assertEquals(10, phone.canvas.subState);
        assertFalse(phone.canvas.soundEnabled);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.subState);
        waitForTrackZero();
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(7, phone.canvas.subState);
        assertEquals("退出", Phone.field(phone.canvas, "rightLabel"));
        // The right soft key there quits without any page request.
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game to end", phone::ended);
        assertTrue(phone.requests.isEmpty());
    }

    @Test
    public void hidingPausesTheMenuAndZeroBringsBackItsMusic() throws Exception {
        phone = Phone.start().toMenu(Phone.LEFT_SOFT);
        // Hiding sets state 98 and closes the player. Holding the 5 key leaves the game paused;
        // only the 0 key returns to state 60 with track 0.
        phone.canvas.hideNotify();
        assertEquals(98, phone.canvas.state);
        assertEquals(Player.CLOSED, phone.canvas.music.player.getState());
        phone.hold(53, 3);
        assertEquals(98, phone.canvas.state);
        phone.press(48);
        assertEquals(60, phone.canvas.state);
        waitForTrackZero();
    }
}
