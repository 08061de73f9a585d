/*
 * MIDlet entry point: the first start fetches the shared GameEngine and starts it with this
 * MIDlet, while later starts and pauses only leave or enter the engine's splash state. The static
 * instance, set in the constructor, lets other code reach the MIDlet and call exit.
 */
package main;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameEngine;

public final class Main extends MIDlet {

    private GameEngine engine;
    private static Main instance;

    public Main() {
        instance = this;
    }

    public final void startApp() throws MIDletStateChangeException {
        // A null engine marks the first start, and a resume after pauseApp takes the else branch.
        if (engine == null) {
            engine = GameEngine.getInstance();
            engine.start(this);
        } else {
            engine.exitSplash();
        }
    }

    public final void pauseApp() {
        engine.enterSplash();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        engine = null;
    }

    public static Main getInstance() {
        return instance;
    }

    public final void exit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
