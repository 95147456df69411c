package geometry;

/**
 * Integer math for the track: angles are whole degrees, sines and cosines are 16.16 fixed point
 * (65536 is 1.0), and a heading h points along (-sin h, -cos h) in (x, z), so a growing heading
 * turns left. The 2D helpers work on (x, -z).
 */
public final class Geometry {

    /**
     * sin 0..90 degrees in 16.16 fixed point.
     */
    private static final int[] SINES = {
            0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
            11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
            22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
            32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
            42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
            50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
            56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
            61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
            64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
            65536,
    };

    /**
     * The 3x4 16.16 matrices that Vector3 applies to itself. Each apply call overwrites only the
     * entries that change, so read the matrix before the next call of the same kind.
     */
    public static final long[][] moveMatrix = {{65536, 0, 0, 0}, {0, 65536, 0, 0}, {0, 0, 65536, 0}};
    /**
     * Starts all zero and applyScale sets only the diagonal, so the last column stays 0 and a
     * scale never moves a point.
     */
    public static final long[][] scaleMatrix = new long[3][4];
    /**
     * Row 1 stays fixed at 1.0, so a yaw leaves y alone; applyYaw fills only the x and z entries.
     */
    public static final long[][] yawMatrix = {{0, 0, 0, 0}, {0, 65536, 0, 0}, {0, 0, 0, 0}};
    /**
     * Row 0 stays fixed at 1.0, so a pitch leaves x alone; applyPitch fills only the y and z
     * entries.
     */
    public static final long[][] pitchMatrix = {{65536, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};

    private Geometry() {
    }


    public static int wrapAngle(int angle) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and needs the 360 added
        // back to give 330.
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }


    /**
     * Any int angle works, negative or past 360.
     */
    public static int sin(int angle) {
        angle = wrapAngle(angle);
        // The table covers only 0..90, so the other quadrants fold onto it: 120 reads SINES[60],
        // 200 reads -SINES[20], 300 reads -SINES[60].
        if (angle <= 90) {
            return SINES[angle];
        }
        if (angle <= 180) {
            return SINES[180 - angle];
        }
        if (angle <= 270) {
            return -SINES[angle - 180];
        }
        return -SINES[360 - angle];
    }


    public static int cos(int angle) {
        // Wrapping first keeps the +90 from overflowing when angle is near Integer.MAX_VALUE; sin
        // then wraps 360..449 again.
        return sin(wrapAngle(angle) + 90);
    }


    /**
     * The smallest gap between two headings, 0..180.
     */
    public static int angleDistance(int a, int b) {
        int gap = wrapAngle(a - b);
        // For a = 10 and b = 350, wrapAngle(-340) is 20, which is already the short way round.
        return gap > 180 ? 360 - gap : gap;
    }


    /**
     * True when turning from one heading to the other is a right turn (the heading shrinks).
     */
    public static boolean isClockwise(int from, int to) {
        int gap = wrapAngle(from - to);
        // A gap of exactly 0 or 180 is neither turn, so both give false; from 30 to 10 the gap is
        // 20, a right turn.
        return gap > 0 && gap < 180;
    }


    /**
     * True when the three triangle-vertex indices (0..2) keep the order 0, 1, 2 up to rotation.
     */
    public static boolean isClockwise(int i, int j, int k) {
        // (1, 2, 0) gives true; (0, 2, 1) gives false.
        return (j - i + 3) % 3 == 1 && (k - j + 3) % 3 == 1;
    }


    /**
     * Heading of (dx, dy) in the 2D plane, where dy is -z: atan2(-dx, dy) in degrees, 0..359.
     */
    public static int angleTo(long dx, long dy) {
        long s = -dx;
        long c = dy;
        // as and ac must stay below about 2^47, or the products with table values up to 65536
        // overflow a long.
        long as = abs(s);
        long ac = abs(c);

        // The first angle whose tangent reaches as / ac, then the nearer of it and the one before:
        // sin a * ac - cos a * as is the length times sin(a - angle).
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // SINES[90 - mid] is cos mid, so the test compares tan mid with as / ac without
            // dividing; ac = 0 first passes at 90, where the cosine is 0.
            if (SINES[mid] * ac >= SINES[90 - mid] * as) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        // SINES[91 - lo] is cos(lo - 1), so both sides measure how far each candidate angle
        // misses.
        if (lo > 0 && abs(SINES[lo - 1] * ac - SINES[91 - lo] * as) < abs(SINES[lo] * ac - SINES[90 - lo] * as)) {
            lo--;
        }

        // A negative c puts the heading past 90 from 0, and a negative s past 180: angleTo(1, 0)
        // gives s = -1 and lo = 90, so the result is 270.
        if (c < 0) {
            lo = 180 - lo;
        }
        if (s < 0) {
            lo = 360 - lo;
        }
        // Brings 360 back to 0 when s < 0 and lo is 0. (0, 0) passes the search test at every step
        // and also ends at 0.
        return wrapAngle(lo);
    }


    /**
     * Heading of the vector's horizontal direction: the forward vector of heading h gives h.
     */
    public static int angleOf(Vector3 vector) {
        // The 2D plane is (x, -z), so dy is -z.
        return angleTo(vector.x, -vector.z);
    }


    /**
     * Like angleOf, but -1 when the vector has no horizontal direction.
     */
    public static int headingTo(Vector3 vector) {
        // A zero vector would give 0 from angleTo, which could not be told apart from heading 0.
        if (vector.x == 0L && vector.z == 0L) {
            return -1;
        }
        return angleOf(vector);
    }


    private static long cross(Point2 origin, Point2 a, Point2 b) {
        // The sign tells which side of the line origin-a the point b lies on; 0 means all three
        // are on one line.
        return (a.x - origin.x) * (b.y - origin.y) - (a.y - origin.y) * (b.x - origin.x);
    }


    /**
     * True when the two segments meet at one point, an end touching the other segment included, so
     * that a step starting or ending on a wall, or passing through the corner where two walls join,
     * still hits it. Segments on one line do not cross.
     */
    public static boolean segmentsCross(Point2 a1, Point2 a2, Point2 b1, Point2 b2) {
        long d1 = cross(b1, b2, a1);
        long d2 = cross(b1, b2, a2);
        long d3 = cross(a1, a2, b1);
        long d4 = cross(a1, a2, b2);
        // When d1 and d2 are both 0, a lies along b's line and the pair is rejected; a single 0 is
        // an end touching and still counts.
        return (d1 != 0 || d2 != 0) && ((d1 >= 0 && d2 <= 0) || (d1 <= 0 && d2 >= 0)) && ((d3 >= 0 && d4 <= 0) || (d3 <= 0 && d4 >= 0));
    }


    /**
     * True when the step from start to end passes the gate. A start lying on the gate counts and an
     * end lying on it does not, so a racer that stops on a gate passes it on its next step.
     */
    public static boolean rayHitsSegment(Point2 start, Point2 end, Point2 gateStart, Point2 gateEnd) {
        long d1 = cross(gateStart, gateEnd, start);
        // A start on the gate's line counts only when its projection falls within the gate,
        // 0..span along it.
        if (d1 == 0L) {
            long along = (start.x - gateStart.x) * (gateEnd.x - gateStart.x) + (start.y - gateStart.y) * (gateEnd.y - gateStart.y);
            long span = (gateEnd.x - gateStart.x) * (gateEnd.x - gateStart.x) + (gateEnd.y - gateStart.y) * (gateEnd.y - gateStart.y);
            return along >= 0L && along <= span;
        }
        long d2 = cross(gateStart, gateEnd, end);
        long d3 = cross(start, end, gateStart);
        long d4 = cross(start, end, gateEnd);
        // The strict signs on d1 and d2 leave out an end lying on the gate's line.
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 >= 0 && d4 <= 0) || (d3 <= 0 && d4 >= 0));
    }


    /**
     * Where the lines through a1-a2 and b1-b2 meet; they must not be parallel.
     */
    public static Point2 intersection(Point2 a1, Point2 a2, Point2 b1, Point2 b2) {
        long num = (b1.x - a1.x) * (b2.y - b1.y) - (b1.y - a1.y) * (b2.x - b1.x);
        // Parallel lines make den 0, and the long division then throws ArithmeticException.
        long den = (a2.x - a1.x) * (b2.y - b1.y) - (a2.y - a1.y) * (b2.x - b1.x);
        // num / den is the fraction along a1-a2; integer division rounds each offset toward a1.
        return new Point2(a1.x + (a2.x - a1.x) * num / den, a1.y + (a2.y - a1.y) * num / den);
    }


    /**
     * Distance from p to the line a-b in x-z, times the length of a-b; never negative.
     */
    public static long distanceToLine(Vector3 p, Vector3 a, Vector3 b) {
        // Divide by sqrt of the squared length of a-b to get the plain distance.
        return abs((b.x - a.x) * (p.z - a.z) - (b.z - a.z) * (p.x - a.x));
    }


    /**
     * The point on p1-p2 where normal . (x - point) is 0, or null when the line runs parallel to
     * the plane.
     */
    public static Vector3 intersectPlane(Vector3 p1, Vector3 p2, Vector3 normal, Vector3 point) {
        Vector3 dir = p2.subtract(p1);
        long den = normal.dot(dir);
        if (den == 0L) {
            return null;
        }
        long num = normal.dot(point.subtract(p1));
        // num / den is not held to 0..1, so the point can lie past either end of p1-p2. Each axis
        // rounds toward p1.
        return new Vector3(p1.x + dir.x * num / den, p1.y + dir.y * num / den, p1.z + dir.z * num / den);
    }


    public static long abs(long value) {
        // Long.MIN_VALUE comes back unchanged, because its negation overflows.
        return value < 0L ? -value : value;
    }


    /**
     * Integer square root, rounded down; 0 for negative values.
     */
    public static long sqrt(long value) {
        long root = 0L;
        long bit = 1L << 62;
        // Shrinks bit to the largest power of four not above value; a negative value drives it to
        // 0 and the result stays 0.
        while (bit > value && bit != 0L) {
            bit >>= 2;
        }
        // sqrt(10): bit becomes 4, then root 4 with 6 left, then at bit 1 root 3 with 1 left, so
        // the result is 3.
        while (bit != 0L) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }


    /**
     * Twice the focal length for a screen: the shorter side, so that side spans 90 degrees.
     */
    public static int focalLength(int width, int height) {
        // A 240 x 320 screen gives 240, which is a focal length of 120.
        return Math.min(width, height);
    }


    /**
     * Fills moveMatrix with a move by (x, y, z).
     */
    public static void applyMove(long x, long y, long z) {
        // Moves must stay within about ±2^47, or the shift into 16.16 overflows.
        moveMatrix[0][3] = x << 16;
        moveMatrix[1][3] = y << 16;
        moveMatrix[2][3] = z << 16;
    }


    /**
     * Fills scaleMatrix with a per-axis scale by (x, y, z): a model's unit vertices become a sprite
     * of that width, height and depth.
     */
    public static void applyScale(long x, long y, long z) {
        scaleMatrix[0][0] = x << 16;
        scaleMatrix[1][1] = y << 16;
        scaleMatrix[2][2] = z << 16;
    }


    /**
     * Fills yawMatrix with a turn about the vertical axis: the forward vector (0, 0, -1) turned by
     * h becomes (-sin h, 0, -cos h).
     */
    public static void applyYaw(int sin, int cos) {
        yawMatrix[0][0] = cos;
        yawMatrix[0][2] = sin;
        yawMatrix[2][0] = -sin;
        yawMatrix[2][2] = cos;
    }


    /**
     * Fills pitchMatrix with a pitch about the x axis; a positive angle tilts -z upward.
     */
    public static void applyPitch(int sin, int cos) {
        pitchMatrix[1][1] = cos;
        pitchMatrix[1][2] = -sin;
        pitchMatrix[2][1] = sin;
        pitchMatrix[2][2] = cos;
    }
}
