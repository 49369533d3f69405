import javax.microedition.lcdui.Graphics;

/**
 * The player's character: the map it stands on, its place on the screen and the lines it speaks.
 */
public final class Hero extends SpriteRenderer {

    static final int WIDTH = 24;
    static final int HEIGHT = 32;
    static final int STEP = 4;

    int mapIndex;
    /**
     * The track played on each map, one per map name.
     */
    byte[] mapMusic;
    String[] speeches;
    int speechIndex;
    TextDialog speech;
    int speechTimer;
    boolean speaking;
    int x;
    int y;

    /**
     * One step for a direction key (-1 up, -2 down, -3 left, -4 right), kept on the 240x320 screen.
     */
    final void walk(int key) {
        if (key == -1) y -= STEP;
        else if (key == -2) y += STEP;
        else if (key == -3) x -= STEP;
        else if (key == -4) x += STEP;
        // x stays in 0 to 216 and y in 0 to 288, so the whole 24x32 sprite stays on screen.
        x = Math.max(0, Math.min(x, 240 - WIDTH));
        y = Math.max(0, Math.min(y, 320 - HEIGHT));
    }

    final void draw(Graphics g) {
        graphics = g;
        // Uses set 4, the hero's set in SpriteData, which SceneLoader fills.
        drawSprite(4, 0, x, y, 0);
    }
}
