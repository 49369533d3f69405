/*
 * Decodes packed resource byte arrays into nested arrays through the shared cursor readPos, draws
 * sprite frames assembled from image regions with optional horizontal mirroring, and supplies
 * random-number helpers. readResource loads a length-prefixed resource; the read methods then
 * consume it in order, each continuing where the previous one stopped. drawShortFrame reads module
 * and frame tables of the kind these readers produce and draws each piece through
 * drawRegionTransformed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer
{
  /**
   * Replaced on each drawRegionTransformed call; graphics must be assigned before drawImage or
   * drawSprite is used.
   */
  static DirectGraphics directGraphics;
  static Graphics graphics;
  /**
   * The value nextRandom returned last, used to avoid an immediate repeat.
   */
  private static int lastRandom = 0;
  private static Random random = new Random();
  /**
   * Maps the transform index stored in frame data to the value passed to drawRegion.
   */
  private static int[] transformTable = { 0, 5, 3, 6, 2, 7, 1, 4 };

  /**
   * directions, mirrorTable and anchors are indexed by facing, 0 or 1: facing 1 negates x offsets,
   * anchors each piece by its right edge and swaps transform indices 0-3 with 4-7.
   */
  private int[] directions = { 1, -1 };
  private byte[][] mirrorTable = { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 4, 5, 6, 7, 0, 1, 2, 3 } };
  /**
   * Shared read cursor: every reader starts at readPos and leaves it just past what it consumed,
   * so nested readers chain. toShortArray and toByteArray reset it to 0.
   */
  int readPos;
  private int[] anchors = { Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT };
  int counter;

  static void drawImage(Image image, int x, int y, int anchor)
  {
    // The anchor argument is not read; images are always drawn with anchor 17, TOP | HCENTER.
    graphics.drawImage(image, x, y, 17);
  }

  static int nextRandom(int bound)
  {
    // Clearing the sign bit keeps the result in 0 to bound-1; a bound of 0 throws
    // ArithmeticException.
    int value = (random.nextInt() & 0x7FFFFFFF) % bound;
    // avoid returning the same value twice in a row
    if (value == lastRandom) {
      // A repeat is replaced by its double modulo bound: with bound 5, a repeated 3 gives 6 % 5 =
      // 1. A repeated 0 stays 0.
      lastRandom = (value << 1) % bound;
      return lastRandom;
    }
    lastRandom = value;
    return value;
  }

  static int randomRange(int min, int max) {
    if (min == max)
      return min;
    // max is excluded: randomRange(3, 7) returns 3 to 6.
    return min + nextRandom(max - min);
  }

  static String readString(byte[] data, int offset, int length)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < length; i++) {
      // Each char is two bytes, high byte first, so length counts chars and consumes 2*length
      // bytes from offset.
      buffer.append((char)(data[(offset + (i << 1))] << 8 | 0xFF & data[(offset + (i << 1) + 1)]));
    }
    return buffer.toString();
  }

  final String[] readStrings(byte[] data) {
    if (data == null) {
      return null;
    }
    // Counts in this format are one signed byte plus 100, so stored values -100 to 27 give 0 to
    // 227 entries; -98 gives 2. Each string is a char-count byte followed by its chars, and
    // readPos then skips 1 + 2*count bytes.
    String[] strings = new String[100 + data[(this.readPos++)]];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = SpriteRenderer.readString(data, this.readPos + 1, data[(this.readPos + 0)]);
      this.readPos = this.readPos + (1 + (data[(this.readPos + 0)] << 1));
    }
    return strings;
  }

  final String[][] readStringTables(byte[] data)
  {
    // Each table is a complete readStrings block with its own count byte.
    String[][] tables = new String[100 + data[(this.readPos++)]][];
    for (int i = 0; i < tables.length; i++) {
      tables[i] = readStrings(data);
    }
    return tables;
  }

  final byte[][][][] readByteArray4(byte[] data)
  {
    // Nested readers take the outer count first, then read each inner array fully before the next.
    byte[][][][] result = new byte[100 + data[(this.readPos++)]][][][];
    for (int i = 0; i < result.length; i++) {
      result[i] = readByteArray3(data);
    }
    return result;
  }

  final byte[][][] readByteArray3(byte[] data)
  {
    byte[][][] result = new byte[100 + data[(this.readPos++)]][][];
    for (int i = 0; i < result.length; i++) {
      result[i] = readByteArray2(data);
    }
    return result;
  }

  final byte[][] readByteArray2(byte[] data)
  {
    byte[][] result = new byte[100 + data[(this.readPos++)]][];
    for (int i = 0; i < result.length; i++) {
      // Each inner array has its own count byte just before its elements.
      result[i] = new byte[100 + data[(this.readPos++)]];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = data[(this.readPos++)];
      }
    }
    return result;
  }

  final int[] readIntArray(byte[] data) {
    int[] result = new int[100 + data[(this.readPos++)]];
    for (int i = 0; i < result.length; i++) {
      // Ints in these arrays are little-endian over four bytes, while toShortArray and readShort
      // read big-endian.
      result[i] = ((0xFF & data[(this.readPos++)]) << 0 | (0xFF & data[(this.readPos++)]) << 8 | (0xFF & data[(this.readPos++)]) << 16 | (0xFF & data[(this.readPos++)]) << 24);
    }
    return result;
  }

  final int[][] readIntArray2(byte[] data) {
    int[][] result = new int[100 + data[(this.readPos++)]][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new int[100 + data[(this.readPos++)]];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = ((0xFF & data[(this.readPos++)]) << 0 | (0xFF & data[(this.readPos++)]) << 8 | (0xFF & data[(this.readPos++)]) << 16 | (0xFF & data[(this.readPos++)]) << 24);
      }
    }
    return result;
  }

  final byte[] readByteArray(byte[] data) {
    byte[] result = new byte[100 + data[(this.readPos++)]];
    for (int i = 0; i < result.length; i++) {
      result[i] = data[(this.readPos++)];
    }
    return result;
  }

  final short[] readShortArray(byte[] data) {
    short[] result = new short[100 + data[(this.readPos++)]];
    for (int i = 0; i < result.length; i++) {
      // Two bytes per value, low byte first, unlike toShortArray and readShort.
      result[i] = (short)((0xFF & data[(this.readPos++)]) << 0 | (0xFF & data[(this.readPos++)]) << 8);
    }
    return result;
  }

  final short[][] readShortArray2(byte[] data) {
    short[][] result = new short[100 + data[(this.readPos++)]][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new short[100 + data[(this.readPos++)]];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = (short)((0xFF & data[(this.readPos++)]) << 0 | (0xFF & data[(this.readPos++)]) << 8);
      }
    }
    return result;
  }

  final short[][][] readShortArray3(byte[] data) {
    short[][][] result = new short[100 + data[(this.readPos++)]][][];
    for (int i = 0; i < result.length; i++) {
      result[i] = readShortArray2(data);
    }
    return result;
  }

  final short[] toShortArray(byte[] data) {
    this.readPos = 0;
    // Pairs are taken high byte first, and an odd trailing byte is dropped; toByteArray below
    // reverses this, writing 0x1234 as 0x12 then 0x34.
    short[] result = new short[data.length >> 1];
    for (int i = 0; i < result.length; i++) {
      result[i] = (short)((0xFF & data[(this.readPos++)]) << 8 | 0xFF & data[(this.readPos++)]);
    }
    return result;
  }

  final byte[] toByteArray(short[] values) {
    this.readPos = 0;
    byte[] result = new byte[values.length << 1];
    for (int i = 0; i < values.length; i++) {
      result[(this.readPos++)] = (byte)(values[i] >> 8);
      result[(this.readPos++)] = (byte)values[i];
    }
    return result;
  }

  public final void drawByteFrame(Graphics g, Image image, byte[][] modules, byte[][][] frames, int frame, int x, int y, int facing) {
    // The facing argument is ignored; the frame is always drawn unmirrored, anchored top left.
    for (int i = 0; i < frames[frame].length; i++)
      drawRegionTransformed(image, modules[frames[frame][i][0]][0], modules[frames[frame][i][0]][1], modules[frames[frame][i][0]][2], modules[frames[frame][i][0]][3], x + frames[frame][i][1] * this.directions[0], frames[frame][i][2] + y, this.anchors[0], this.mirrorTable[0][frames[frame][i][3]], g);
  }

  public final void drawShortFrame(Graphics g, Image image, short[][] modules, short[][][] frames, int frame, int x, int y, int facing) {
    // Each frame row holds pieces of the form module index, dx, dy, transform index, and each
    // module row gives srcX, srcY, width, height. With facing 1 a piece at dx 10 drawn at x 100
    // has its right edge at 90.
    for (int i = 0; i < frames[frame].length; i++)
      drawRegionTransformed(image, modules[frames[frame][i][0]][0], modules[frames[frame][i][0]][1], modules[frames[frame][i][0]][2], modules[frames[frame][i][0]][3], x + frames[frame][i][1] * this.directions[facing], frames[frame][i][2] + y, this.anchors[facing], this.mirrorTable[facing][frames[frame][i][3]], g);
  }

  public static void drawRegionTransformed(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform, Graphics g)
  {
    // The DirectGraphics is only stored; the drawing itself is g.drawRegion with the table-mapped
    // transform and the given anchor.
    directGraphics = DirectUtils.getDirectGraphics(g);
    g.drawRegion(image, srcX, srcY, width, height, transformTable[transform], x, y, anchor);
  }

  public final void drawSprite(int type, int layer, int x, int y, int frame) {
    // type and layer are not read: this always draws a frame of image set 4, facing 0, on the
    // static graphics.
    drawShortFrame(graphics, SpriteData.images[4], SpriteData.modules[4], SpriteData.frames[4], frame, x, y, 0);
  }

  final short[][][] readShortFrames(byte[] data)
  {
    // These counts are 16-bit values read high byte first through readShort, not the byte-plus-100
    // counts of the other readers.
    short[][][] result = new short[readShort(data)][][];
    for (int i = 0; i < result.length; i++)
      result[i] = readShortTable(data);
    return result;
  }

  final short[][] readShortTable(byte[] data) {
    short[][] result = new short[readShort(data)][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new short[readShort(data)];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = readShort(data);
      }
    }
    return result;
  }

  private short readShort(byte[] data) {
    return (short)((0xFF & data[(this.readPos++)]) << 8 | 0xFF & data[(this.readPos++)]);
  }

  byte[] readResource(String path) {
    byte[] result = null;
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(getClass().getResourceAsStream(path));
      // The first two bytes, high byte first, give the payload length; if that read fails, as for
      // a missing resource, the stack trace is printed and null is returned.
      result = new byte[stream.readShort()];
      stream.readFully(result);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception ignored) {
      }
    }return result;
  }

  public static int abs(int value)
  {
    // Zero and negatives are negated; Integer.MIN_VALUE stays negative because its negation
    // overflows.
    if (value > 0)
      return value;
    return -value;
  }
}
