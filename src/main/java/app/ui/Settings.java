package app.ui;

/**
 * While testNumber is set, the canvas paints a notice; nothing sets it.
 */
public final class Settings {
    /**
     * null means no notice is painted.
     */
    public static String testNumber;
}
