/*
 * Checks the rules that play rests on, one at a time, against a single game left at its main menu:
 * score capping, text wrapping and paging, reading the help resource, flag and save records, edge
 * clamping while walking, and counted music loops. The phone and world are shared static fields
 * set once in start, so each test sets every field it reads rather than relying on what another
 * test left behind, since JUnit fixes no order among them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on one game left at its main menu with the music on.
 */
public class RulesTest {

    private static Phone phone;
    private static GameCanvas world;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start().toMenu(Phone.LEFT_SOFT);
        world = phone.world();
    }

    @Test
    public void scoreIsCappedAt400AndTheHighScoreNeverFalls() throws Exception {
        // These values push the sum past the cap, so both the score and the high score are held at
        // 400.
        world.chapter = 6;
        world.questStage = 10;
        world.roleFlags[0] = 30;
        phone.canvas.computeScore((byte) 0);
        assertEquals(400, world.score);
        assertEquals(400, world.highScore);
        world.chapter = 2;
        world.questStage = 1;
        world.roleFlags[0] = 1;
        phone.canvas.computeScore((byte) 0);
        // A lower score replaces score, but highScore keeps the 400 from before.
        assertEquals(20 + 10 + 2, world.score);
        assertEquals(400, world.highScore);
    }

    @Test
    public void wrapTextCutsElevenCharactersALineAndFourLinesAPage() throws Exception {
        ScoreSubmitScreen screen = new ScoreSubmitScreen(world, SpriteRenderer.graphics);
        // Forty-four characters, four runs of ten plus four more, cut into exactly four lines of
        // 11, which fit on one four-line page.
        String[] lines = screen.wrapText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四", (byte) 11);
        assertEquals(4, lines.length);
        assertEquals("一二三四五六七八九十一", lines[0]);
        assertEquals(1, screen.pageCount);
        // One more character makes a fifth line, which needs a second page.
        assertEquals(5, screen.wrapText(lines[0] + lines[1] + lines[2] + lines[3] + "五", (byte) 11).length);
        assertEquals(2, screen.pageCount);
    }

    @Test
    public void helpFileReadsAsTitleAndTextPairs() {
        SpriteRenderer reader = new SpriteRenderer();
        byte[] data = reader.readResource("help");
        // readPos is reset to the start of the data, and after the read it must equal the data
        // length, which shows that every byte was taken up by the four title and text pairs.
        reader.readPos = 0;
        String[][] entries = reader.readStringTables(data);
        assertEquals(data.length, reader.readPos);
        assertEquals(4, entries.length);
        assertEquals("按键说明", entries[0][0]);
        assertEquals("积分说明", entries[3][0]);
        for (String[] entry : entries) {
            assertEquals(2, entry.length);
        }
    }

    @Test
    public void textDialogWrapsToItsWidthAndStopsAtTheLastPage() {
        String text = world.hero.speeches[1];
        // A width of a sixth of the full text width forces at least six lines, more than one
        // four-row page and at most two.
        int width = GameCanvas2.defaultFont.stringWidth(text) / 6;
        TextDialog dialog = new TextDialog(text, false, 0, 200, width);
        dialog.setRows(4);
        assertEquals(text, String.join("", dialog.lines));
        for (String line : dialog.lines) {
            assertTrue(GameCanvas2.defaultFont.stringWidth(line) <= width);
        }
        assertTrue(dialog.lines.length > 4 && dialog.lines.length <= 8);
        // The first call moves to page 1, the last one, so the second call returns false and the
        // page stays at 1.
        assertTrue(dialog.nextPage());
        assertFalse(dialog.nextPage());
        assertEquals(1, dialog.page);
    }

    @Test
    public void readFlagsLeavesZerosWithoutARecordAndCopiesAStoredOne() throws Exception {
        byte[] flags = new byte[3];
        // With no record under 7, the array is left as it was, all zeros.
        world.readFlags(flags, 7);
        assertArrayEquals(new byte[3], flags);
        // The stored record is two bytes long, so only the first two entries are overwritten and
        // the third keeps its zero.
        Phone.store("flags7", new byte[]{5, 6});
        world.readFlags(flags, 7);
        assertArrayEquals(new byte[]{5, 6, 0}, flags);
    }

    @Test
    public void aSecondSaveReplacesTheFirstAndReadsBack() throws Exception {
        phone.save(1, 0, 0, 0);
        phone.save(5, 2, 3, 123);
        assertArrayEquals(new int[]{5, 2, 3, 123}, phone.loaded());
    }

    @Test
    public void walkingStopsAtTheScreensEdges() {
        Hero hero = world.hero;
        world.drawMode = GameCanvas.MODE_NONE;
        // With x at 2, one step left is clamped at 0, and y at 320 minus the hero's height sits on
        // the bottom edge.
        hero.x = 2;
        hero.y = 320 - Hero.HEIGHT;
        world.handleKey(Phone.LEFT);
        assertEquals(0, hero.x);
        // Further LEFT and DOWN presses do not move the hero past the edges, while UP moves it by
        // one STEP.
        world.handleKey(Phone.LEFT);
        world.handleKey(Phone.DOWN);
        assertEquals(0, hero.x);
        assertEquals(320 - Hero.HEIGHT, hero.y);
        world.handleKey(Phone.UP);
        assertEquals(320 - Hero.HEIGHT - Hero.STEP, hero.y);
    }

    @Test
    public void aCountedTrackStaysPendingWhileItsPlayerRuns() throws Exception {
        MusicPlayer music = phone.canvas.music;
        // A loop count of 2 means that once the first loop has started, one loop remains; three
        // frames later the player is still running, and track 3 is still pending.
        music.trackLoops[3] = 2;
        phone.canvas.playTrack(3, true);
        Phone.waitFor("the first loop to start", () -> music.loopsRemaining == 1);
        Phone.frames(3);
        assertEquals(Player.STARTED, music.player.getState());
        assertEquals(1, music.loopsRemaining);
        assertEquals(3, music.pendingTrack);
    }
}
