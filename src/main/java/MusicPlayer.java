import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI track at a time from /music/<index>.mid; starting a new track closes the previous
 * player.
 */
public final class MusicPlayer
{
  byte lastTrackIndex = -1;
  byte loopsRemaining;
  Player player;
  private VolumeControl volumeControl;
  byte volume = 30;
  byte pendingTrack;
  /**
   * The loop count of each of ten tracks, all starting at -1 (loop forever).
   */
  byte[] trackLoops = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

  public MusicPlayer(GameCanvas2 canvas)
  {
  }

  private Player createPlayer(int trackIndex, int startTime)
  {
    String[] contentTypes = { "audio/midi", "audio/x-wav" };
    try {
      if (this.player != null) {
        this.player.close();
      }
      this.player = null;
      // Only the MIDI content type is ever used, even though a WAV type is listed.
      this.player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + trackIndex + ".mid"), contentTypes[0]);
      this.player.prefetch();

      this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      this.volumeControl.setLevel(this.volume);

      return this.player;
    } catch (Exception e) {
      e.printStackTrace();
    }return this.player;
  }

  /**
   * A track that is already the current one is not reloaded unless force is set or stop closed
   * its player; loopCount is stored as loopsRemaining, and loading always starts at 0.
   */
  final boolean play(int trackIndex, int loopCount, boolean force)
  {
    try {
      // Comparing against a byte cast means track numbers above 127 wrap around.
      if ((this.lastTrackIndex != (byte)trackIndex) || (force) || (this.player != null && this.player.getState() == Player.CLOSED)) {
        this.lastTrackIndex = (this.pendingTrack = (byte)trackIndex);
        this.loopsRemaining = (byte)loopCount;
        createPlayer(this.pendingTrack, 0);
      }
      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

  final void start()
  {
    try {
      this.player.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  final boolean stop()
  {
    try {
      if (this.player != null)
        this.player.close();
      // Always returns false; player is closed but left non-null, so the next play of any track
      // loads a new player.
      return false;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
