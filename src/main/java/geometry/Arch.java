/*
 * Builds world geometry for an arch between two points. The constructor stores the end points and
 * their midpoint. addSpan and addArch each build one Sprite from explicit vertex and quad tables
 * and append it to sprites, which is copied one element larger each time. Span sprites carry group
 * -1 and arch sprites group -2; the renderer's depth sort pushes both groups to the far end, so
 * their faces are painted before all others.
 */
package geometry;

public final class Arch {

    /**
     * Geometric anchors for an arch segment.
     */
    public Vector3 start;
    public Vector3 end;
    /**
     * Halved with a right shift, which rounds toward negative infinity: (1, -3, 0) and (2, 0, 0)
     * give (1, -2, 0).
     */
    public Vector3 midpoint;

    public Sprite[] sprites;

    public Arch(Vector3 start, Vector3 end) {
        this.start = start;
        this.end = end;
        this.midpoint = new Vector3(
                (this.start.x + this.end.x) >> 1,
                (this.start.y + this.end.y) >> 1,
                (this.start.z + this.end.z) >> 1);
    }


    /**
     * Adds a single quad through the start, the end and the two given points.
     */
    public final void addSpan(Vector3 groundStart, Vector3 groundEnd, int color) {
        // No origin is set on this sprite, so build keeps the vertices exactly as given, without
        // scaling, turning or moving.
        Sprite sprite = new Sprite(-1, -1);

        // The four corners run around the quad's edge, so the renderer's (0,1,2) and (2,3,0) split
        // covers it without overlap.
        sprite.build(
                new long[][]{
                        {this.start.x, this.start.y, this.start.z},
                        {this.end.x, this.end.y, this.end.z},
                        {groundEnd.x, groundEnd.y, groundEnd.z},
                        {groundStart.x, groundStart.y, groundStart.z},
                },
                new int[][]{
                        {0, 1, 2, 3},
                },
                new int[]{
                        color,
                });

        addSprite(sprite);
    }


    /**
     * Adds four raised quads: two between the ends and the inner points, and two reaching
     * beyond the ends along both lines.
     */
    public final void addArch(Vector3 innerA, Vector3 innerB, int lift, int wallHeight, int wallColor, int topColor) {
        // Each extension reaches about 100 units past an end: with a 500-unit span, progress is
        // -20 and 120. A span under one unit truncates to zero and the division throws.
        int span = (int) this.start.distance(this.end);
        Vector3 beyondStart = getPointAt(-10000 / span);
        Vector3 beyondEnd = getPointAt(100 + 10000 / span);

        int innerWidth = (int) innerA.distance(innerB);
        // beyondInnerA lies 100 units before innerA along the innerA to innerB line, and
        // beyondInnerB 100 units beyond innerB; a zero inner width throws on division.
        Vector3 beyondInnerA = new Vector3(
                innerA.x - 100 * (innerB.x - innerA.x) / innerWidth,
                innerA.y - 100 * (innerB.y - innerA.y) / innerWidth,
                innerA.z - 100 * (innerB.z - innerA.z) / innerWidth);
        Vector3 beyondInnerB = new Vector3(
                innerA.x + (100 + innerWidth) * (innerB.x - innerA.x) / innerWidth,
                innerA.y + (100 + innerWidth) * (innerB.y - innerA.y) / innerWidth,
                innerA.z + (100 + innerWidth) * (innerB.z - innerA.z) / innerWidth);

        Sprite sprite = new Sprite(-2, -1);

        // Faces 0 and 1 are walls 60 units tall standing 40 above the line: start to innerA, and
        // end to innerB. Faces 2 and 3 lie flat at height 100 and reach from those top edges out
        // to the extension points.
        sprite.build(
                new long[][]{
                        {this.start.x, this.start.y + 40L + 60L, this.start.z},
                        {this.start.x, this.start.y + 40L, this.start.z},

                        {innerA.x, innerA.y + 40L, innerA.z},
                        {innerA.x, innerA.y + 40L + 60L, innerA.z},

                        {this.end.x, this.end.y + 40L + 60L, this.end.z},
                        {this.end.x, this.end.y + 40L, this.end.z},

                        {innerB.x, innerB.y + 40L, innerB.z},
                        {innerB.x, innerB.y + 40L + 60L, innerB.z},

                        {beyondStart.x, beyondStart.y + 40L + 60L, beyondStart.z},
                        {beyondInnerA.x, beyondInnerA.y + 40L + 60L, beyondInnerA.z},

                        {beyondEnd.x, beyondEnd.y + 40L + 60L, beyondEnd.z},
                        {beyondInnerB.x, beyondInnerB.y + 40L + 60L, beyondInnerB.z},
                },
                new int[][]{
                        {0, 1, 2, 3},
                        {4, 5, 6, 7},
                        {0, 8, 9, 3},
                        {4, 10, 11, 7},
                },
                new int[]{
                        wallColor,
                        wallColor,

                        topColor,
                        topColor,
                });

        addSprite(sprite);
    }


    /**
     * Progress is a percentage along start to end: 0 gives start, 100 gives end, and values
     * outside that range extrapolate. Division truncates toward zero, so 50 on a 0-to-101 span
     * gives 50.
     */
    private Vector3 getPointAt(int progress) {
        return new Vector3(
                this.start.x + ((this.end.x - this.start.x) * progress) / 100,
                this.start.y + ((this.end.y - this.start.y) * progress) / 100,
                this.start.z + ((this.end.z - this.start.z) * progress) / 100);
    }

    /**
     * Compacts out null entries. The decrement rechecks the slot that the removal shifted down. An
     * array with no nulls is kept as given; each removal replaces it with a new, shorter copy.
     */
    public final void setSprites(Sprite[] sprites) {
        this.sprites = sprites;

        int i = 0;
        while (i < this.sprites.length) {
            if (this.sprites[i] == null) {
                removeSprite(i);
                i--;
            }

            i++;
        }
    }


    /**
     * Allocates a new array one longer on every call, so adding n sprites copies about n squared
     * over 2 references in all.
     */
    public final void addSprite(Sprite sprite) {
        Sprite[] result;

        if (sprites == null) {
            result = new Sprite[1];
            result[0] = sprite;
        } else {
            result = new Sprite[sprites.length + 1];
            System.arraycopy(sprites, 0, result, 0, sprites.length);

            result[sprites.length] = sprite;
        }

        sprites = result;
    }


    /**
     * index must lie in 0..length-1; a null array is left alone.
     */
    public final void removeSprite(int index) {
        if (sprites == null) {
            return;
        }

        Sprite[] result = new Sprite[sprites.length - 1];
        System.arraycopy(sprites, 0, result, 0, index);
        System.arraycopy(sprites, index + 1, result, index, sprites.length - 1 - index);
        sprites = result;
    }
}
