/*
 * Creates the Game once, on the first startApp, and keeps it on later starts; pause and destroy do
 * nothing.
 */
import javax.microedition.midlet.MIDlet;

public class FlingMIDlet extends MIDlet {
    Game game;

    protected void startApp() {
        if (this.game == null) {
            this.game = new Game(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
