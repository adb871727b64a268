/*
 * Hosts one GameCanvas through the MIDlet lifecycle: starting shows it and calls gameStarted,
 * while pausing, destroying or quitting saves and pauses the game, and quit also tells the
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
        
        game.gameStarted();
    }

    public void pauseApp() {
        game.saveGame();
        game.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        game.saveGame();
        game.pauseGame();
    }
    
    void quit() {
        game.saveGame();
        destroyApp(false);
        notifyDestroyed();
    }

}
