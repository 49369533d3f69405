/*
 * Runs a game's screens on one full-screen canvas. A loop thread started by startLoop advances
 * music looping and the current screen, repaints synchronously, acts on any key that keyPressed
 * left in the static keyCode and keyEventPending, and then sleeps to pace frames. Both run and
 * paint branch on the same state codes and both change them: paint ends the splash by setting
 * state 10, run builds the GameCanvas world there, and paint then moves to the music prompt (12),
 * after which the menu (60 with subState), loading (21), play (30), pause (98) and error (9999)
 * screens follow. Images come from resources in a length-prefixed format, and a record store keeps
 * the progress counters and high score that computeScore works from.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The same object is both the canvas and the loop's Runnable, so paint and run read and write the
 * same fields; a state change made in paint is seen by run after the refresh call in the same
 * pass.
 */
public final class GameCanvas2 extends FullCanvas implements Runnable {

    /**
     * Filled only by paint's catch block, with a "p" prefix, and shown on the 9999 error screen.
     */
    private String errorMessage = "";

    /**
     * Target milliseconds per loop pass; a pass shorter than this sleeps frameDelay - elapsed +
     * 10, so a 40 ms pass sleeps 35 ms and the pass takes about 75 ms in all.
     */
    int frameDelay = 65;
    /**
     * Captured from the Graphics of each paint call; clearScreen and the help list draw through
     * it, so they only work once paint has run at least once.
     */
    private static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    /**
     * Set on every Graphics that paint receives, so all text on each screen uses the small plain
     * system font.
     */
    static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Shared source for randomInt.
     */
    private static Random random = new Random();
    Image splashImage;

    MM midlet;
    private GameCanvas world;
    private TextDialog dialog;
    /**
     * Codes used here: 0 splash, 10 world setup, 11 jump to menu, 12 music prompt, 13 blank, 20
     * new-game confirmation, 21 loading, 30 in game, 60 menu screens chosen by subState, 98
     * paused, 9999 error.
     */
    public int state;
    /**
     * Read only while state is 60: 0 main menu, 2 about, 3 help list, 6 game-center prompt, 7
     * promotion, 8 score query, 9 score submission, 10 exit confirmation.
     */
    int subState;
    /**
     * Ends the while loop in run; once the loop ends, run calls midlet.destroyApp(true).
     */
    boolean quitRequested = false;

    /**
     * Set by keyPressed and cleared by keyReleased, hideNotify and most key branches in run; the
     * branch for state 30 passes the key to world.handleKey without clearing it.
     */
    public static boolean keyEventPending;
    private static boolean refreshNeeded;

    /**
     * Holds the code after keyPressed has mapped digits 2, 4, 6 and 8 to -1, -3, -4 and -2, which
     * is why some branches still test 52 and 54 alongside -3 and -4.
     */
    public static int keyCode;

    /**
     * Must be true for the loop-playback block in run to restart a queued track; when false that
     * block drops the queue instead.
     */
    public boolean musicPlaying = false;
    /**
     * Counts paints inside the splashStep < 0 branch: frame 0 loads images, 1 to 11 reveal the
     * slogan, 12 to 19 show it whole, 20 resets.
     */
    private int splashFrame = 0;
    MusicPlayer music;

    /**
     * Gates playTrack and the loop-playback block; stopMusic overwrites it with the value
     * music.stop() returns.
     */
    boolean soundEnabled = false;
    /**
     * True while the volume control is open on the main menu; then left and right change
     * music.volume instead of menuSelection, and confirm closes it.
     */
    private boolean inSubmenu = false;
    /**
     * One entry per volume bar; entry i is 1 once music.volume reaches 30 * (i + 1), so a volume
     * of 60 leaves {1, 1, 0}.
     */
    byte[] volumeLevels = {0, 0, 0};

    /**
     * Two images read by the constructor through loadImage.
     */
    Image[] splashImages = null;
    /**
     * Indices used by paint: 0 is the menu background at (0,0), 1 is drawn at both sides with the
     * right copy mirrored, 2 and 3 alternate as a blinking cursor, 4 to 8 make up the new-game
     * confirmation; it is set to null when a game starts loading, and the constructor is the only
     * place shown that fills it.
     */
    Image[] menuIcons = null;
    /**
     * Filled by world.readFlags(saveFlags, 2); entry 0 decides whether a save exists: 0 makes "new
     * game" start at once and greys out "continue", 1 sends "new game" to the overwrite
     * confirmation and lets "continue" load.
     */
    byte[] saveFlags = {0, 0, 0};
    /**
     * 0 for a new game, 1 for a continued one; startLoading turns this into SceneLoader mode 0 or
     * 3.
     */
    byte loadMode = 0;
    /**
     * Counts loop passes in state 21 from 0 up to 80, and paint draws it as a bar against a
     * maximum of 80.
     */
    short loadingProgress = 0;
    /**
     * Random index into loadingTips chosen by startLoading, so each load shows one tip for its
     * whole duration.
     */
    byte loadingTextIndex;

    /**
     * 载入画面的提示语
     */
    String[] loadingTips = {"变身后的技能很强",
                            "存档需要幻忆丸",
                            "多和路人交谈",
                            "帮助路人获得丰厚奖励",
                            "旅行时要携带足够药品",
                            "敌人太强时要多磨练",
                            "不同人物用不同的武器",
                            "人仙妖相生相克",
                            "苍亿石能保存游戏进度",
                            "变身后不遇敌"
    };

    /**
     * Only displayed on the error screen.
     */
    int scanCount = 0;
    /**
     * Which of the three promoted items is shown; it always wraps inside 0..2.
     */
    private byte recommendIndex = 0;
    /**
     * 推广动画参数
     */
    private int animOffset = 0;
    /**
     * Bounces between 0 and 10: the post-increment test fires when the old value is 9, leaving 10
     * and turning reverse on, and the post-decrement test fires at 1, leaving 0 and turning it
     * off.
     */
    private int animPhase = 0;
    private boolean animReverse = false;
    /**
     * Three item images loaded by openRecommend and released when the promotion screen is left
     * with the right key.
     */
    private Image[] recommendImages;
    /**
     * Row 0 holds the normal item buttons and row 1 the highlighted ones; paint picks row 1 for
     * the button matching recommendIndex.
     */
    private Image[][] recommendButtons;
    private Image downloadBanner;
    private Image cornerImage;
    private String[][] recommendTexts;
    /**
     * Either "返回" or "退出", set by openRecommend; on the promotion screen the right key compares
     * against these exact strings to return to the menu or to quit.
     */
    private String rightLabel;
    /**
     * 按键码栏位
     */
    private int lastKey = 0;
    /**
     * State that the score query returns to when it is closed with the right key.
     */
    int returnState = 0;
    /**
     * One-off sleep in milliseconds that replaces the normal frame pacing for a single pass and is
     * then reset to 0.
     */
    int extraDelay;
    /**
     * Reset to 0 on menu returns, after the music prompt and when loading starts.
     */
    short idleTimer = 9;
    /**
     * Text drawn by the music prompt in state 12; paint sets it just before leaving the splash.
     */
    String dialogText = "";
    /**
     * Built when "about" is chosen and painted one line every 20 pixels from y = 20.
     */
    private String[] aboutLines = null;
    int pageIndex = 0;
    int tickCount = 0;
    /**
     * 记录暂停时的状态
     */
    byte savedState = 0;
    /**
     * Splash paint counter: steps 0 to 9 show the logo on a coloured background, 10 to 21 show the
     * first frame of the logo set on white, and step 22 frees the images and moves to state 10.
     */
    private int splashStep = 0;
    private Image sloganImage;
    private Image[] logoFrames;
    /**
     * Index into mainMenuLabels and the main-menu switch, always kept in 0..7 by wrapping.
     */
    private byte menuSelection = 0;

    /**
     * Order matters: the position of each label is the case number that handles it in run.
     */
    private String[] mainMenuLabels = {"新 游 戏", "继续游戏", "游戏帮助", "关    于", "积分查询", "QQ游戏中心", " 声    音", "退出游戏"};

    /**
     * Flipped on every paint of the menu and of the confirmation screen, so those screens
     * alternate between two drawings each frame.
     */
    private boolean blinkOn = false;

    /**
     * 0 when help was opened from the main menu; any other value means it was opened from play,
     * which keeps the old picture behind the list and sends the right key back to the game.
     */
    private byte helpMode = 0;
    /**
     * Each entry holds a title at [0] and its body text at [1].
     */
    private String[][] helpEntries;

    /**
     * Loads the two splash images and nine menu icons through loadImage, which expects
     * length-prefixed data, and the corner image straight from a PNG resource; any image that
     * fails to load is left null.
     */
    public GameCanvas2(MM midlet) {
        this.midlet = midlet;

        splashImages = new Image[2];
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = loadImage("/jiemian/" + i + ".png");
        }

        cornerImage = loadBundledImage("/recommend/6.png");

        menuIcons = new Image[9];
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = loadImage("/menu/" + i + ".png");
        }
    }

    /**
     * Starts run on a new thread; the canvas needs this call once it exists, and the loop then
     * runs until quitRequested is set.
     */
    public final void startLoop() {
        new Thread(this).start();
    }

    /**
     * Closes any open world popup through setPopup(0, null, 4) and stops the music when a player
     * exists.
     */
    public final void cleanup() {
        if (world != null && world.popup != null) {
            world.setPopup(0, null, 4);
        }
        if (null != music) {
            stopMusic();
        }
    }

    /**
     * Each pass does four things in order: advance music looping, update the current state,
     * repaint and wait for the paint to finish, then handle a pending key; the pass ends with a
     * sleep that keeps about frameDelay + 10 ms per pass.
     */
    public final void run() {
        long elapsed = 0;
        long frameStart = 0;
        try {
            while (!quitRequested) {
                frameStart = System.currentTimeMillis();

                // 背景音乐的循环播放
                if (world != null && soundEnabled && null != music) {
                    // A pendingTrack above -1 means a track is queued. loopsRemaining -1 means
                    // endless: the loop count is set to -1, playback starts once and the queue is
                    // cleared. A positive count restarts one loop at a time, only after the player
                    // has left STARTED, and counts down; 0 clears the queue.
                    if (music.pendingTrack > -1) {
                        if (musicPlaying) {
                            if (music.loopsRemaining == -1 && music.player != null) {
                                music.player.setLoopCount(-1);
                                music.start();
                                music.pendingTrack = -1;
                            } else if (music.loopsRemaining > 0 && music.player != null && music.player.getState() != Player.STARTED) {
                                music.player.setLoopCount(1);
                                music.start();
                                music.loopsRemaining--;
                            } else if (music.loopsRemaining == 0) {
                                music.pendingTrack = -1;
                            }
                        } else {
                            music.pendingTrack = -1;
                        }
                    }
                }

                // The update step; drawing for each state happens in paint.
                switch (state) {

                    case 10://初始化资源
                        // The world is built with this canvas as its owner, and its text and
                        // string tables are set up before graphics and data.
                        this.world = new GameCanvas(this);
                        this.world.initText();
                        this.world.initStrings();

                        this.world.frames = new Image[4];
                        // Indexed by map number, so several consecutive maps share one name, such
                        // as the four maps with the same name after the tomb entrance.
                        this.world.mapNames = new String[]{"百 草 谷"
                                , "百草小径"
                                , "百 草 涧"
                                , "古墓入口"
                                , "古墓谜境"
                                , "古墓谜境"
                                , "古墓谜境"
                                , "古墓谜境"
                                , "主 墓 室"
                                , "东郊小路"
                                , "东郊静岭"
                                , "巴山墓道"
                                , "水 道 前"
                                , "水道曲径"
                                , "水道回廊"
                                , "大禹水道"
                                , "老宅门口"
                                , "老宅通幽"
                                , "布 料 店"
                                , "旅  馆"
                                , "民  宅"
                                , "铁匠铺"
                                , "仙逸居内"
                                , "杨  宅"
                                , "药  店"
                                , "老 宅 内"
                                , "连  府"
                                , "水道传送"
                                , "泗 水 镇"
                                , "泗水镇西"
                                , "泗水东郊"
                                , "秘道一层"
                                , "秘道二层"
                                , "秘道三层"
                                , "秘道四层"
                                , "土 地 庙"
                                , "庙  堂"
                                , "土地庙前"
                                , "云间小径"
                                , "仙 人 路"
                                , "仙  山"
                                , "仙岛传送"
                                , "仙 逸 村"
                                , "仙 逸 居"
                                , "桃  林"
                                , "桃花小路"
                                , "野外山路"
                                , "泗水西郊"
                                , "阴 阳 道"
                                , "通 幽 径"
                                , "巫  山"
                                , "妖 魔 道"
                                , "幽 冥 村"
                                , "千回一层"
                                , "千回二层"
                                , "千回三层"
                                , "千回四层"
                                , "千回五层"
                                , "千回六层"
                                , "地  牢"
                                , "分岔路口"
                                , "奈何桥一"
                                , "奈何桥二"
                                , "往 生 道"
                                , "泗水南郊"
                                , "南郊野外"
                                , "南郊桃林"
                                , "桃 源 路"
                                , "桃花林前"
                                , "骐骥幻驿"
                                , "梦  境"
                        };

                        // Empties every entity list, counting down from the last; the byte counter
                        // holds only while there are fewer than 128 lists.
                        for (byte b = (byte) (world.entityLists.length - 1); b >= 0; b--) {
                            world.entityLists[b].removeAllElements();
                        }
                        this.world.initGraphics();
                        this.world.initData();
                        // Reads the flag set with id 1; a 4 in slot 4 selects level mode 2 and an
                        // 8 in slot 8 sets a time limit of 60.
                        this.world.readFlags(this.world.flags, 1);
                        if (this.world.flags[4] == 4) this.world.levelMode = 2;
                        if (this.world.flags[8] == 8) this.world.timeLimit = 60;
                        // The record store is read before the save flags, so the progress counters
                        // and high score are in place when the menu opens.
                        loadSaveData();
                        this.world.readFlags(saveFlags, 2);
                        // The menu opens on "continue" when a save exists and on "new game"
                        // otherwise.
                        if (this.saveFlags[0] == 0)
                            this.menuSelection = 0;
                        else
                            this.menuSelection = 1;

                        System.gc();
                        // Keys pressed during setup are dropped, so the music prompt that follows
                        // cannot be answered by a stale key.
                        keyEventPending = false;
                        break;

                    // Reached once the music prompt is answered; it leads straight to the main
                    // menu.
                    case 11:
                        state = 60;
                        subState = 0;
                        break;

                    case 21://读取存档
                        // The bar needs at least 80 passes, about 6 seconds at 75 ms each, and
                        // after that the screen also waits for world.loadingStage to return to -1,
                        // the value startLoading treats as idle.
                        if (loadingProgress < 80) {
                            loadingProgress++;
                        } else if (world.loadingStage == -1) {
                            // The music for the hero's current map starts only when volume is
                            // above 0.
                            playIfEnabled(world.hero.mapMusic[world.hero.mapIndex]);
                            state = 30;
                            world.phase = GameCanvas.PHASE_ENTERING;
                            world.loadingImage = null;
                            // Only a new game gets the opening scene: the first image is cut into
                            // 11 frames, the second stays as the overlay, and the hero starts
                            // speaking from speech 0 in a four-row dialog.
                            if (saveFlags[0] == 0) {
                                // 新游戏的开场动画
                                world.overlayImage = null;
                                // The old overlay is nulled before each load so that only one
                                // large image is held at a time.
                                world.overlayImage = loadImage("/kaitou/0.png");
                                world.frames = new Image[11];
                                for (int i = 0; i < this.world.frames.length; i++) {
                                    this.world.frames[i] = GameCanvas.cutFrame(world.overlayImage, i);
                                }
                                world.overlayImage = null;
                                world.overlayImage = loadImage("/kaitou/1.png");
                                world.hero.speechIndex = 0;
                                world.hero.speech = new TextDialog(world.hero.speeches[world.hero.speechIndex], false, 0, 200, 230);
                                world.hero.speech.setRows(4);
                                world.hero.speechTimer = 0;
                                world.hero.speaking = true;
                            }
                            // Reset so that the next load starts its bar from 0.
                            loadingProgress = 0;
                        }
                        break;

                    //进入游戏
                    case 30:
                        world.update();
                        break;

                    case 60:
                        if (subState == 7) //推广页面
                        {
                            // Moves the progress bar by 2 pixels per pass; at 120, after 60
                            // passes, the next item is shown.
                            animOffset += 2;

                            //切换推荐内容
                            if (animOffset >= 120) {
                                // The post-increment compares the old value, so index 2 wraps to 0
                                // while 0 and 1 just advance.
                                if (recommendIndex++ == 2) recommendIndex = 0;
                                animOffset = 0;
                            }

                            //底部动画
                            if (animReverse) {
                                if (animPhase-- == 1) animReverse = false;
                            } else if (animPhase++ == 9) {
                                animReverse = true;
                            }
                        }
                        if (subState == 9)//积分查询
                        {
                            world.scoreScreen.update();
                        }
                        break;

                    default:
                        break;
                }

                // Repaints synchronously, so any state change paint makes (0 to 10, 10 to 12) is
                // already in place when the key handling below reads state.
                refresh();
                if (keyEventPending) {

                    switch (state) {
                        case 12: //是否开始音乐
                            // Answers are accepted only while world.promptTimer equals 10. Confirm
                            // (left soft key, centre key or digit 5) turns sound on, lights the
                            // first volume bar and plays track 0; the right soft key turns sound
                            // off with volume 0. Both go to state 11.
                            if (world.promptTimer == 10 && (keyCode == -6 || keyCode == -5 || keyCode == 53)) {
                                musicPlaying = true;
                                soundEnabled = true;
                                volumeLevels[0] = 1;
                                playTrack(0, true);
                                state = 11;
                                idleTimer = 0;
                            } else if (world.promptTimer == 10 && keyCode == -7) {
                                musicPlaying = false;
                                soundEnabled = false;
                                music.volume = 0;
                                state = 11;
                                idleTimer = 0;
                            }
                            keyEventPending = false;
                            break;

                        case 20: //读取
                            // On "yes" (choice 0) the save counters are reset and written before a
                            // new game loads; "no" or the right soft key goes back to the menu.
                            if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                                if (world.choice == 0) {
                                    resetSaveData();
                                    loadMode = 0;
                                    world.frames = null;
                                    menuIcons = null;
                                    startLoading();
                                } else
                                    returnToMenu();
                            } else if (keyCode == -7)
                                returnToMenu();
                            else if (keyCode == -3 || keyCode == 52) {
                                // Left moves the choice down to no lower than 0 and right always
                                // sets 1, so the choice is only ever 0 or 1.
                                if (world.choice != 0) world.choice--;
                            } else if (keyCode == -4 || keyCode == 54) {
                                world.choice = 1;
                            }
                            keyEventPending = false;
                            break;

                        case 30:
                            // The world interprets every key while playing; keyEventPending is not
                            // cleared in this branch.
                            world.handleKey(keyCode);
                            break;

                        case 60:
                            switch (subState) {
                                case 0: //主菜单
                                    keyEventPending = false;
                                    if (keyCode == -6 || keyCode == 53 || keyCode == -5) // CONFIRM
                                    {
                                        if (!inSubmenu) {
                                            switch (menuSelection) {
                                                //新游戏
                                                case 0:
                                                    // With no save a new game starts at once; with a
                                                    // save the player must first confirm overwriting it
                                                    // in state 20.
                                                    if (saveFlags[0] == 0) {
                                                        resetSaveData();
                                                        stopMusic();
                                                        loadMode = 0;
                                                        menuIcons = null;
                                                        startLoading();
                                                    } else {
                                                        state = 20;
                                                        world.choice = 0;
                                                        refresh();
                                                    }
                                                    keyEventPending = false;
                                                    break;
                                                //继续游戏
                                                case 1:
                                                    // Ignored when no save exists, which matches the
                                                    // greyed label.
                                                    if (saveFlags[0] == 1) {
                                                        stopMusic();
                                                        loadMode = 1;
                                                        menuIcons = null;
                                                        loadSaveData();
                                                        startLoading();
                                                    }
                                                    break;

                                                //游戏帮助
                                                case 2:
                                                    openHelp(0);
                                                    break;
                                                //关于
                                                case 3:
                                                    subState = 2;
                                                    aboutLines = new String[]{"发行商:星海网络", "客服电话:", "0000-00000000", "客服Email:", "service@publisher.example", "内容提供：", "远山工作室"};
                                                    break;
                                                //积分查询
                                                case 4:
                                                    // The save is read again so the score query shows
                                                    // the current stored high score.
                                                    loadSaveData();
                                                    world.openScoreQuery((byte) 0);
                                                    break;

                                                //QQ游戏中心
                                                case 5:
                                                    subState = 6;
                                                    break;

                                                //声音
                                                case 6:
                                                    inSubmenu = true;
                                                    break;
                                                //退出
                                                case 7:
                                                    // Music is stopped before the exit confirmation;
                                                    // answering "no" there restarts it if volume is
                                                    // above 0.
                                                    if (soundEnabled) stopMusic();

                                                    subState = 10;

                                                    keyEventPending = false;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {

                                            // Closing the volume control applies the setting:
                                            // volume 0 stops the music, anything else restarts
                                            // track 0 with sound on.
                                            if (music.volume == 0) stopMusic();
                                            else {
                                                musicPlaying = true;
                                                soundEnabled = true;
                                                playTrack(0, true);
                                            }
                                            inSubmenu = false;
                                        }
                                    } // CONFIRM
                                    else if (keyCode == -3 || keyCode == 52) {

                                        if (!inSubmenu) {
                                            // Left wraps from the first label to the last, and
                                            // right wraps from the last to the first.
                                            if (menuSelection != 0) menuSelection--;
                                            else menuSelection = (byte) (mainMenuLabels.length - 1);
                                        } else {
                                            if (music.volume != 0) {
                                                // Volume moves in steps of 30 between 0 and 90;
                                                // lowering clears the bar for the current level
                                                // first, so 60 clears bar 1 and leaves 30.
                                                volumeLevels[(music.volume / 30) - 1] = 0;

                                                music.volume -= 30;

                                            }
                                        }
                                    } else if (keyCode == -4 || keyCode == 54) {

                                        if (!inSubmenu) {
                                            if (menuSelection != mainMenuLabels.length - 1) menuSelection++;
                                            else menuSelection = 0;

                                        } else {
                                            if (music.volume != 90) {
                                                // Raising lights the bar for the new level, so 30
                                                // becomes 60 and lights bar 1.
                                                music.volume += 30;
                                                volumeLevels[(music.volume / 30) - 1] = 1;
                                            }
                                        }
                                    } else if (keyCode == -7) {
                                        if (!inSubmenu) {
                                            // The right soft key on the menu opens the promotion
                                            // screen in the mode whose right key returns here.
                                            openRecommend((byte) 0);
                                        }
                                    }
                                    keyEventPending = false;

                                    break;

                                case 2: //关于
                                    if (keyCode == -7)
                                        returnToMenu();
                                    keyEventPending = false;
                                    break;

                                case 3: //帮助列表
                                    keyEventPending = false;
                                    if (keyCode == -6 || keyCode == 53 || keyCode == -5) // CONFIRM
                                    {
                                        // Confirm pages through the body text of the selected
                                        // entry.
                                        dialog.nextPage();
                                    } else if (keyCode == -1 || keyCode == 50) {
                                        // The post-decrement tests the old value, so moving up
                                        // from 0 wraps to the last entry and scrolls to the last
                                        // window: with 5 entries and 2 visible rows scrollTop
                                        // becomes 3; with fewer entries than rows it stays 0.
                                        if (world.selectedIndex-- == 0) {
                                            world.selectedIndex = (byte) (helpEntries.length - 1);
                                            world.scrollTop = (byte) (helpEntries.length < world.visibleRows ? 0 : helpEntries.length - world.visibleRows);
                                        }
                                        // Keeps the selection visible when moving up past the top
                                        // of the window.
                                        if (world.selectedIndex < world.scrollTop) {
                                            world.scrollTop = world.selectedIndex;
                                        }
                                        // Each move builds a new four-row dialog from the body
                                        // text at [1] of the newly selected entry.
                                        dialog = new TextDialog(helpEntries[world.selectedIndex][1], false, 40, 140, 152);
                                        dialog.setRows(4);
                                    } else if (keyCode == -2 || keyCode == 56) {
                                        // Moving down from the last entry wraps to 0 and the top
                                        // of the list; otherwise the window follows, so with 2
                                        // rows and scrollTop 0, selecting entry 2 sets scrollTop
                                        // to 1.
                                        if (world.selectedIndex++ == (helpEntries.length - 1)) {
                                            world.selectedIndex = 0;
                                            world.scrollTop = 0;
                                        }
                                        if ((world.selectedIndex >= world.visibleRows + world.scrollTop)) {
                                            world.scrollTop = (byte) (world.selectedIndex - world.visibleRows + 1);
                                        }
                                        dialog = new TextDialog(helpEntries[world.selectedIndex][1], false, 40, 140, 152);
                                        dialog.setRows(4);
                                    }
                                    if (keyCode == -7) {
                                        // The right key goes back to the main menu when help came
                                        // from there; otherwise play resumes in the entering
                                        // phase, the hero is drawn again and world.selectedIndex
                                        // is set to 1.
                                        if (helpMode == 0) {
                                            subState = 0;
                                        } else {
                                            // 从游戏中打开的帮助，返回游戏
                                            state = 30;
                                            world.phase = GameCanvas.PHASE_ENTERING;
                                            world.hero.draw(screenGraphics);
                                            world.resumeGame((byte) 0);
                                            world.selectedIndex = 1;
                                            subState = 0;
                                        }

                                    }
                                    break;

                                case 6://游戏中心
                                    // The left soft key calls midlet.wap(0), ends the loop and
                                    // calls destroyApp(false); the right soft key goes back to the
                                    // menu.
                                    if (keyCode == -6) {
                                        midlet.wap(0);
                                        quitRequested = true;
                                        midlet.destroyApp(false);
                                    } else if (keyCode == -7) {
                                        returnToMenu();
                                    }
                                    keyEventPending = false;
                                    break;

                                case 7://游戏推广
                                {
                                    // The "Term" application property is added to the download
                                    // request for the shown item.
                                    String term = midlet.getAppProperty("Term");
                                    String code = null;
                                    String[] promotionCodes = new String[]{"MA2009030300010", "MA2009112700102", "MA2009091800010"};
                                    // The left soft key opens a download page for the item at
                                    // recommendIndex through midlet.wap, then ends the loop and
                                    // destroys the app.
                                    if (keyCode == -6) //下载
                                    {
                                        String url = "http://store.example" + promotionCodes[recommendIndex] + "&chargeMethod=S&feeType=F&brand=" + code + "&series=" + term;

                                        midlet.wap(url);
                                        quitRequested = true;
                                        midlet.destroyApp(true);
                                    } else if (keyCode == -7) {

                                        // The right key either returns to the menu or quits,
                                        // depending on the label openRecommend set, and the
                                        // promotion images are released in both cases.
                                        if (rightLabel.equals("返回"))
                                            returnToMenu();
                                        else if (rightLabel.equals("退出"))
                                            quitRequested = true;
                                        recommendImages = null;
                                        recommendButtons = null;
                                        downloadBanner = null;

                                    } else if (keyCode == -3) {
                                        // Left wraps 0 to 2, and right or digit 5 wraps 2 to 0;
                                        // animOffset is reset so the timer bar starts again for
                                        // the newly chosen item.
                                        if (recommendIndex-- <= 0) recommendIndex = 2;
                                        animOffset = 0;
                                    } else if (keyCode == 53 || keyCode == -4) {
                                        if (recommendIndex++ >= 2) recommendIndex = 0;
                                        animOffset = 0;
                                    }

                                    keyEventPending = false;

                                    break;
                                }

                                //积分查询
                                case 8:
                                {
                                    // The right key leaves to returnState, resets subState to 0
                                    // and drops the score screen.
                                    if (keyCode == -7) {
                                        state = returnState;
                                        subState = 0;
                                        world.scoreScreen = null;
                                    } else {
                                        ScoreSubmitScreen screen = world.scoreScreen;
                                        int key = keyCode;
                                        if (key == -6) {
                                            // The left soft key pages forward until the last page.
                                            // On the last page, items 0 and 1 open the submission
                                            // screen (subState 9) with messages[4] wrapped at
                                            // width 11, item 2 calls midlet.wap(1) and quits, and
                                            // item 3 does nothing.
                                            if (screen.currentPage < screen.pageCount) {
                                                screen.currentPage++;
                                            } else {
                                                switch (screen.messageIndex) {
                                                    case 0:
                                                        subState = 9;
                                                        screen.lines = screen.wrapText(screen.messages[4], (byte) 11);
                                                        break;
                                                    case 1:
                                                        subState = 9;
                                                        screen.lines = screen.wrapText(screen.messages[4], (byte) 11);
                                                        break;
                                                    case 2:
                                                        midlet.wap(1);
                                                        quitRequested = true;
                                                        midlet.destroyApp(true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } else if (key == -1) {
                                            // Up cycles the selected item through 0..3, wrapping 0
                                            // to 3, and goes back to page 1. Each item is given
                                            // its text: 1 uses messages[2], 2 uses messages[3] and
                                            // 3 uses messages[1], while item 0 gets a single
                                            // placeholder line because paint shows score figures
                                            // for it instead.
                                            if (screen.messageIndex-- == 0) {
                                                screen.messageIndex = 3;
                                            }
                                            screen.currentPage = 1;
                                            if (screen.messageIndex == 1) {
                                                screen.lines = screen.wrapText(screen.messages[2], (byte) 11);
                                            } else if (screen.messageIndex == 2) {
                                                screen.lines = screen.wrapText(screen.messages[3], (byte) 11);
                                            } else if (screen.messageIndex == 3) {
                                                screen.lines = screen.wrapText(screen.messages[1], (byte) 11);
                                            } else if (screen.messageIndex == 0) {
                                                screen.lines = screen.wrapText("x", (byte) 11);
                                            }

                                        } else if (key == -2) {
                                            // Down uses the same mapping and wraps 3 to 0.
                                            if (screen.messageIndex++ == 3) {
                                                screen.messageIndex = 0;
                                            }
                                            screen.currentPage = 1;
                                            if (screen.messageIndex == 1) {
                                                screen.lines = screen.wrapText(screen.messages[2], (byte) 11);
                                            } else if (screen.messageIndex == 2) {
                                                screen.lines = screen.wrapText(screen.messages[3], (byte) 11);
                                            } else if (screen.messageIndex == 3) {
                                                screen.lines = screen.wrapText(screen.messages[1], (byte) 11);
                                            } else if (screen.messageIndex == 0) {
                                                screen.lines = screen.wrapText("x", (byte) 11);
                                            }

                                        } else if (key == -7) {
                                            screen.currentPage = 1;
                                        } else if (key == -3) {
                                            // Left and right page within 1..pageCount.
                                            if (screen.currentPage > 1) {
                                                screen.currentPage--;
                                            }
                                        } else if (key == -4 && screen.currentPage < screen.pageCount) {
                                            screen.currentPage++;
                                        }
                                    }

                                    keyEventPending = false;

                                    break;
                                }

                                case 9:
                                    // The submission screen gets lastKey, the raw code from before
                                    // the digit mapping, so digit 2 arrives as 50 rather than -1.
                                    world.scoreScreen.handleKey(lastKey);
                                    keyEventPending = false;
                                    break;

                                case 10: //确认退出
                                    // "Yes" opens the promotion screen in quit mode, so leaving it
                                    // with the right key ends the game; "no" returns to the menu
                                    // and restarts music when volume is above 0.
                                    if (keyCode == -6) {
                                        openRecommend((byte) 1);
                                    } else if (keyCode == -7) {
                                        returnToMenu();
                                        if (music.volume != 0) {
                                            musicPlaying = true;
                                            soundEnabled = true;
                                            playTrack(0, true);
                                        }
                                    }
                                    keyEventPending = false;

                                    break;

                                default:
                                    break;
                            }

                            break;

                        //暂停中按0键返回
                        case 98:
                            // Only the 0 key resumes into the menu; the stored lastTrackIndex
                            // restarts when volume is above 0. Other keys stay pending until
                            // released.
                            if (keyCode == 48) {
                                state = 60;
                                stopMusic();
                                if (music.volume != 0) {
                                    musicPlaying = true;
                                    soundEnabled = true;
                                    playTrack(music.lastTrackIndex, true);
                                }
                                keyEventPending = false;
                            }
                            break;

                        //错误画面按0键退出: the loop ends, and run() then destroys the MIDlet
                        case 9999:
                            if (keyCode == 48) quitRequested = true;
                            keyEventPending = false;
                            break;

                        default:
                            break;

                    }
                }

                refreshNeeded = false;
                elapsed = System.currentTimeMillis() - frameStart;

                // An extraDelay replaces the normal pacing for one pass; otherwise only passes
                // shorter than frameDelay sleep.
                if (extraDelay > 0) {
                    Thread.sleep(extraDelay);
                    extraDelay = 0;
                } else if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed + 10);
                }
            }
        } catch (Exception e) {
            // Any exception in the loop ends it and shows its text in an Alert on the display.
            Alert alert = new Alert("run()");
            alert.setString(e.toString());
            Display.getDisplay(midlet).setCurrent(alert);
            e.printStackTrace();
        }
        // The app is destroyed when a quit was requested or when the last key was 0, which also
        // covers leaving the loop through an exception right after a 0 key.
        if (quitRequested || keyCode == 48) {
            midlet.destroyApp(true);
        }
    }

    /**
     * Shared way back to the main menu from the sub-screens and the confirmation screen.
     */
    private void returnToMenu() {
        state = 60;
        subState = 0;
        idleTimer = 0;
    }

    /**
     * repaint only queues a paint; serviceRepaints blocks until it has run, which the loop in run
     * depends on.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Fills the fixed 240 by 320 screen through the cached screenGraphics.
     */
    static void clearScreen(int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Caches the Graphics and its DirectGraphics in the static fields that clearScreen and
     * GameCanvas draw through, then draws according to state. An exception while drawing switches
     * to the 9999 error screen.
     */
    protected final void paint(Graphics graphics) {
        if (graphics != null) {
            screenGraphics = graphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setFont(defaultFont);
        }
        try {
            switch (state) {

                case 0:    //闪屏
                    if (graphics != null) {
                        // In this branch frame 0 loads the logo and slogan, frames 1 to 11 widen a
                        // clip by 10 pixels a frame (frame 5 shows 50 pixels of the slogan), 12 to
                        // 19 show both whole, and frame 20 moves on to splashStep 0.
                        if (splashStep < 0) {
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(0, 0, 240, 320);

                            if (splashFrame == 0) {
                                screenGraphics.setColor(16777215);
                                screenGraphics.fillRect(0, 0, 240, 320);

                                splashImage = loadImage("/splogo/monternet.png");
                                sloganImage = loadImage("/splogo/slogan.png");
                            } else if (splashFrame >= 20) {
                                splashStep = 0;
                                splashImage = null;
                                sloganImage = null;
                                splashFrame = 0;
                            } else if (splashFrame >= 12) {
                                // Anchor 33 is BOTTOM|HCENTER and 17 is TOP|HCENTER, so the logo
                                // ends just above y = 158 and the slogan hangs from y = 161, both
                                // centred on x = 120.
                                screenGraphics.drawImage(splashImage, 120, 158, 33);
                                screenGraphics.drawImage(sloganImage, 120, 161, 17);
                            } else {
                                // 标语逐步展开
                                screenGraphics.setClip((240 - sloganImage.getWidth()) >> 1, 161, splashFrame * 10, 20);
                                screenGraphics.drawImage(sloganImage, (240 - sloganImage.getWidth()) >> 1, 161, 20);

                            }

                            splashFrame++;
                            screenGraphics.setClip(0, 0, 240, 320);
                        } else {
                            if (splashStep >= 0 && splashStep < 10) {
                                // The logo is loaded only on step 0 and then redrawn centred
                                // (anchor 3, VCENTER|HCENTER) for steps 1 to 9.
                                clearScreen(16748800);

                                if (splashStep == 0) splashImage = loadImage("/splogo/logo.png");
                                screenGraphics.drawImage(splashImage, 120, 160, 3);

                            } else if (splashStep >= 10 && splashStep < 22) {
                                if (splashStep == 10) splashImage = null;
                                if (null == logoFrames) {
                                    // Reads one image from /splogo/logo.dat; the null check makes
                                    // this happen once even though the step repeats twelve times.
                                    logoFrames = loadImageSet(1, "splogo/logo");
                                }

                                clearScreen(16777215);
                                screenGraphics.drawImage(logoFrames[0], 120, 160, 3);

                            } else if (splashStep == 22) {
                                // The last splash step frees the logo images, moves to state 10 so
                                // run builds the world, and creates the music player that later
                                // screens use.
                                logoFrames = null;
                                splashImage = null;

                                state = 10;
                                music = new MusicPlayer(this);

                                dialogText = "是否开始音乐？";

                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 240, 320);
                                screenGraphics.setColor(16777215);
                                // Anchor 40 is BOTTOM|RIGHT, so the text sits in the bottom-right
                                // corner at (240, 320).
                                screenGraphics.drawString("载入中...", 240, 320, 40);
                                refresh();


                            }
                            splashStep++;
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                    }
                    break;


                // Waits until run has built the world, then gives it this Graphics, resets
                // promptTimer and moves to the music prompt.
                case 10:
                    if (world != null) {
                        GameCanvas.graphics = graphics;
                        world.drawMode = 0;
                        world.promptTimer = 0;
                        state = 12;
                    }
                    break;

                case 12:
                    clearScreen(0);
                    GameCanvas.graphics = graphics;
                    // GameCanvas draws through its own static Graphics fields, so they are
                    // refreshed from this paint call before the prompt is drawn.
                    GameCanvas.directGraphics = directGraphics;
                    world.drawPrompt(dialogText);
                    world.drawSoftKeys(0);


                    break;

                case 13:
                    clearScreen(0);
                    graphics.setColor(16777215);

                    break;

                case 20://读取界面
                    // The cursor alternates between icons 2 and 3 each paint. With choice 0 it
                    // sits at x = 29 over icons 5 and 8; with choice 1 it sits at x = 83 over
                    // icons 6 and 7.
                    blinkOn = !blinkOn;

                    graphics.drawImage(menuIcons[4], 6, 268, 20);

                    if (world.choice == 0) {
                        graphics.drawImage(menuIcons[5], 32, 290, 20);
                        graphics.drawImage(menuIcons[8], 86, 290, 20);

                        if (blinkOn)
                            graphics.drawImage(menuIcons[2], 29, 287, 20);
                        else graphics.drawImage(menuIcons[3], 29, 287, 20);

                    } else {
                        graphics.drawImage(menuIcons[6], 32, 290, 20);
                        graphics.drawImage(menuIcons[7], 86, 290, 20);

                        if (blinkOn)
                            graphics.drawImage(menuIcons[2], 83, 287, 20);
                        else graphics.drawImage(menuIcons[3], 83, 287, 20);

                    }

                    break;


                case 21:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);

                    //loading屏幕
                    graphics.drawImage(world.loadingImage, 0, 0, 20);
                    graphics.drawImage(world.overlayImage, 120, 296, 17);
                    // The bar is filled in proportion to loadingProgress out of 80.
                    GameCanvas.drawProgressBar(19, 303, loadingProgress, 80, 6750463, 197);

                    GameCanvas.drawOutlinedString(loadingTips[loadingTextIndex], 120, 280, 150624, 62975, 1);

                    graphics.setColor(16777215);
                    break;

                case 30:
                    world.render(graphics);
                    break;


                case 60:
                    switch (subState) {
                        case 0:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.drawImage(menuIcons[0], 0, 0, 20);

                            // The two side arrows move out by one pixel on every other paint, so
                            // they appear to pulse.
                            blinkOn = !blinkOn;

                            if (blinkOn) {
                                graphics.drawImage(menuIcons[1], 25, 301, 20);
                                directGraphics.drawImage(menuIcons[1], 144, 301, 20, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                graphics.drawImage(menuIcons[1], 24, 301, 20);
                                directGraphics.drawImage(menuIcons[1], 145, 301, 20, DirectGraphics.FLIP_HORIZONTAL);
                            }

                            // 没有存档时“继续游戏”显示为灰色
                            if (saveFlags[0] == 0 && menuSelection == 1) graphics.setColor(2567985);
                            else graphics.setColor(149853);
                            // Four copies of the label offset by one pixel in each direction draw
                            // an outline, and the copy drawn last at (90, 298) in a lighter colour
                            // sits on top.
                            graphics.drawString(mainMenuLabels[menuSelection], 89, 298, 17);
                            graphics.drawString(mainMenuLabels[menuSelection], 91, 298, 17);
                            graphics.drawString(mainMenuLabels[menuSelection], 90, 297, 17);
                            graphics.drawString(mainMenuLabels[menuSelection], 90, 299, 17);
                            if (saveFlags[0] == 0 && menuSelection == 1) graphics.setColor(9873063);
                            else graphics.setColor(6484470);
                            graphics.drawString(mainMenuLabels[menuSelection], 90, 298, 17);

                            // Anchor 40 (BOTTOM|RIGHT) puts the image's corner at the screen's
                            // last pixel (239, 319).
                            graphics.drawImage(cornerImage, 239, 319, 40);

                            // Shifts the volume overlay 4 pixels down; the translate(0, -4) below
                            // must stay paired with it, or every later drawing is offset.
                            graphics.translate(0, 4);
                            if (inSubmenu) {
                                //音量设置
                                graphics.setColor(0);
                                graphics.fillRect(64, 291, 60, 27);

                                graphics.setColor(6484470);

                                // Bar i sits at x = 72 + 10i with top 302 - 4i and height 14 + 4i,
                                // so the bars grow to the right (bar 2 is at x 92, y 294, 22
                                // tall); a lit bar is filled and an unlit one is only outlined.
                                for (int i = 0; i < volumeLevels.length; i++) {
                                    if (volumeLevels[i] == 0)
                                        graphics.drawRect(42 + 10 * i + 30, 302 - (i << 2), 5, 14 + (i << 2));
                                    else
                                        graphics.fillRect(42 + 10 * i + 30, 302 - (i << 2), 5, 14 + (i << 2));
                                }
                                world.drawSoftKeys(1);
                            }
                            graphics.translate(0, -4);

                            break;

                        case 2: //关于
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);

                            // The about lines are drawn in black over the panel at a fixed
                            // 20-pixel spacing.
                            world.drawPanel(0, 0, 240, 320);
                            graphics.setColor(0);

                            for (int i = 0; i < aboutLines.length; i++)
                                graphics.drawString(aboutLines[i], 120, 20 + i * 20, 17);

                            world.drawSoftKeys(2);
                            break;

                        case 3: //帮助列表
                        {
                            graphics.setColor(0);
                            // Help opened from play skips this fill, so whatever was last drawn
                            // stays behind the list.
                            if (helpMode == 0) {
                                graphics.fillRect(0, 0, 240, 320);
                            }

                            graphics.setColor(10799585);
                            graphics.fillRect(40, 48, 160, 208);

                            world.drawShortFrame(graphics, world.uiImage, world.uiModules, world.uiFrames, 22, 120, 160, 0);
                            graphics.setColor(0);
                            graphics.drawString("帮助列表", 120, 54, 17);
                            world.drawScrollBar(0, 120, 71, 120, 131);
                            world.drawArrow(graphics, 124, 73, "2");//up
                            world.drawArrow(graphics, 124, 127, "8");//down

                            byte rows = world.visibleRows;
                            int top = world.scrollTop;
                            int selected = world.selectedIndex;

                            screenGraphics.setColor(0);

                            // Only the visible window from scrollTop is drawn: row r = i - top has
                            // its highlight frame at y = 96 + 20r and its label at y = 87 + 20r,
                            // so the second visible row is highlighted at 116.
                            for (byte i = (byte) top; i < top + rows && i < helpEntries.length; i++) {
                                if (i == selected) {
                                    world.drawShortFrame(screenGraphics, world.uiImage, world.uiModules, world.uiFrames, 17, 120, 80 + (i - top) * 20 + 160 - 144, 0);
                                }
                                GameCanvas.drawOutlinedString(helpEntries[i][0], 120, 85 + (i - top) * 20 + 2, 16777215, 0, 1);
                            }

                            // The body of the selected entry is drawn below the list by the dialog
                            // rebuilt on each move.
                            dialog.draw(graphics);
                            world.drawSoftKeys(2);
                            break;
                        }

                        //QQ游戏中心
                        case 6:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(16777215);
                            graphics.drawString("更多精彩尽在", 120, 136, 17);
                            graphics.drawString("QQ游戏中心", 120, 160, 17);
                            graphics.drawString("(提示：进入此项游戏退出。)", 120, 184, 17);
                            // Anchors 0x24 (BOTTOM|LEFT) and 0x28 (BOTTOM|RIGHT) place the soft
                            // key labels in the bottom corners.
                            graphics.drawString("进入", 2, 318, 0x24);
                            graphics.drawString("返回", 238, 318, 0x28);
                            break;

                        //游戏推广
                        case 7:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.drawImage(recommendImages[recommendIndex], 120, 20, 17);
                            graphics.setColor(0xffffff);
                            for (int i = 0; i < recommendTexts[recommendIndex].length; i++) {
                                graphics.drawString(recommendTexts[recommendIndex][i], 120, 110 + i * 20, 17);
                            }
                            for (int i = 0; i < recommendButtons[0].length; i++) {
                                if (i == recommendIndex)
                                    graphics.drawImage(recommendButtons[1][i], 70 + i * 50, 240, 17);
                                else graphics.drawImage(recommendButtons[0][i], 70 + i * 50, 240, 17);
                            }
                            // The banner and its mirror move outward by animPhase pixels, up to
                            // 10, then come back.
                            graphics.drawImage(downloadBanner, 30 - animPhase, 245, 17);
                            directGraphics.drawImage(downloadBanner, 210 + animPhase, 245, 17, DirectGraphics.FLIP_HORIZONTAL);
                            graphics.setColor(16751001);
                            graphics.drawRect(59, 310, 121, 3);
                            // The timer bar grows to match animOffset, which is at most 118 before
                            // the next item is shown, inside an outline 121 pixels wide.
                            graphics.fillRect(60, 311, animOffset, 2);
                            graphics.drawString("下载", 2, 318, 0x24);
                            graphics.drawString(rightLabel, 238, 318, 0x28);

                            break;

                        //积分查询
                        case 8:
                        {
                            // Draws through the score screen's own Graphics and the game object it
                            // refers to.
                            ScoreSubmitScreen screen = world.scoreScreen;
                            screen.graphics.setColor(10799585);
                            screen.graphics.fillRect(0, 0, 240, 320);
                            screen.game.drawShortFrame(screen.graphics, screen.game.uiImage, screen.game.uiModules, screen.game.uiFrames, 25, 120, 160, 0);
                            screen.game.drawShortFrame(screen.graphics, screen.game.uiImage, screen.game.uiModules, screen.game.uiFrames, 9, 120, 160, 0);

                            GameCanvas.drawStyledString("积 分 查 询", 120, 7, 17, 4, 0);

                            String[] labels = new String[]{"QQ游戏积分", "积 分 上 传", "手 游 PK 台", "积 分 规 则"};

                            screen.game.drawScrollBar(0, 118, 25, 118, 141);
                            screen.game.drawArrow(screen.graphics, 122, 27, "2");//up
                            screen.game.drawArrow(screen.graphics, 122, 139, "8");//down
                            for (int i = 0; i < labels.length; i++) {

                                if (i == screen.messageIndex) {
                                    // The highlight for item n is drawn at y = 52 + 23n and its
                                    // label at y = 44 + 23n, so item 1 is highlighted at 75 and
                                    // labelled at 67.
                                    screen.game.drawShortFrame(screen.graphics, screen.game.uiImage, screen.game.uiModules, screen.game.uiFrames, 17, 120, 18 + screen.messageIndex * 23 + 6 + 12 + 16, 0);
                                }
                                screen.graphics.setColor(3284998);
                                GameCanvas.drawString(screen.graphics, labels[i], 120, 18 + i * 23 + 2 + 6 + 2 + 16, 17);
                            }
                            screen.game.drawTriangle(94, 286, 7, 4, -3);
                            screen.game.drawTriangle(146, 286, 7, 4, -4);

                            GameCanvas.drawString(screen.graphics, "" + screen.currentPage + "/" + screen.pageCount, 118, 276, 17);

                            // 翻页箭头的动画偏移
                            if (++screen.game.arrowOffset > 4) {
                                screen.game.arrowOffset = -3;
                            }

                            screen.graphics.setClip(0, 0, 240, 320);
                            // Item 0 shows figures instead of text: the stored high score and a
                            // quarter of it as game-center points, so 400 shows as 100.
                            if (screen.messageIndex == 0) {
                                screen.graphics.drawString("累计最高分：" + screen.game.highScore, 120, 232, 17);
                                screen.graphics.drawString("QQ游戏积分：" + ((screen.game.highScore) / 4), 120, 254, 17);
                            } else {
                                screen.drawPage(screen.graphics, screen.lines, 4);

                            }

                            // The left soft key label follows what run does with it: page forward
                            // before the last page, then the action for the selected item; item 3
                            // gets no label because that key does nothing for it.
                            if (screen.currentPage < screen.pageCount) {
                                GameCanvas.drawStyledString("翻页", 3, 317, 0x24, 4, 0);
                            } else if (screen.messageIndex == 0) {
                                GameCanvas.drawStyledString("免费上传", 3, 298, 0x24, 4, 0);
                                GameCanvas.drawStyledString("(不含通信费)", 3, 317, 0x24, 4, 0);
                            } else if (screen.messageIndex == 1) {
                                GameCanvas.drawStyledString("进入", 3, 317, 0x24, 4, 0);
                            } else if (screen.messageIndex == 2) {
                                GameCanvas.drawStyledString("登陆", 3, 317, 0x24, 4, 0);
                            }
                            GameCanvas.drawStyledString("返回", 237, 317, 0x28, 4, 0);

                            break;
                        }

                        case 9:
                            world.scoreScreen.render();
                            break;

                        //退出游戏
                        case 10:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setColor(0xffffff);
                            graphics.drawString("确认退出", 120, 160, 0x21);
                            graphics.drawString("是", 0, 320, 0x24);
                            graphics.drawString("否", 240, 320, 0x28);
                            break;

                        default:
                            break;
                    }
                    break;

                //游戏暂停
                case 98:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Pause screen; run's state 98 handler leaves it only on the 0 key.
                    world.drawPanel(0, 160, 240, 25);

                    graphics.setColor(0);

                    graphics.drawString("游戏暂停，按0键返回", 120, 165, 17);
                    break;

                // 绘制出错后的错误画面
                case 9999:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16711680);
                    // The same message is drawn again at x = -128 and -256, so each lower line
                    // shows the part of the text that ran past the screen's right edge on the line
                    // above.
                    graphics.drawString(state + " 0:" + errorMessage, 0, 20, 20);
                    graphics.drawString(errorMessage, -128, 40, 20);
                    graphics.drawString(errorMessage, -256, 60, 20);
                    graphics.drawString("   " + world.phase, 0, 80, 20);
                    graphics.setColor(16711680);
                    graphics.drawString("非常抱歉 请尝试按0键退出", 0, 100, 20);
                    graphics.drawString("scan:" + scanCount, 50, 80, 20);
                    break;


                default:
                    break;
            }

        } catch (Exception e) {
            // A drawing failure switches the whole loop to the error screen on the next paint;
            // there only the 0 key leaves, by ending the loop.
            state = 9999;
            errorMessage = "p" + e.toString();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            e.printStackTrace();
        }
    }


    /**
     * When the canvas is hidden, play is paused by storing the world phase in savedState and
     * setting the paused phase; on the menu screens savedState becomes 60 and state moves to 98.
     * The pending key is dropped in both cases.
     */
    protected final void hideNotify() {
        keyEventPending = false;
        if (state == 30) {
            if (world.phase != GameCanvas.PHASE_PAUSED) {
                savedState = world.phase;
                world.phase = GameCanvas.PHASE_PAUSED;
            }
        } else if (state == 60) {
            if (world.phase != GameCanvas.PHASE_PAUSED) {
                savedState = 60;
                state = 98;
            }
        }
        // stopMusic sets soundEnabled to the result of stop, so it is set back to true to keep
        // music enabled for when the game resumes.
        if (soundEnabled) {
            stopMusic();
            soundEnabled = true;
        }
    }

    /**
     * Nothing is restored here; state 98 waits for the 0 key, and resuming play is left to the
     * world.
     */
    protected final void showNotify() {
    }

    protected final void keyPressed(int key) {
        // The raw code is kept for the score submission screen, which takes keys before the digit
        // mapping.
        lastKey = key;

        // 数字键2/4/6/8映射为方向键
        if (key == 50) key = -1;
        else if (key == 52) key = -3;
        else if (key == 54) key = -4;
        else if (key == 56) key = -2;

        keyCode = key;
        keyEventPending = true;

    }

    /**
     * Releasing any key clears the pending flag, so a key that run has not handled by then is
     * dropped.
     */
    protected final void keyReleased(int key) {
        keyEventPending = false;
    }

    /**
     * Switches to the loading screen, loads its two images, picks a tip and starts a SceneLoader
     * only when world.loadingStage is -1, so no second loader starts while one is running. Mode 0
     * loads a new game and mode 3 a continued one.
     */
    public final void startLoading() {
        idleTimer = 0;

        state = 21;

        world.drawMode = GameCanvas.MODE_NONE;
        world.loadingImage = loadImage("/logo/loading.png");
        world.overlayImage = loadImage("/logo/loading1.png");

        // Passing the length gives any tip, 0..length-1, the last one included.
        loadingTextIndex = (byte) randomInt(loadingTips.length);

        if (loadMode == 0) {
            if (world.loadingStage == -1) {
                new SceneLoader(world, 0);
            }
        } else {
            if (world.loadingStage == -1) {
                new SceneLoader(world, 3);
            }
        }
    }

    /**
     * Reads a resource holding a two-byte big-endian length followed by that many bytes of image
     * data. Any failure returns null, including a missing resource and a length above 32767, which
     * readShort returns as a negative array size.
     */
    public final Image loadImage(String path) {
        Image image;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
            byte[] data = new byte[dataInputStream.readShort()];
            // readFully keeps reading until the whole image is in, however the stream splits it.
            dataInputStream.readFully(data);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ignored) {
            }
        }
        return image;
    }

    /**
     * Reads a plain image file through Image.createImage and returns null on any failure.
     */
    private static Image loadBundledImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads a .dat resource: one header byte that is skipped, then count images each stored with a
     * two-byte length prefix. An IOException leaves the remaining entries null.
     */
    private Image[] loadImageSet(int count, String name) {
        Image[] images = new Image[count];
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/" + name + ".dat"));
            dataInputStream.readByte();
            for (byte i = 0; i < count; i++) {
                byte[] data = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ignored) {
            }
        }
        return images;
    }

    static int randomInt(int bound) {
        // Masking with 0x7fffffff clears the sign bit so the remainder is never negative; the
        // result is in 0..bound-1 and bound must be positive or the modulo throws. For example,
        // with bound 9 a raw value of -5 becomes 2147483643, and 2147483643 % 9 = 3.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Does nothing when sound is off, when no player exists or when the track is -1.
     */
    final void playTrack(int track, boolean flag) {
        if (soundEnabled && music != null && track != -1) {
            // trackLoops supplies the track's loop count, and the return value records whether
            // playback actually began.
            musicPlaying = music.play(track, music.trackLoops[track], true);
        }
    }

    final void stopMusic() {
        // soundEnabled takes whatever stop returns.
        soundEnabled = music.stop();
    }

    /**
     * Volume 0 leaves the sound flags as they are and plays nothing.
     */
    final void playIfEnabled(int track) {
        if (music.volume > 0) {
            musicPlaying = true;
            soundEnabled = true;
            playTrack(track, true);
        }
    }


    /**
     * Opens the help list with two visible rows and the first entry selected; the mode decides
     * where the right key returns to.
     */
    final void openHelp(int mode) {
        world.scrollTop = 0;
        world.visibleRows = 2;
        world.selectedIndex = 0;
        helpMode = (byte) mode;
        subState = 3;
        // readPos is reset before parsing, because readStringTables reads from the shared offset.
        // Each entry is a title at [0] and its body text at [1].
        byte[] data = world.readResource("help");
        world.readPos = 0;
        helpEntries = world.readStringTables(data);
        dialog = new TextDialog(helpEntries[world.selectedIndex][1], false, 40, 140, 152);
        dialog.setRows(4);
    }

    /**
     * Record 1 holds seven bytes: roleFlags[0], chapter and questStage as single bytes, then the
     * high score as a four-byte int. The store is created if missing, an empty store leaves all
     * fields unchanged, and on a read error fields already read keep their new values.
     */
    private void loadSaveData() {
        try {
            RecordStore record = RecordStore.openRecordStore("liaozhaiSMS", true);
            if (record.getNumRecords() != 0) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record.getRecord(1));
                DataInputStream dataStream = new DataInputStream(byteStream);
                world.roleFlags[0] = dataStream.readByte();

                world.chapter = dataStream.readByte();

                world.questStage = dataStream.readByte();

                world.highScore = dataStream.readInt(); //最高分

                dataStream.close();
                byteStream.close();
            }

            record.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the same seven-byte layout that loadSaveData reads; the first write adds the record,
     * which a new store numbers 1, and later writes overwrite record 1.
     */
    public final void writeSaveData() {
        try {
            RecordStore record = RecordStore.openRecordStore("liaozhaiSMS", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeByte(world.roleFlags[0]);
            dataStream.writeByte(world.chapter);
            dataStream.writeByte(world.questStage);
            dataStream.writeInt(world.highScore); //最高分
            byte[] data = byteStream.toByteArray();
            if (record.getNumRecords() == 0) {
                record.addRecord(data, 0, data.length);
            } else {
                record.setRecord(1, data, 0, data.length);
            }

            dataStream.close();
            byteStream.close();
            record.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears the three progress counters and writes them; the high score is written again
     * unchanged.
     */
    private void resetSaveData() {
        world.roleFlags[0] = 0;
        world.chapter = 0;
        world.questStage = 0;
        writeSaveData();
    }

    /**
     * 计算当前积分，上限400，并更新最高分
     */
    final void computeScore(byte flag) {
        // With flag 1 the role progress is copied into roleFlags[0] before counting. Each of the
        // three tables adds its first entries up to a counter, skipping indexes past the table's
        // end.
        world.score = 0;
        if (flag == 1) {
            world.roleFlags[0] = world.roleProgress[0];
        }

        // Only finished chapters count: chapter 3 adds chapterScores[0] and [1], while chapter 0
        // or 1 adds nothing.
        for (int i = 0; i < world.chapter - 1; i++) {
            if (i < world.chapterScores.length) {
                world.score += world.chapterScores[i];
            }
        }

        for (int i = 0; i < world.questStage; i++) {
            if (i < world.questScores.length) {
                world.score += world.questScores[i];
            }
        }

        for (int i = 0; i < world.roleFlags[0]; i++) {
            if (i < world.roleScores.length) {
                world.score += world.roleScores[i];
            }
        }

        // The total is capped before comparing, so the high score never goes above 400 through
        // this method.
        if ((world.score) > 400) world.score = 400;

        if (world.score > world.highScore) {
            world.highScore = world.score;
        }
    }

    /**
     * Sets up the promotion screen: mode 0 makes the right key return to the menu and mode 1 makes
     * it quit, while any other mode keeps the previous label. It loads three item images, two rows
     * of three buttons from files 3_j and 4_j, and the banner; a load failure is printed and
     * leaves the later images null.
     */
    private void openRecommend(byte returnMode) {
        //初始化推广画面
        subState = 7;
        recommendIndex = 0;
        animOffset = 0;
        recommendImages = new Image[3];
        recommendButtons = new Image[2][3];

        if (returnMode == 0) rightLabel = "返回";
        else if (returnMode == 1) rightLabel = "退出";

        try {

            for (int i = 0; i < 3; i++) {
                recommendImages[i] = Image.createImage("/recommend/" + i + ".png");
            }
            for (int i = 3; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    recommendButtons[i - 3][j] = Image.createImage("/recommend/" + i + "_" + j + ".png");
                }
            }
            downloadBanner = Image.createImage("/recommend/5.png");

        } catch (Exception e) {
            e.printStackTrace();
        }

        //推广内容介绍
        recommendTexts = new String[][]{
                {"系列第三作来袭，", "宠物王国金震撼登场！", "种类繁多的宠物另您目", "不暇接！", "免费下载（不含通信费）"},
                {"亲手打造的妖兽和", "融炼的装备修仙炼妖", "传隆重登场！", "免费下载（不含通信费）"},
                {"特别推荐斩妖伏魔录", "2巅峰动作游戏！体验", "无尽爽快！", "免费下载(不含通信费)"}
        };


    }

}
