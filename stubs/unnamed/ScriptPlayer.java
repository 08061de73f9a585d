package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the third-party SMS billing SDK, which is not part of this program. It sends no
 * message: the first paint or key after a purchase starts answers the owner "not paid" through
 * onFail. Only a test's own call to answerPaid(true) makes it answer paid.
 */
public final class ScriptPlayer {

    private static boolean paid;

    private final SceneLoader owner;
    private boolean answered;

    public ScriptPlayer(int width, int height, int upKey, int downKey, int okKey, int backKey, SceneLoader owner) {
        this.owner = owner;
    }

    /** For tests only: the answer the following purchases get. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void load(String path, int productId) {
    }

    public void play() {
    }

    public void paint(Graphics g) {
        answer();
    }

    public void onKey(int key) {
        answer();
    }

    private void answer() {
        if (answered) {
            return;
        }
        answered = true;
        if (paid) {
            owner.onSuccess();
        } else {
            owner.onFail();
        }
    }
}
