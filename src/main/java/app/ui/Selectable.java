package app.ui;

/**
 * A widget that is lit while it holds the focus.
 */
public class Selectable extends Widget {
    /**
     * The lit flag; nothing in this class sets it.
     */
    public boolean active;
}
