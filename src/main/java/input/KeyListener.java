package input;

import javax.microedition.midlet.MIDlet;

/**
 * The host of a scene: it answers for the keys pressed this frame, and is the callback the platform
 * SDK uses to hand back the menu or end the MIDlet.
 */
public interface KeyListener {
    /**
     * The MIDlet this scene runs in, for calls that need the platform.
     */
    MIDlet getMidlet();

    void showMenu();

    void exitApp();

    // left soft key, newly pressed
    boolean isConfirmPressed();

    // right soft key, newly pressed
    boolean isCancelPressed();

    boolean isAnyKeyPressed();
}
