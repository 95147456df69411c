/*
 * MIDlet whose start, pause and destroy callbacks all do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class Kart3D3_N97 extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

}
