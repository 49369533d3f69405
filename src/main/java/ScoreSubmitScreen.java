/*
 * Lets the player type a QQ number and upload the high score, run as a small state machine kept in
 * state. handleKey edits the number and moves between input (0), confirmation (1) and sending (2);
 * update performs the upload in state 2 and moves to success (4) or failure (3); render draws the
 * input box and the overlay for the current state. wrapText and drawPage split a message into
 * 11-character lines shown 4 per page, and pageCount tracks how many pages that takes.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreSubmitScreen
{
  /**
   * Cursor position counted back from the end of the QQ number: 0 is after the last digit and
   * -length is before the first; the -3 and -4 keys keep it within that range.
   */
  private byte cursorOffset = 0;
  public int currentPage;
  /**
   * Cycles from 0 to 11 in update, and render shows the cursor only while it is below 5; every key
   * press resets it so the cursor reappears at once.
   */
  private byte blinkCounter = 0;
  private byte state = 0;
  GameCanvas game;
  public String[] lines;
  public byte messageIndex = 0;
  String[] messages;
  public int pageCount;
  Graphics graphics;
  public ScoreSubmitScreen(GameCanvas game, Graphics g)
  {
     this.game = game;
     this.graphics = g;
     this.messageIndex = 0;

    
      // The QQ score is the game score divided by 4 with integer division, so a score of 10 gives
      // 2.
      String gameScore = this.game.score + "";
      String qqScore = this.game.score / 4 + "";
      String maxScore = this.game.highScore + "";
      String maxQQScore = this.game.highScore / 4 + "";
    
      this.messages = new String[] {
        "您的当前游戏积分为"+ gameScore + "，当前的QQ积分为" + qqScore + "。您的最高游戏积分为" + maxScore + "，最高QQ积分为" + maxQQScore + "。",
        "您(媚儿)每升一级都可获得游戏积分，等级越高，分值越高哦！只要完成游戏主线和支线任务就可以获得游戏积分！每4分游戏积分可兑换1分QQ积分。努力探索吧!祝您游戏愉快!",
        "您的最高游戏积分兑换成QQ积分是" + maxQQScore + "分(每4分游戏积分可兑换1分QQ积分！)。免费上传最高QQ积分（不含通信费），赢取大奖！",
        "通过QQ手游PK台的WAP页面查看自己的QQ游戏积分排名，挑战QQ手游PK台，PK英雄榜，赢取大奖！是否查看？", "确定键免费上传积分，返回键返回游戏积分查询菜单！提示：选择此项后游戏将会退出。" };
    // messageIndex was just set to 0, so lines starts as the one-line text "x" with pageCount 1.
    if (this.messageIndex == 0) {
      this.lines = wrapText("x", (byte)11);
    } else {
      this.lines = wrapText(this.messages[this.messageIndex], (byte)11);
    }
    this.currentPage = 1;
  }

  public final void update() {
    if (this.state == 2) {
      // The upload result picks the next state: true leads to success (4) and false to failure
      // (3); either one waits there until a key is pressed.
      this.state = ScoreUploader.getInstance(this.game.canvas.midlet).upload(1, 0, 0, this.game.qqNumber, this.game.highScore / 4) ? (byte)4 : (byte)3;
    }
    if (this.state == 0) {
      // the counter is compared before it is incremented
      if (this.blinkCounter++ > 10) {
        this.blinkCounter = 0;
      }
    }
  }

  public final void handleKey(int keyCode)
  {
    this.blinkCounter = 0;
    if (this.state == 0) {
      // Digits are inserted only while the number is shorter than 13 characters, the width of the
      // box in render. Keys other than 48 to 57 ('0' to '9') give an empty string, so the
      // insertion leaves the text unchanged. The insert index is length + cursorOffset: "12345"
      // with offset -2 and key '6' becomes "123645".
      if (this.game.qqNumber.length() < 13)
      {
        String key;
        switch (keyCode) {
        case 48:
          key = "0"; break;
        case 49:
          key = "1"; break;
        case 50:
          key = "2"; break;
        case 51:
          key = "3"; break;
        case 52:
          key = "4"; break;
        case 53:
          key = "5"; break;
        case 54:
          key = "6"; break;
        case 55:
          key = "7"; break;
        case 56:
          key = "8"; break;
        case 57:
          key = "9"; break;
        default:
          key = ""; break;
        }
        // insert the digit at the cursor position
        this.game.qqNumber = this.game.qqNumber.substring(0, this.game.qqNumber.length() + this.cursorOffset) + key + this.game.qqNumber.substring(this.game.qqNumber.length() + this.cursorOffset, this.game.qqNumber.length());
      }
      if (keyCode == 42) {
        // Key 42 ('*') removes the character just before the cursor, and the check skips it when
        // the cursor is at the start: "12345" with offset -2 becomes "1245".
        if (this.game.qqNumber.length() + this.cursorOffset - 1 >= 0)
          this.game.qqNumber = this.game.qqNumber.substring(0, this.game.qqNumber.length() + this.cursorOffset - 1) + this.game.qqNumber.substring(this.game.qqNumber.length() + this.cursorOffset, this.game.qqNumber.length());
      }
      else if (keyCode == -6) {
        // A second -6 while confirming (state 1) starts the send, and -7 there returns to input.
        this.state = 1;
      }
      else if(keyCode == -7){
    	  // Leaving input shows the third message and sets the canvas subState to 8.
    	  this.messageIndex = 1;
          this.lines = wrapText(this.messages[2], (byte)11);
          this.game.canvas.subState = 8;
      }else if (keyCode == -3) {
        // Moves one digit left and stops at the first digit; -4 below moves right and stops at the
        // end.
        this.cursorOffset--;
        if (this.cursorOffset <= -this.game.qqNumber.length())
          this.cursorOffset = (byte)-this.game.qqNumber.length();
      }
      else if (keyCode == -4) {
        this.cursorOffset++;
        if (this.cursorOffset >= 0)
          this.cursorOffset = 0;
      }
    }
    else if (this.state == 1) {
      if (keyCode == -6) {
        this.state = 2;
      }
      else if(keyCode == -7){
   	  this.state=0; 
      }
    }
    else if (this.state == 3) {
      // Any key dismisses a failure and returns to input; after a success a key also sets subState
      // 8 and shows the fourth message from page 1.
      this.state = 0;
    } else if (this.state == 4) {
      this.state = 0;
      this.game.canvas.subState = 8;
      this.messageIndex = 2;
      this.currentPage = 1;
      this.lines = wrapText(this.messages[3], (byte)11);
    }
    // Every key press clears the canvas musicPlaying flag, whatever the state.
    this.game.canvas.musicPlaying = false;
  }

  final void render()
  {
    this.game.drawPanel(0, 0, 240, 320);
    this.game.drawPanel(0, 0, 240, 22);
    GameCanvas.drawStyledString("积分上传", 120, 2, 17, 4, 0);

    this.graphics.setColor(3284998);

    GameCanvas.drawString(this.graphics, "请输入您的QQ号参与", 9, 28, 0);
    GameCanvas.drawString(this.graphics, "QQ游戏积分榜排名", 9, 48, 0);

      GameCanvas.drawString(this.graphics, "* 键退格", 231, 88, 24);
      GameCanvas.drawString(this.graphics, "免费上传", 231, 110, 24);
      GameCanvas.drawString(this.graphics, "(不含通信费)", 231, 132, 24);

    int qCharWidth = GameCanvas2.defaultFont.stringWidth("Q");
    this.graphics.setColor(5925708);
    // The box is 20 pixels plus 13 widths of "Q", room for the most characters handleKey allows.
    this.graphics.fillRect(2, 67, 20 + qCharWidth * 13, 20);
    this.graphics.setColor(0);
    this.graphics.drawRect(2, 67, 20 + qCharWidth * 13, 20);

    this.graphics.setColor(16777215);

    GameCanvas.drawString(this.graphics, this.game.qqNumber, 5, 70, 0);

    int charWidth = GameCanvas2.defaultFont.stringWidth("0");
    if (this.blinkCounter < 5) {
      // The cursor sits after length + cursorOffset digit widths: 5 digits, offset -2 and width 8
      // give x = 5 + 3*8 = 29, between the third and fourth digits.
      int cursorX = 5 + this.game.qqNumber.length() * charWidth + this.cursorOffset * charWidth;
      this.graphics.drawLine(cursorX, 73, cursorX, 85);
    }

    if (this.state == 0) {
      GameCanvas.drawStyledString("确定", 3, 317, 36, 4, 0);
      GameCanvas.drawStyledString("取消", 237, 317, 40, 4, 0);
    }
    else if (this.state == 1) {
      String[] confirmText = { "确定发送吗?" };
      this.game.drawMessageBox(confirmText, 240, 18, 18, 240, 0);
      GameCanvas.drawStyledString("确定", 3, 317, 36, 4, 0);
      GameCanvas.drawStyledString("取消", 237, 317, 40, 4, 0);
    }
    else if (this.state == 2)
    {
      String[] sendingText = { "短信发送中……" };
      this.game.drawMessageBox(sendingText, 240, 18, 18, 240, 0);
    }

    if (this.state == 4) {
      String[] successText = { " 积分已成功上传 " };
      this.game.drawMessageBox(successText, 240, 18, 18, 240, 0);
      GameCanvas.drawStyledString("确定", 3, 317, 36, 4, 0);
    }
    else if (this.state == 3) {
      String[] failText = { " 积分上传失败 " };
      this.game.drawMessageBox(failText, 240, 18, 18, 240, 0);
      GameCanvas.drawStyledString("确定", 3, 317, 36, 4, 0);
    }
  }

  public final String[] wrapText(String text, byte charsPerLine)
  {
    // Splits the text every 11 characters whatever charsPerLine holds, and sets pageCount to the
    // pages of 4 lines needed: 25 characters give lines of 11, 11 and 3 on one page; empty text
    // gives no lines and pageCount 0.
    int lineCount = text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1);   //行数
    this.pageCount = (lineCount / 4 + (lineCount % 4 == 0 ? 0 : 1)); //页数
    String[] result = new String[lineCount];
    for (int i = 0; i < result.length; i++) {
      int start = i * 11;
      int end = start + 11; if (end > text.length()) {
        end = text.length();
      }
      result[i] = text.substring(start, end);
    }
    return result;
  }

  final void drawPage(Graphics g, String[] pageLines, int style)
  {
    g.setColor(0);
    // Page p (1-based) covers line indices (p-1)*4 to (p-1)*4+3 and stops at the array end; the
    // k-th line of a page goes at y = 320 - 22*(5-k) - 42, so 168, 190, 212 and 234, centred on x
    // 120.
    for (int j = this.currentPage - 1 << 2; (j < (this.currentPage - 1 << 2) + 4) && (j < pageLines.length); j++)
      g.drawString(pageLines[j], 120, 320 - 22 * (4 - (j - (this.currentPage - 1 << 2)) + 1) - 7 - 35, 17);
  }
}
