/*
 * Mutable 3D vector with long components. add, subtract and scale return new vectors, while set,
 * copyFrom, moveBy, scaleBy, pitch and yaw change this one. The last four fill a matrix in
 * Geometry and apply it with each row's result shifted right 16 bits, so matrix entries are in
 * units of 1/65536.
 */
package geometry;

public final class Vector3 {

    /**
     * Static temporaries shared by every vector, used by applyMatrix.
     */
    private static long scratchX;
    private static long scratchY;
    private static long scratchZ;

    public long x;
    public long y;
    public long z;

    public Vector3() {
    }

    public Vector3(long x, long y, long z) {
        set(x, y, z);
    }


    public Vector3(Vector3 vector) {
        set(vector.x, vector.y, vector.z);
    }


    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }


    public final void copyFrom(Vector3 vector) {
        this.x = vector.x;
        this.y = vector.y;
        this.z = vector.z;
    }


    public final Vector3 add(Vector3 vector) {
        return new Vector3(this.x + vector.x, this.y + vector.y, this.z + vector.z);
    }


    public final Vector3 subtract(Vector3 vector) {
        return new Vector3(this.x - vector.x, this.y - vector.y, this.z - vector.z);
    }


    /**
     * Multiplies before dividing, and the division truncates toward zero: (5, 7, 9).scale(1, 2)
     * gives (2, 3, 4).
     */
    public final Vector3 scale(int numerator, int denominator) {
        return new Vector3(this.x * numerator / denominator, this.y * numerator / denominator, this.z * numerator / denominator);
    }


    public final long dot(Vector3 vector) {
        return this.x * vector.x + this.y * vector.y + this.z * vector.z;
    }


    public final void moveBy(Vector3 vector) {
        Geometry.applyMove(vector.x, vector.y, vector.z);
        applyMatrix(Geometry.moveMatrix);
    }


    public final void scaleBy(long x, long y, long z) {
        Geometry.applyScale(x, y, z);
        applyMatrix(Geometry.scaleMatrix);
    }


    public final long distance(Vector3 vector) {
        Vector3 diff = subtract(vector);
        return diff.length();
    }


    /**
     * All three rows are computed from the original x, y and z before any of them is overwritten,
     * which is why the temporaries are used. The arithmetic shift rounds toward negative infinity.
     */
    private void applyMatrix(long[][] elements) {
        Vector3.scratchX = elements[0][0] * this.x + elements[0][1] * this.y + elements[0][2] * this.z + elements[0][3];

        Vector3.scratchY = elements[1][0] * this.x + elements[1][1] * this.y + elements[1][2] * this.z + elements[1][3];

        Vector3.scratchZ = elements[2][0] * this.x + elements[2][1] * this.y + elements[2][2] * this.z + elements[2][3];

        this.x = Vector3.scratchX >> 16;
        this.y = Vector3.scratchY >> 16;
        this.z = Vector3.scratchZ >> 16;
    }


    /**
     * Geometry.sqrt of the squared length.
     */
    public final long length() {
        return Geometry.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }


    public final void pitch(int angle) {
        Geometry.applyPitch(Geometry.sin(angle), Geometry.cos(angle));
        applyMatrix(Geometry.pitchMatrix);
    }


    /**
     * angle uses the same degree units as Renderer.heading; yaw(0) is what updateBasis and project
     * use for the straight-ahead case.
     */
    public final void yaw(int angle) {
        Geometry.applyYaw(Geometry.sin(angle), Geometry.cos(angle));
        applyMatrix(Geometry.yawMatrix);
    }

}
