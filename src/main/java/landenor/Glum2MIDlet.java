/*
 * Hosts one GameCanvas through the MIDlet lifecycle: starting shows it and calls startThread,
 * while pausing, destroying or quitting saves and stops the game thread, and quit also tells the
 * platform the MIDlet is finished.
 */
package landenor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Glum2MIDlet
extends MIDlet {

    private GameCanvas game = new GameCanvas(this, Display.getDisplay(this));

    public void startApp() {
        Display.getDisplay(this).setCurrent(game); 
        
        game.startThread();
    }

    public void pauseApp() {
        game.saveGame();
        game.stopThread();
    }

    public void destroyApp(boolean unconditional) {
        game.saveGame();
        game.stopThread();
    }
    
    void quit() {
        game.saveGame();
        destroyApp(false);
        notifyDestroyed();
    }

}
