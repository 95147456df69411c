package app.sprite;

/**
 * Holds one animation entry of a SpriteSheet; frameData rows are sequences of stride-sized frame
 * records.
 */
public final class AnimationData {
    public short[][] frameData = null;
    public short[] frameIndices = null;
    public short[][] layers = null;
    public short[][] flags = null;
    public short[][] boxes = null;
    public short[][] pointTable = null;

    private AnimationData(short[][] boxes, short[][] frameData,
                          short[] frameIndices, short[][] layers,
                          short[][] flags, short[][] pointTable) {
        this.boxes = boxes;
        this.frameData = frameData;
        this.frameIndices = frameIndices;
        this.layers = layers;
        this.flags = flags;
        this.pointTable = pointTable;
    }

    /**
     * Returns null unless boxes and frameData are both present, so a non-null result always has
     * both.
     */
    public static AnimationData create(short[][] boxes,
                                        short[][] frameData, short[] frameIndices,
                                        short[][] layers, short[][] flags, short[][] pointTable) {
        if (boxes != null && frameData != null) {
            AnimationData af = new AnimationData(boxes, frameData,
                    frameIndices, layers, flags, pointTable);
            return af;
        }
        return null;
    }
}
