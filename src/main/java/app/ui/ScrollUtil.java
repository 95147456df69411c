package app.ui;

public final class ScrollUtil {
    /**
     * Moves offset by delta without passing limit; content that fits the view does not scroll.
     */
    public static int scroll(int limit, int offset, int delta, int viewHeight, int contentHeight) {
        if (contentHeight <= viewHeight) {
            return 0;
        }
        // limit is the lower bound when delta is negative and the upper bound otherwise. Example:
        // limit 0, offset 10, delta -15 gives 0.
        offset += delta;
        if (delta < 0) {
            return offset < limit ? limit : offset;
        }
        return offset > limit ? limit : offset;
    }
}
