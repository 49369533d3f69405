/*
 * Drives the help screen, the score query and the score upload through a headless phone, reading
 * the game's private fields by reflection to check each step. Every test starts a fresh Phone and
 * answers no to the music question with the right soft key, so the menu comes up without sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Help, the score query and the score upload from the main menu, played through the canvas MM
 * shows.
 */
public class HelpAndScoreTest {

    private Phone phone;

    /**
     * The help text is the outer canvas's dialog field.
     */
    private TextDialog helpText() throws Exception {
        return (TextDialog) Phone.field(phone.canvas, "dialog");
    }

    private int uploadState() throws Exception {
        // The upload tests treat 0 as editing the number, 3 as a failed upload and 4 as a sent
        // one.
        return (Byte) Phone.field(phone.world().scoreScreen, "state");
    }

    @Test
    public void helpMovesWrapsScrollsTwoRowsAndPages() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        phone.choose(2);
        assertEquals(3, phone.canvas.subState);
        GameCanvas world = phone.world();
        String[][] entries = (String[][]) Phone.field(phone.canvas, "helpEntries");
        assertEquals(4, entries.length);
        // Up from the first of four entries wraps to the last, and the list scrolls so entries 2
        // and 3 are the two rows shown.
        phone.press(Phone.UP);
        assertEquals(3, world.selectedIndex);
        assertEquals(2, world.scrollTop);
        // The 8 key (56) moves down, wrapping from the last entry back to the top with scrollTop
        // 0.
        phone.press(56);
        assertEquals(0, world.selectedIndex);
        assertEquals(0, world.scrollTop);
        // Down and then 8 land on entry 2 with scrollTop 1, and the dialog holds that entry's
        // text.
        phone.press(Phone.DOWN, 56);
        assertEquals(2, world.selectedIndex);
        assertEquals(1, world.scrollTop);
        assertEquals(entries[2][1], String.join("", helpText().lines));
        phone.press(Phone.LEFT_SOFT);
        // The left soft key moves to the next page only when the text has more than four lines.
        assertEquals(helpText().lines.length > 4 ? 1 : 0, helpText().page);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.subState);
    }

    @Test
    public void scoreQueryShowsTheSavedScoreAndPkBoardLogsIn() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        phone.save(3, 3, 2, 0);
        phone.choose(4);
        assertEquals(8, phone.canvas.subState);
        GameCanvas world = phone.world();
        // Role level 3, chapter 3 and quest stage 2 add the first two chapter values, the first
        // two quest values and the first three role values from initData: 50 + 20 + 7 = 77.
        assertEquals(20 + 30 + 10 + 10 + 2 + 2 + 3, world.score);
        // A saved high score of 0 is raised to the new score.
        assertEquals(world.score, world.highScore);
        ScoreSubmitScreen screen = world.scoreScreen;
        phone.press(Phone.UP);
        // There are four messages: up from the first wraps to 3, and two downs wrap through 0 to
        // 1.
        assertEquals(3, screen.messageIndex);
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, screen.messageIndex);
        assertTrue(String.join("", screen.lines).startsWith("您的最高游戏积分兑换成QQ积分是19分"));
        assertEquals(2, screen.pageCount);
        // Pages are counted from 1 here.
        phone.press(Phone.RIGHT);
        assertEquals(2, screen.currentPage);
        phone.press(Phone.LEFT);
        assertEquals(1, screen.currentPage);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.subState);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN);
        while (!phone.ended()) {
            phone.press(Phone.LEFT_SOFT);
        }
        assertEquals(Arrays.asList("http://qqgame.example/pk"), phone.requests);
    }

    @Test
    public void uploadEditsTheNumberAtTheCursorAndSendsIt() throws Exception {
        phone = Phone.start().toMenu(Phone.RIGHT_SOFT);
        GameCanvas world = phone.world();
        phone.choose(4);
        phone.press(Phone.DOWN);
        while (phone.canvas.subState == 8) {
            phone.press(Phone.LEFT_SOFT);
        }
        assertEquals(9, phone.canvas.subState);
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        // Sending the empty number ends in state 3; the 5 key then returns to editing with the
        // number still empty.
        Phone.waitFor("the upload to fail", () -> uploadState() == 3);
        phone.press(53);
        assertEquals(0, uploadState());
        assertEquals("", world.qqNumber);
        // Digits go in at the cursor: 1, 4, 5, 6, 2, 8 give 145628.
        phone.press(49, 52, 53, 54, 50, 56);
        assertEquals("145628", world.qqNumber);
        // Two lefts put the cursor before 28, so 9 goes in between, giving 1456928.
        phone.press(Phone.LEFT, Phone.LEFT, 57);
        assertEquals("1456928", world.qqNumber);
        // Each * removes the digit before the cursor, first 9 and then 6, leaving 14528.
        phone.press(42, 42);
        assertEquals("14528", world.qqNumber);
        // A right at the end does not move, so after three rights 0 is appended, giving 145280.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, 48);
        assertEquals("145280", world.qqNumber);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, uploadState());
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the upload to succeed", () -> uploadState() == 4);
        phone.press(53);
        // After a sent upload, 5 goes back to the score query on message 2.
        assertEquals(8, phone.canvas.subState);
        assertEquals(2, world.scoreScreen.messageIndex);
        phone.press(Phone.UP);
        while (phone.canvas.subState == 8) {
            phone.press(Phone.LEFT_SOFT);
        }
        // The right soft key on the upload screen returns to the query on message 1.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.canvas.subState);
        assertEquals(1, world.scoreScreen.messageIndex);
    }
}
