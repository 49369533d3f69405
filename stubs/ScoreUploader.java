import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the client of the QQ score service, which on the phone sends the score to the
 * game's server as a text message. Here the message is composed and printed; the upload succeeds
 * when the QQ number is one (5 to 13 digits).
 */
public final class ScoreUploader {

    private static ScoreUploader instance;

    public static synchronized ScoreUploader getInstance(MIDlet midlet) {
        if (instance == null) {
            instance = new ScoreUploader();
        }
        return instance;
    }

    public boolean upload(int gameId, int mode, int level, String qqNumber, int points) {
        System.out.println("SCORE " + gameId + " " + mode + " " + level + " " + qqNumber + " " + points);
        if (qqNumber == null || qqNumber.length() < 5 || qqNumber.length() > 13) {
            return false;
        }
        for (int i = 0; i < qqNumber.length(); i++) {
            if (qqNumber.charAt(i) < '0' || qqNumber.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
