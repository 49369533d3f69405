/*
 * Drives the game through its real canvas by simulated key presses and checks the state each
 * screen reaches: loading, the opening speeches, walking, the in-game menu, help and score
 * screens, saving, continuing and pausing. Each test starts its own phone. intoPlay,
 * pastTheOpening and waitForMapMusic poll until play, the end of the opening, or the map's track
 * has been reached, so the asserts after them never race the game's own thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * New game, continue, the opening, play, its menu, saving and pause, played through the canvas MM
 * shows.
 */
public class PlayTest {

    private Phone phone;

    private GameCanvas intoPlay() throws Exception {
        // State 30 is play; the wait also needs the loading progress back at zero, so a loading
        // screen still counting does not pass as play.
        Phone.waitFor("play", () -> phone.canvas.state == 30 && phone.canvas.loadingProgress == 0);
        return phone.world();
    }

    private GameCanvas pastTheOpening() throws Exception {
        phone.choose(0);
        GameCanvas world = intoPlay();
        // Each soft-key press turns one page of the opening speech, so the loop ends once the last
        // page is dismissed.
        while (world.hero.speaking) {
            phone.press(Phone.LEFT_SOFT);
        }
        return world;
    }

    private void waitForMapMusic(GameCanvas world) throws Exception {
        MusicPlayer music = phone.canvas.music;
        // The index must match this map's entry in mapMusic and the player must be STARTED, so a
        // track that was chosen but is still being fetched does not pass.
        Phone.waitFor("the map's track", () -> music.lastTrackIndex == world.hero.mapMusic[world.hero.mapIndex]
                && music.player.getState() == Player.STARTED);
    }

    @Test
    public void newGameLoadsPlaysTheOpeningThenWalksAndOpensTheMenu() throws Exception {
        // The RulesTest comment ties LEFT_SOFT at this prompt to music on, which waitForMapMusic
        // below depends on.
        phone = Phone.start().toMenu(Phone.LEFT_SOFT);
        phone.choose(0);
        assertEquals(21, phone.canvas.state);
        BitSet tips = new BitSet();
        // startLoading picks its tip index afresh on each call, so 300 calls are drawn to see
        // every tip; the set counts the distinct indices that came up.
        for (int i = 0; i < 300; i++) {
            phone.canvas.startLoading();
            tips.set(phone.canvas.loadingTextIndex);
        }
        assertEquals(10, tips.cardinality());
        GameCanvas world = intoPlay();
        Hero hero = world.hero;
        assertTrue(hero.speaking);
        // During the opening the world holds its 11 frames; once the speeches end both these
        // frames and the overlay image are released.
        assertEquals(11, world.frames.length);
        waitForMapMusic(world);
        int presses = 0;
        while (hero.speaking) {
            phone.press(Phone.LEFT_SOFT);
            presses++;
        }
        int pages = 0;
        for (String speech : hero.speeches) {
            // (lines + 3) / 4 rounds up to whole four-line pages, so a speech of 5 lines counts as
            // 2 presses and one of 8 lines as 2.
            pages += (new TextDialog(speech, false, 0, 200, 230).lines.length + 3) / 4;
        }
        assertEquals(pages, presses);
        assertNull(world.frames);
        assertNull(world.overlayImage);
        assertEquals(GameCanvas.PHASE_WALKING, world.phase);
        int x = hero.x;
        phone.hold(Phone.LEFT, 4);
        assertTrue(hero.x < x);
        // The menu opens on entry 0 and UP wraps to the last of four, 3; DOWN then wraps back to
        // 0.
        phone.press(Phone.LEFT_SOFT, Phone.UP);
        assertEquals(GameCanvas.MODE_MENU, world.drawMode);
        assertEquals(3, world.selectedIndex);
        phone.press(Phone.DOWN);
        assertEquals(0, world.selectedIndex);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(GameCanvas.MODE_NONE, world.drawMode);
    }

    @Test
    public void inGameHelpAndScoreQueryComeBackToPlay() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        GameCanvas world = pastTheOpening();
        // Opens the menu, moves to entry 1 and chooses it, which leads to state 60 with sub-state
        // 3; RIGHT_SOFT later returns to play with the menu still on entry 1.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(60, phone.canvas.state);
        assertEquals(3, phone.canvas.subState);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(30, phone.canvas.state);
        assertEquals(GameCanvas.MODE_MENU, world.drawMode);
        assertEquals(1, world.selectedIndex);
        // Set by hand so the score screen, entry 2, shows a known score of 2 + 2.
        world.roleProgress[0] = 2;
        phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(8, phone.canvas.subState);
        assertEquals(2 + 2, world.score);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(30, phone.canvas.state);
        assertEquals(GameCanvas.MODE_NONE, world.drawMode);
    }

    @Test
    public void saveWritesProgressAndFlagAndTheNextStartOffersContinue() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        GameCanvas world = pastTheOpening();
        world.roleProgress[0] = 4;
        phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.LEFT_SOFT);
        assertNotNull(world.popup);
        // 53 is the MIDP key code of the 5 key, which closes the save popup once the save is
        // written.
        phone.press(53);
        assertNull(world.popup);
        phone.restart();
        phone.toMenu(Phone.RIGHT_SOFT);
        assertArrayEquals(new int[]{4, 0, 0, 10}, phone.loaded());
        assertEquals(1, phone.canvas.saveFlags[0]);
        // After a save, the main menu's cursor starts on entry 1 rather than 0.
        assertEquals((byte) 1, Phone.field(phone.canvas, "menuSelection"));
    }

    @Test
    public void continueLoadsTheSaveWithoutTheOpening() throws Exception {
        phone = Phone.start();
        // Stores a record before the menu loads, so the game starts with a save; roleProgress,
        // chapter and high score are read from its first, second and fourth values.
        phone.saved(3, 2, 1, 50);
        phone.toMenu(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        GameCanvas world = intoPlay();
        assertFalse(world.hero.speaking);
        assertEquals(3, world.roleProgress[0]);
        assertEquals(2, world.chapter);
        assertEquals(50, world.highScore);
        waitForMapMusic(world);
    }

    @Test
    public void newGameOverASaveAsksBeforeItResetsTheProgress() throws Exception {
        phone = Phone.start();
        phone.saved(3, 2, 1, 50);
        phone.toMenu(Phone.RIGHT_SOFT);
        GameCanvas world = phone.world();
        phone.choose(0);
        // With a save present, New Game goes to state 20 to ask first; RIGHT moves the choice to 1
        // and LEFT_SOFT confirms it.
        assertEquals(20, phone.canvas.state);
        phone.press(Phone.RIGHT);
        assertEquals(1, world.choice);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(60, phone.canvas.state);
        // These presses leave state 60 and the chapter unchanged, so the saved progress is still
        // intact at this point.
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(60, phone.canvas.state);
        assertEquals(2, world.chapter);
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.LEFT, Phone.LEFT_SOFT);
        assertEquals(21, phone.canvas.state);
        // Only the fourth value, the high score 50, outlives the reset; the other three are
        // written as zero.
        assertArrayEquals(new int[]{0, 0, 0, 50}, phone.loaded());
        intoPlay();
        assertEquals(0, world.roleProgress[0]);
    }

    @Test
    public void hidingPausesPlayAndZeroResumesTheMapMusic() throws Exception {
        phone = Phone.start().toMenu(Phone.LEFT_SOFT);
        GameCanvas world = pastTheOpening();
        // Hiding the canvas pauses play and closes the music player, and holding a direction key
        // does not resume it.
        phone.canvas.hideNotify();
        assertEquals(GameCanvas.PHASE_PAUSED, world.phase);
        assertEquals(Player.CLOSED, phone.canvas.music.player.getState());
        phone.hold(Phone.LEFT, 3);
        assertEquals(GameCanvas.PHASE_PAUSED, world.phase);
        // 48 is the MIDP key code of the 0 key, which resumes walking and restarts the map's
        // track.
        phone.press(48);
        assertEquals(GameCanvas.PHASE_WALKING, world.phase);
        waitForMapMusic(world);
    }
}
