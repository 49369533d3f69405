/*
 * Holds the in-game world and draws it: the hero and its spoken lines, the in-game menu with its
 * popup, the save flags kept in a record store, and the score tables. GameCanvas2 drives it
 * through update, handleKey and render. render first stores its Graphics in the shared static
 * graphics field, and drawPanel, drawPrompt and the static string helpers all paint through that
 * field, so it must be set before they run. handleKey clears GameCanvas2.keyEventPending after
 * every key except a direction key that makes the hero walk, which is how the caller knows a key
 * was taken.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game world: the hero on its map, the in-game menu, the progress and score figures, and the
 * UI drawing that GameCanvas2 and ScoreSubmitScreen use.
 */
public final class GameCanvas extends SpriteRenderer {

    /**
     * phase: entering play (settles on the next update), walking, paused.
     */
    static final byte PHASE_ENTERING = -10;
    static final byte PHASE_WALKING = 0;
    static final byte PHASE_PAUSED = 98;
    /**
     * drawMode: nothing over the map, the in-game menu.
     */
    static final int MODE_NONE = -1;
    static final int MODE_MENU = 0;

    private static final int PANEL_COLOUR = 0xF0E0B0;
    private static final int BORDER_COLOUR = 0x6B4423;
    /**
     * The map background while walking; the pause and speech screens fill black instead.
     */
    private static final int MAP_COLOUR = 0x3C7A3C;

    GameCanvas2 canvas;
    Hero hero = new Hero();
    ScoreSubmitScreen scoreScreen;
    /**
     * Animation frames for the speech screen, picked by speechTimer and released together with
     * overlayImage when the last speech ends.
     */
    Image[] frames;
    String[] mapNames;
    Vector[] entityLists = {new Vector()};
    byte[] flags = new byte[10];
    int levelMode;
    int timeLimit;
    /**
     * The saved role level (index 0) and the live one.
     */
    byte[] roleFlags = new byte[1];
    /**
     * Set by SceneLoader from roleFlags[0] when a saved game goes on, and to 0 for a new game.
     */
    byte[] roleProgress = new byte[1];
    byte chapter;
    byte questStage;
    int score;
    int highScore;
    /**
     * The three score tables are filled by initData and stay null until it runs.
     */
    int[] chapterScores;
    int[] questScores;
    int[] roleScores;
    byte phase;
    /**
     * -1 while no load runs; SceneLoader counts it from 0 up to 3 and then back to -1 when the
     * hero is placed.
     */
    int loadingStage = -1;
    Image loadingImage;
    Image overlayImage;
    int promptTimer;
    int drawMode = MODE_NONE;
    int choice;
    /**
     * Also the selected row of the help list, which the help test reads through this field.
     */
    byte selectedIndex;
    byte scrollTop;
    byte visibleRows;
    Image uiImage;
    short[][] uiModules;
    short[][][] uiFrames;
    /**
     * The number typed on the upload screen, kept as a string of digits and empty at first.
     */
    String qqNumber = "";
    /**
     * Pushes the arrows drawn by drawTriangle outwards by this many pixels.
     */
    int arrowOffset;
    TextDialog popup;
    private String[] menuLabels;

    GameCanvas(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    /**
     * readPos is reset to 0 so that readStrings starts at the front of the text resource.
     */
    final void initText() {
        byte[] data = readResource("/kaitou/text");
        readPos = 0;
        hero.speeches = readStrings(data);
    }

    /**
     * The order matters: handleKey treats row 0 as return to the game, 1 as help, 2 as the score
     * query and 3 as save.
     */
    final void initStrings() {
        menuLabels = new String[]{"返回游戏", "游戏帮助", "积分查询", "保存进度"};
    }

    /**
     * Both tables come from one data file read through readPos, which is reset once here before
     * the module table and then the frames are read.
     */
    final void initGraphics() {
        uiImage = canvas.loadImage("/ui/0.png");
        byte[] data = readResource("/ui/0.dat");
        readPos = 0;
        uiModules = readShortTable(data);
        uiFrames = readShortFrames(data);
    }

    final void initData() {
        // One track per map, indexed by hero.mapIndex; handleKey replays the entry for the current
        // map when the pause ends.
        hero.mapMusic = new byte[]{1, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3,
                3, 3, 3, 2, 3, 3, 1, 2, 2, 2, 2, 3, 3, 3, 1, 1, 1, 2, 3, 3, 1, 1, 1, 1, 2, 2, 2, 2, 3, 2,
                2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 1, 1, 1, 1, 1, 3, 2};
        chapterScores = new int[]{20, 30, 40, 50, 60};
        questScores = new int[]{10, 10, 10, 10, 15, 15, 15, 15, 20, 20};
        roleScores = new int[]{2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12,
                13, 13, 14, 14, 15, 15, 16, 16};
    }

    /**
     * Fills into from the record store kept for flag set id; where nothing is stored the zeros
     * stay.
     */
    final void readFlags(byte[] into, int id) {
        // Only record 1 is used. A longer stored record is cut to into.length, and a shorter one
        // leaves the rest of into as it was.
        try {
            // Opening with create set makes an empty store on first use, so a store that has never
            // been written reads as having no record.
            RecordStore record = RecordStore.openRecordStore("flags" + id, true);
            if (record.getNumRecords() != 0) {
                byte[] stored = record.getRecord(1);
                System.arraycopy(stored, 0, into, 0, Math.min(stored.length, into.length));
            }
            record.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The first write adds record 1 and later writes overwrite it, which keeps it the record
     * readFlags reads.
     */
    private void writeFlags(byte[] from, int id) {
        try {
            RecordStore record = RecordStore.openRecordStore("flags" + id, true);
            if (record.getNumRecords() == 0) {
                record.addRecord(from, 0, from.length);
            } else {
                record.setRecord(1, from, 0, from.length);
            }
            record.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The score is computed before the screen is built from it. returnState keeps the current
     * state so the score screen can go back to it. State 60 with subState 8 is the score screen,
     * as the score test checks.
     */
    final void openScoreQuery(byte flag) {
        canvas.computeScore(flag);
        scoreScreen = new ScoreSubmitScreen(this, graphics);
        canvas.returnState = canvas.state;
        canvas.state = 60;
        canvas.subState = 8;
    }

    /**
     * The in-game message box, its top at y; a null text closes it.
     */
    final void setPopup(int y, String text, int rows) {
        // Any key press in handleKey also closes the box through this call.
        if (text == null) {
            popup = null;
        } else {
            // Text starts 24 pixels in and wraps at 192, so the box spans 24 to 216 and sits
            // centred on the 240-wide screen.
            popup = new TextDialog(text, false, 24, y, 192);
            popup.setRows(rows);
        }
    }

    /**
     * Reopens the in-game overlay given by mode (MODE_MENU, or MODE_NONE for none).
     */
    final void resumeGame(byte mode) {
        drawMode = mode;
    }

    /**
     * The entering phase lasts exactly one update. While the hero speaks and the game is not
     * paused, speechTimer counts updates, and render halves it to pick the animation frame.
     */
    final void update() {
        if (phase == PHASE_ENTERING) {
            phase = PHASE_WALKING;
        } else if (phase != PHASE_PAUSED && hero.speaking) {
            hero.speechTimer++;
        }
    }

    /**
     * A key goes to the first open layer in the order pause, popup, speech, menu, map, so it only
     * reaches a lower layer when the ones above are closed.
     */
    final void handleKey(int key) {
        // The left soft key (-6), -5 or the 5 key (53) confirm a speech page or a menu row.
        boolean confirm = key == -6 || key == -5 || key == 53;
        if (phase == PHASE_PAUSED) {
            // Only the 0 key (48) leaves the pause. It restores the phase kept in
            // canvas.savedState and restarts the current map's track.
            if (key == 48) {
                phase = canvas.savedState;
                canvas.playIfEnabled(hero.mapMusic[hero.mapIndex]);
            }
        } else if (popup != null) {
            // Any key closes the popup and is used up by it.
            setPopup(0, null, 0);
        } else if (hero.speaking) {
            // When the current dialog has no further page, the next speech line opens. After the
            // last line, speaking ends and the speech images are dropped.
            if (confirm && !hero.speech.nextPage()) {
                if (++hero.speechIndex < hero.speeches.length) {
                    // Each speech box starts at x 0, y 200, is 230 wide and shows four rows,
                    // inside the panel render draws from y 196.
                    hero.speech = new TextDialog(hero.speeches[hero.speechIndex], false, 0, 200, 230);
                    hero.speech.setRows(4);
                } else {
                    hero.speaking = false;
                    frames = null;
                    overlayImage = null;
                }
            }
        } else if (drawMode == MODE_MENU) {
            if (key == -1) {
                // The post-decrement compares the old value, so moving up from row 0 wraps to the
                // last row, 3 with four labels.
                if (selectedIndex-- == 0) selectedIndex = (byte) (menuLabels.length - 1);
            } else if (key == -2) {
                // Moving down from the last row wraps back to row 0 in the same way.
                if (selectedIndex++ == menuLabels.length - 1) selectedIndex = 0;
            } else if (key == -7) {
                drawMode = MODE_NONE;
            } else if (confirm) {
                // Row 0 does nothing beyond closing the menu, which returns to the map.
                drawMode = MODE_NONE;
                if (selectedIndex == 1) {
                    // Help is shown by the outer canvas, so its state moves to 60 before help
                    // opens.
                    canvas.state = 60;
                    canvas.openHelp(1);
                } else if (selectedIndex == 2) {
                    openScoreQuery((byte) 1);
                } else if (selectedIndex == 3) {
                    // Saving runs in this order: compute the score, write the save data, then set
                    // byte 0 of the save flags to 1 and store them as flag set 2, which marks that
                    // a save exists.
                    canvas.computeScore((byte) 1);
                    canvas.writeSaveData();
                    canvas.saveFlags[0] = 1;
                    writeFlags(canvas.saveFlags, 2);
                    setPopup(140, "进度已保存", 1);
                }
            }
        } else if (key == -6) {
            // The left soft key on the map opens the menu at its first row.
            drawMode = MODE_MENU;
            selectedIndex = 0;
        } else if (key <= -1 && key >= -4) {
            // a direction key stays pending, so the hero walks on while it is held
            hero.walk(key);
            return;
        }
        // Every other path marks the key as taken, including keys that changed nothing.
        GameCanvas2.keyEventPending = false;
    }

    final void render(Graphics g) {
        graphics = g;
        boolean walking = phase != PHASE_PAUSED && !hero.speaking;
        // The screen is black behind the pause and speech screens and has the map colour only
        // while walking.
        g.setColor(walking ? MAP_COLOUR : 0);
        g.fillRect(0, 0, 240, 320);
        if (phase == PHASE_PAUSED) {
            drawPanel(0, 160, 240, 25);
            g.setColor(0);
            g.drawString("游戏暂停，按0键返回", 120, 165, 17);
        } else if (hero.speaking) {
            g.drawImage(overlayImage, 120, 0, 17);
            // Example: speechTimer 7 with 3 frames gives 7 / 2 = 3 and 3 % 3 = 0, the first frame.
            g.drawImage(frames[hero.speechTimer / 2 % frames.length], 120, 98, 3);
            drawPanel(0, 196, 240, 124);
            hero.speech.draw(g);
        } else {
            hero.draw(g);
            drawOutlinedString(mapNames[hero.mapIndex], 120, 4, 0xFFFFFF, 0, 1);
            if (drawMode == MODE_MENU) {
                drawPanel(40, 100, 160, 100);
                for (int i = 0; i < menuLabels.length; i++) {
                    if (i == selectedIndex) {
                        // The highlight sits 10 pixels below its label; for row 2 the label is at
                        // 154 and the highlight at 164.
                        drawShortFrame(g, uiImage, uiModules, uiFrames, 17, 120, 120 + i * 22, 0);
                    }
                    drawOutlinedString(menuLabels[i], 120, 110 + i * 22, 0xFFFFFF, 0, 1);
                }
            }
            if (popup != null) {
                // The panel reaches 4 pixels past the dialog on each side. height() is rows times
                // the font height, so a one-row popup at y 140 gets a panel starting at 136.
                drawPanel(popup.x - 4, popup.y - 4, popup.width + 8, popup.height() + 8);
                popup.draw(g);
            }
        }
    }

    /**
     * The music question; keys are taken once promptTimer has counted up to 10.
     */
    final void drawPrompt(String text) {
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, 120, 150, Graphics.TOP | Graphics.HCENTER);
        // The count stops at 10 instead of growing with every draw.
        if (promptTimer < 10) {
            promptTimer++;
        }
    }

    /**
     * 0: 是 and 否; 1: 确定; 2: 返回.
     */
    final void drawSoftKeys(int type) {
        if (type == 0 || type == 1) {
            // The left label shows for types 0 and 1 and the right label for types 0 and 2, each 3
            // pixels in from its bottom corner (317 = 320 - 3, 237 = 240 - 3).
            outline(type == 0 ? "是" : "确定", 3, 317, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0, 1);
        }
        if (type == 0 || type == 2) {
            outline(type == 0 ? "否" : "返回", 237, 317, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 0, 1);
        }
    }

    final void drawPanel(int x, int y, int width, int height) {
        graphics.setColor(PANEL_COLOUR);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(BORDER_COLOUR);
        // drawRect covers width + 1 pixels, so width - 1 keeps the border on the filled area's
        // edge.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * A panel of width, centred across the screen and on centreY, with the lines in colour.
     */
    final void drawMessageBox(String[] lines, int width, int rowHeight, int margin, int centreY, int colour) {
        // Example: 3 lines of 20 with margin 10 give height 70; centred on 160, the top is 125 and
        // the first line is at 130.
        int height = lines.length * rowHeight + margin;
        int top = centreY - height / 2;
        drawPanel((240 - width) / 2, top, width, height);
        graphics.setColor(colour);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 120, top + margin / 2 + i * rowHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    final void drawScrollBar(int colour, int x1, int y1, int x2, int y2) {
        graphics.setColor(colour);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * "2" points up, "8" down; drawn in the current colour.
     */
    final void drawArrow(Graphics g, int x, int y, String direction) {
        // Any direction other than "2" draws the downward arrow.
        boolean up = "2".equals(direction);
        // Each arrow is 8 wide and 4 tall, with its point on x.
        g.fillTriangle(x, up ? y : y + 4, x - 4, up ? y + 4 : y, x + 4, up ? y + 4 : y);
    }

    /**
     * -3 points left, -4 right; moved outwards by arrowOffset.
     */
    final void drawTriangle(int x, int y, int width, int height, int direction) {
        boolean left = direction == -3;
        // Example: x 10, offset 3, width 6. Pointing left gives tip 7 and base 13; pointing right
        // gives base 13 and tip 19. The triangle is 2 × height tall.
        int shifted = left ? x - arrowOffset : x + arrowOffset;
        int tip = left ? shifted : shifted + width;
        int base = left ? shifted + width : shifted;
        graphics.fillTriangle(tip, y, base, y - height, base, y + height);
    }

    static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    static void drawStyledString(String text, int x, int y, int anchor, int style, int colour) {
        // Uses a system font in the given style for this one string, then goes back to
        // GameCanvas2.defaultFont so later text and TextDialog wrapping keep the default.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM));
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
        graphics.setFont(GameCanvas2.defaultFont);
    }

    /**
     * Centred on x, in colour with an outline of the given width.
     */
    static void drawOutlinedString(String text, int x, int y, int colour, int outlineColour, int width) {
        outline(text, x, y, Graphics.TOP | Graphics.HCENTER, colour, outlineColour, width);
    }

    /**
     * The text is drawn four times, shifted by width in the outline colour, then once on top in
     * colour; a width of 1 gives a one-pixel outline.
     */
    private static void outline(String text, int x, int y, int anchor, int colour, int outlineColour, int width) {
        graphics.setColor(outlineColour);
        graphics.drawString(text, x - width, y, anchor);
        graphics.drawString(text, x + width, y, anchor);
        graphics.drawString(text, x, y - width, anchor);
        graphics.drawString(text, x, y + width, anchor);
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }

    static void drawProgressBar(int x, int y, int value, int max, int colour, int width) {
        graphics.setColor(colour);
        graphics.drawRect(x, y, width, 5);
        // The product is taken before dividing, so value 30 of max 90 at width 60 fills 20 pixels.
        // max must be above 0.
        graphics.fillRect(x, y, value * width / max, 5);
    }

    /**
     * Frame i of a strip of square frames as tall as the image.
     */
    static Image cutFrame(Image image, int i) {
        // Example: a 96 by 32 strip holds 3 frames, and frame 2 starts at x 64.
        int side = image.getHeight();
        return Image.createImage(image, i * side, 0, side, side, Sprite.TRANS_NONE);
    }
}
