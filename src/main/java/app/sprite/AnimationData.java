/*
 * Holds one animation entry as read by SpriteSheet.loadAnimations: per-shape drawn parts and
 * hitboxes, per-sequence frame values, layers and flags, and the image slots the entry uses.
 * Instances come only from create, and the fields stay public so SpriteSheet can empty them in
 * place on release.
 */
package app.sprite;

public final class AnimationData {
    /**
     * One array per sequence with getStride() shorts per frame: the shape index, the transform,
     * the duration in ticks, and a fourth value when the sheet has one.
     */
    public short[][] frameData = null;
    public short[] imageIndices = null;
    public short[][] layers = null;
    public short[][] flags = null;
    public short[][] parts = null;
    public short[][] hitboxes = null;

    private AnimationData(short[][] parts, short[][] frameData,
                          short[] imageIndices, short[][] layers,
                          short[][] flags, short[][] hitboxes) {
        this.parts = parts;
        this.frameData = frameData;
        this.imageIndices = imageIndices;
        this.layers = layers;
        this.flags = flags;
        this.hitboxes = hitboxes;
    }

    /**
     * Returns null unless parts and frameData are both present, so a non-null result always has
     * both.
     */
    public static AnimationData create(short[][] parts,
                                        short[][] frameData, short[] imageIndices,
                                        short[][] layers, short[][] flags, short[][] hitboxes) {
        if (parts != null && frameData != null) {
            return new AnimationData(parts, frameData,
                    imageIndices, layers, flags, hitboxes);
        }
        return null;
    }
}
