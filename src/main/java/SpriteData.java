import javax.microedition.lcdui.Image;

/**
 * The loaded sprite sets, indexed by set; set 4 is the hero's.
 */
final class SpriteData {

    /**
     * Five slots, sets 0 to 4; each slot is null until its set is loaded.
     */
    static Image[] images = new Image[5];
    static short[][][] modules = new short[5][][];
    static short[][][][] frames = new short[5][][][];
}
