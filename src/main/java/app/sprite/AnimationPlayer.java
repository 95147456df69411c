/*
 * Plays one animation entry of a SpriteSheet by keeping the current sequence, frame and tick,
 * stepping them with advanceFrame, and handing them with its position to the sheet for painting
 * and hitbox lookup. The entry is fetched from the sheet at construction and again on refresh and
 * is cached in current, so an entry that loadAnimations reads later becomes visible only after
 * refresh. Frame counts come from dividing a sequence's array length by the sheet's stride, and
 * the tick counts calls within a frame against that frame's stored duration.
 */
package app.sprite;

import app.moregame.GfxUtil;
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    private short frame;
    private short sequence;
    /**
     * Calls spent in the current frame; it goes back to 0 whenever setFrame runs or the frame's
     * duration is reached.
     */
    private short tick;
    private SpriteSheet sheet;
    private int index;
    private AnimationData current;
    private int posX;
    private int posY;

    /**
     * With a null sheet, current stays null, so the sequence and frame setters return false, paint
     * calls GfxUtil.onUnload and getHitboxes returns -1.
     */
    public AnimationPlayer(SpriteSheet sheet, int index, boolean preload) {
        this.sheet = null;
        this.index = 0;
        this.sequence = 0;
        this.frame = 0;
        this.tick = 0;
        this.current = null;

        this.index = index;
        if (sheet != null) {
            this.sheet = sheet;
            this.current = this.sheet.getAnimation(index);
        }
        // Preloading loads only the images listed in this entry's imageIndices; other images of
        // the sheet stay unloaded.
        if (preload) {
            if (sheet != null) {
                AnimationData anim;
                if ((anim = sheet.getAnimation(this.index)) != null) {
                    if (anim.imageIndices != null) {
                        sheet.loadImagesFor(anim.imageIndices);
                    }
                }
            }
        }
    }

    /**
     * The reset flags put the sequence, and the frame and tick, back to 0; without them they keep
     * their values even if the new entry has fewer sequences or frames. The preload flag is not
     * read.
     */
    public final void refresh(int index,
                               boolean resetSeq, boolean resetFrame, boolean preload) {
        this.index = index;
        if (this.sheet != null) {
            this.current = this.sheet.getAnimation(this.index);
        }
        if (resetSeq) {
            this.sequence = 0;
        }
        if (resetFrame) {
            this.frame = 0;
            this.tick = 0;
        }
    }

    /**
     * The images array belongs to the sheet, so other players on the same sheet also lose these
     * slots; SpriteSheet.draw reloads a missing image the next time it paints it. Indices outside
     * the array are skipped.
     */
    public final void releaseImages() {
        if (this.sheet != null && this.current != null && this.current.imageIndices != null) {
            short[] imageIndices = this.current.imageIndices;
            if (sheet.images != null) {
                if (imageIndices == null) {
                    return;
                }
                for (int i = 0; i < imageIndices.length; i++) {
                    short s;
                    if ((s = imageIndices[i]) < sheet.images.length
                            && s >= 0
                            && sheet.images[s] != null) {
                        sheet.images[s] = null;
                    }
                }
            }
        }
    }

    public final boolean selectSequence(int seq) {
        return this.setSequence(seq, false);
    }

    /**
     * Unlike selectSequence, asking for the sequence already playing returns false and leaves the
     * frame and tick running instead of restarting at frame 0.
     */
    public final boolean changeSequence(int seq) {
        if (seq == this.sequence) {
            return false;
        }
        return this.setSequence(seq, false);
    }

    /**
     * Accepts 0 to frameData.length - 1 and restarts that sequence at frame 0 with tick 0; an
     * out-of-range value changes nothing and returns false.
     */
    public final boolean setSequence(int sequence, boolean force) {
        if (this.current != null && this.current.frameData != null) {
            if (sequence >= 0 && sequence < this.current.frameData.length) {
                this.sequence = (short) sequence;
                this.setFrame(0);
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean setFrame(int frame) {
        if (this.current != null && this.current.frameData != null) {
            if (this.sequence >= 0 && this.sequence < this.current.frameData.length) {
                // The bound is the frame count: a sequence of 12 values with stride 3 accepts
                // frames 0 to 3.
                if (frame < this.current.frameData[this.sequence].length / this.sheet.getStride() && frame >= 0) {
                    short old = this.frame;
                    this.frame = (short) frame;
                    // The tick is reset even when the frame is unchanged, so calling setFrame on
                    // the current frame restarts its duration.
                    this.tick = 0;
                    if (old != this.frame) {
                        this.findSlot();
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Call once per tick; the current sequence must hold frames. With durations 2 and 3 in a
     * two-frame sequence, call 2 moves to frame 1 and call 5 passes the end and returns true. With
     * loop it goes back to frame 0; without loop it holds frame 1 with tick 2, so every later call
     * returns true again. A duration of 0 or 1 advances on every call.
     */
    public final boolean advanceFrame(boolean loop) {
        if (this.current != null && this.current.frameData != null) {
            boolean looped = false;
            short old = this.frame;
            this.tick = (short) (this.tick + 1);
            // Value 2 of a frame's group is its duration in ticks.
            if (this.tick >= this.current.frameData[this.sequence][this.frame * this.sheet.getStride() + 2]) {
                this.tick = 0;
                this.frame = (short) (this.frame + 1);
                if (this.frame >= this.current.frameData[this.sequence].length / this.sheet.getStride()) {
                    if (loop) {
                        this.frame = 0;
                    } else {
                        this.frame = (short) (this.frame - 1);
                        this.tick =
                                (short)
                                        (this.current.frameData[this.sequence][this.frame * this.sheet.getStride()
                                                        + 2]
                                                - 1);
                    }
                    looped = true;
                }
            }
            // findSlot runs only on a real frame change; a looping one-frame sequence stays on
            // frame 0 and skips it.
            if (old != this.frame && this.tick == 0) {
                this.findSlot();
            }
            return looped;
        }
        return false;
    }

    private void findSlot() {
        if (this.sheet.hasExtended && this.current != null) {
            AnimationData anim = this.current;
            if (anim.flags != null) {
                short[] flags = anim.flags[this.sequence];
                for (int i = 0; i < flags.length && flags[i] != this.frame; i += 3) {}
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final int getSequenceCount() {
        if (this.current != null && this.current.frameData != null) {
            return this.current.frameData.length;
        }
        return 0;
    }

    /**
     * Gives 0 when no entry is loaded or the sequence is out of range; otherwise the sequence's
     * value count divided by the stride.
     */
    public final int getFrameCount() {
        if (this.current != null && this.sequence >= 0 && this.sequence < this.getSequenceCount()) {
            return this.current.frameData[this.sequence].length / this.sheet.getStride();
        }
        return 0;
    }

    public final void paint(Graphics g) {
        if (this.sheet != null) {
            this.sheet.draw(g, this.index, this.sequence, this.frame, this.posX, this.posY);
            return;
        }
        GfxUtil.onUnload();
    }

    /**
     * Fills output with x, y, width and height for each type-4 hitbox of the current frame, with
     * the position moved by minus camX and minus camY. Returns the box count, -1 when the sheet,
     * entry or frame is unusable, or -2 when output runs out of room. The entry is read from the
     * sheet's array, not from the cached current.
     */
    public final int getHitboxes(int[] output, int mode, int camX, int camY) {
        if (this.sheet != null) {
            if (sheet.animations != null && this.index < sheet.animations.length && this.index >= 0) {
                return sheet.collectBoxes(output, 4,
                        sheet.frameTable, sheet.animations[this.index],
                        this.sequence, this.frame, this.posX - camX, this.posY - camY);
            }
            GfxUtil.onUnload();
            return -1;
        }
        return -1;
    }
}
