/*
 * Mutable 2D point with long coordinates, used for projected screen positions; assign copies
 * another point's values.
 */
package geometry;

public final class Point2 {

    public long x;
    public long y;

    public Point2() {
    }

    public Point2(long x, long y) {
        set(x, y);
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }


    public final void assign(Point2 point) {
        this.x = point.x;
        this.y = point.y;
    }

}
