/*
 * Reads a sprite resource and paints its animations and reports their hitboxes. The header holds
 * four flags, image path and key pairs, labels, texts, a five-value frame table row per region,
 * the animation count and, for the shared-file layout, one int per animation. Each entry holds
 * shapes of positioned entries, which are split at load into drawn parts and hitboxes, then
 * sequences of frames, with layers, flags and image slots when the flags ask for them. draw and
 * collectBoxes both take a frame's shape index and transform from frameData and walk that shape's
 * entries through the frame table. Calls must come in order, since loadAnimations returns at once
 * without an animations array and draw needs frameTable.
 */
package app.sprite;

import app.moregame.GfxUtil;
import app.moregame.Metrics;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data read from a resource under /res/ks: header tables first via load, animation entries
 * via loadAnimations, images on demand.
 */
public final class SpriteSheet {
    /**
     * One row of five shorts per region: [0] type, [1] and [2] source x and y, [3] width, [4]
     * height. For image parts the type is also the images slot to draw from.
     */
    public short[][] frameTable = null;
    /**
     * One slot per image path; null slots are filled on demand by draw, loadImages and
     * loadImagesFor.
     */
    public Image[] images = null;
    /**
     * When set, the header carries labels and each sequence carries a flags array of three shorts
     * per record.
     */
    public boolean hasExtended = false;
    /**
     * Sized by the header's animation count; slots stay null until loadAnimations fills them.
     */
    public AnimationData[] animations = null;
    private String path;
    /**
     * Adds a layers array per sequence and an imageIndices list per entry.
     */
    private boolean hasExtra = false;
    /**
     * Adds a fourth value per frame, which raises frameStride from 3 to 4.
     */
    private boolean hasAlpha = false;
    /**
     * When set, each entry is read from its own _<index>.bin file and no durations are read; when
     * clear, all entries come from one _all.bin file.
     */
    private boolean singleFile = false;
    private int[] durations = null;
    private String[] imagePaths = null;
    private String[] imageKeys = null;
    private String[] texts = null;
    private String[] labels = null;
    /**
     * Shorts per shape entry: region, x offset, y offset, transform.
     */
    private byte entrySize = 4;
    /**
     * Shorts per frame in frameData; readHeader adds 1 when hasAlpha is set.
     */
    private byte frameStride = 3;

    private SpriteSheet() {}

    /**
     * Gives null for a null path or when the header cannot be read; on failure whatever was partly
     * read is cleared first.
     */
    public static SpriteSheet load(String path) {
        if (path == null) return null;
        SpriteSheet sheet = new SpriteSheet();
        sheet.path = path;
        boolean ok = sheet.readHeader();
        if (!ok) {
            sheet.release();
            sheet = null;
        }
        return sheet;
    }

    /**
     * Each AnimationData is emptied in place rather than only dropped, so an AnimationPlayer still
     * holding one sees null frameData and its setters return false.
     */
    private void release() {
        this.releaseImages();
        this.frameTable = null;
        if (this.texts != null) {
            for (int i = 0; i < this.texts.length; i++) this.texts[i] = null;
            this.texts = null;
        }
        if (this.imagePaths != null) {
            for (int i = 0; i < this.imagePaths.length; i++)
                this.imagePaths[i] = null;
            this.imagePaths = null;
        }
        if (this.labels != null) {
            for (int i = 0; i < this.labels.length; i++) this.labels[i] = null;
            this.labels = null;
        }
        if (this.animations != null) {
            for (int i = 0; i < this.animations.length; i++) this.releaseAnimation(i);
        }
    }

    /**
     * Reads in a fixed order; a missing resource or short read throws into the catch, which
     * reports through GfxUtil and returns false. Counts are signed shorts, and a zero or negative
     * count leaves the matching array null.
     */
    private boolean readHeader() {
        boolean ok = true;
        DataInputStream dis = null;
        String filename =
                new StringBuffer()
                        .append("/res/ks")
                        .append(this.path)
                        .toString();
        try {
            dis = GfxUtil.openResource(filename);
            this.hasExtra = dis.readBoolean();
            this.hasExtended = dis.readBoolean();
            this.hasAlpha = dis.readBoolean();
            this.singleFile = dis.readBoolean();
            // The result is 3 shorts per frame, or 4 with hasAlpha.
            this.frameStride = (byte) (this.frameStride + (this.hasAlpha ? 1 : 0));
            short count = dis.readShort();
            if (count > 0) {
                this.imagePaths = new String[count];
                this.imageKeys = new String[count];
                // Images and animations arrays are kept if already set, so their lengths follow the
                // first read.
                if (this.images == null)
                    this.images = new Image[count];
                for (short i = 0; i < count; i = (short) (i + 1)) {
                    this.imagePaths[i] = dis.readUTF();
                    this.imageKeys[i] = dis.readUTF();
                }
            }
            if (this.hasExtended) {
                count = dis.readShort();
                if (count > 0) {
                    this.labels = new String[count];
                    for (short i = 0; i < count; i = (short) (i + 1)) {
                        this.labels[i] = dis.readUTF();
                    }
                }
            }
            count = dis.readShort();
            if (count > 0) {
                this.texts = new String[count];
                for (short i = 0; i < count; i = (short) (i + 1)) {
                    this.texts[i] = dis.readUTF();
                }
            }
            this.frameTable = null;
            count = dis.readShort();
            if (count > 0) {
                this.frameTable = new short[count][];
                for (short i = 0; i < count; i = (short) (i + 1)) {
                    this.frameTable[i] = new short[5];
                    this.frameTable[i][0] = dis.readShort();
                    this.frameTable[i][1] = dis.readShort();
                    this.frameTable[i][2] = dis.readShort();
                    this.frameTable[i][3] = dis.readShort();
                    this.frameTable[i][4] = dis.readShort();
                }
            }
            count = dis.readShort();
            if (count > 0) {
                if (this.animations == null)
                    this.animations = new AnimationData[count];
            }
            if (!this.singleFile) {
                // With a count of zero or less no animations array exists, but durations still gets
                // allocated with that count; a negative count throws and fails the load.
                this.durations = new int[count];
                for (short i = 0; i < count; i = (short) (i + 1)) {
                    this.durations[i] = dis.readInt();
                }
            }
        } catch (Exception e) {
            ok = false;
            new StringBuffer()
                    .append("loadAnimation error: ")
                    .append(filename)
                    .toString();
            GfxUtil.onUnload();
            GfxUtil.onError();
        } finally {
            // The stream is closed on success and on failure; a close error is reported but does
            // not change the result.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    GfxUtil.onError();
                }
            }
        }
        return ok;
    }

    /**
     * Reads entries 0 to animations.length - 1 in order; an entry whose slot is already set is
     * read past but kept. A read error ends the loop at that entry and is reported through
     * GfxUtil.onError, so earlier entries stay loaded and later ones stay null.
     */
    public final void loadAnimations(int[] indices) {
        if (this.animations == null) return;
        DataInputStream dis = null;
        // The path must contain a '.', as the extension is cut at its last dot before the try:
        // with path /a.dat the files are /res/ks/a_all.bin, or /res/ks/a_0.bin, /res/ks/a_1.bin
        // and so on.
        String base = this.path.substring(0, this.path.lastIndexOf('.'));
        try {
            if (!this.singleFile) {
                dis =
                        GfxUtil.openResource(
                                new StringBuffer()
                                        .append("/res/ks")
                                        .append(base)
                                        .append("_all.bin")
                                        .toString());
            }
            Vector drawnParts = new Vector();
            Vector boxEntries = new Vector();
            int idx;
            for (idx = 0; idx < this.animations.length; idx++) {
                // The previous entry's file is closed before the next opens, so each file holds
                // exactly one entry.
                if (this.singleFile) {
                    if (dis != null) {
                        dis.close();
                    }
                    dis =
                            GfxUtil.openResource(
                                    new StringBuffer()
                                            .append("/res/ks")
                                            .append(base)
                                            .append("_")
                                            .append(idx)
                                            .append(".bin")
                                            .toString());
                }
                short[][] parts = null;
                short[][] hitboxes = null;
                short[][] sequences = null;
                short[] imageIndices = null;
                short[][] layers = null;
                short[][] flags = null;
                short shapeCount = dis.readShort();
                // enc 0 stores offsets as shorts and any other value as signed bytes; the
                // transform is an unsigned byte either way.
                byte enc = dis.readByte();
                if (shapeCount > 0) {
                    parts = new short[shapeCount][];
                    hitboxes = new short[shapeCount][];
                    for (short i = 0; i < shapeCount; i = (short) (i + 1)) {
                        short entryCount = dis.readShort();
                        if (entryCount > 0) {
                            // The two vectors are reused across shapes and cleared for each shape
                            // that has entries; a shape with zero entries leaves parts[i] and
                            // hitboxes[i] null.
                            drawnParts.removeAllElements();
                            boxEntries.removeAllElements();
                            for (short j = 0; j < entryCount; j = (short) (j + 1)) {
                                short[] e = new short[this.entrySize];
                                e[0] = dis.readShort();
                                if (enc == 0) {
                                    e[1] = dis.readShort();
                                    e[2] = dis.readShort();
                                } else {
                                    e[1] = dis.readByte();
                                    e[2] = dis.readByte();
                                }
                                e[3] = (short) (dis.readByte() & 0xff);
                                drawnParts.addElement(e);
                            }
                            // entries whose type lies in 6410..6665 are collision boxes, kept apart from drawn parts
                            for (short j = 0; j < entryCount; j = (short) (j + 1)) {
                                if (j >= drawnParts.size()) break;
                                short[] e = (short[]) drawnParts.elementAt(j);
                                short type = this.frameTable[e[0]][0];
                                if (type < 6410 || type > 6665) continue;
                                boxEntries.addElement(e);
                                // Removing shifts the next entry into slot j, so j steps back to
                                // test it: with box, box, part both boxes are removed and the part
                                // stays at 0.
                                drawnParts.removeElementAt(j);
                                j = (short) (j - 1);
                            }
                            // Entries are flattened to entrySize shorts each, so entry k of a
                            // shape starts at k * 4.
                            parts[i] = new short[drawnParts.size() * this.entrySize];
                            for (short j = 0; j < drawnParts.size(); j = (short) (j + 1)) {
                                short[] part = (short[]) drawnParts.elementAt(j);
                                parts[i][j * this.entrySize] = part[0];
                                parts[i][j * this.entrySize + 1] = part[1];
                                parts[i][j * this.entrySize + 2] = part[2];
                                parts[i][j * this.entrySize + 3] = part[3];
                            }
                            hitboxes[i] = new short[boxEntries.size() * this.entrySize];
                            for (short j = 0; j < boxEntries.size(); j = (short) (j + 1)) {
                                short[] e = (short[]) boxEntries.elementAt(j);
                                hitboxes[i][j * this.entrySize] = e[0];
                                hitboxes[i][j * this.entrySize + 1] = e[1];
                                hitboxes[i][j * this.entrySize + 2] = e[2];
                                hitboxes[i][j * this.entrySize + 3] = e[3];
                            }
                        }
                    }
                }
                short sequenceCount = dis.readShort();
                if (sequenceCount > 0) {
                    sequences = new short[sequenceCount][];
                    // layers and flags exist only with their header flags and are read for every
                    // sequence right after its frames.
                    if (this.hasExtra) layers = new short[sequenceCount][];
                    if (this.hasExtended) flags = new short[sequenceCount][];
                    for (short i = 0; i < sequenceCount; i = (short) (i + 1)) {
                        short frameCount = dis.readShort();
                        if (frameCount > 0) {
                            sequences[i] = new short[frameCount * this.frameStride];
                            for (short j = 0; j < frameCount; j = (short) (j + 1)) {
                                // Per frame: the shape index as a short, then the transform and
                                // duration as unsigned bytes, plus a fourth unsigned byte with
                                // hasAlpha.
                                sequences[i][j * this.frameStride] = dis.readShort();
                                sequences[i][j * this.frameStride + 1] = (short) (dis.readByte() & 0xff);
                                sequences[i][j * this.frameStride + 2] = (short) (dis.readByte() & 0xff);
                                if (this.hasAlpha) {
                                    sequences[i][j * this.frameStride + 3] = (short) (dis.readByte() & 0xff);
                                }
                            }
                        }
                        if (this.hasExtra) {
                            short layerCount = dis.readShort();
                            layers[i] = new short[layerCount];
                            for (int j = 0; j < layerCount; j++) {
                                layers[i][j] = dis.readShort();
                            }
                        }
                        if (this.hasExtended) {
                            short flagCount = dis.readShort();
                            // The stored count is in records of three shorts, so a count of 2
                            // reads six values.
                            flags[i] = new short[flagCount * 3];
                            for (int j = 0; j < flags[i].length; j++) {
                                flags[i][j] = dis.readShort();
                            }
                        }
                    }
                }
                if (this.hasExtra) {
                    // Read only with hasExtra; otherwise the entry's imageIndices stays null.
                    imageIndices = new short[dis.readShort()];
                    for (int j = 0; j < imageIndices.length; j++) {
                        imageIndices[j] = dis.readShort();
                    }
                }
                // An entry with no shapes or no sequences stays null in animations, matching the
                // rule in AnimationData.create.
                if (parts != null && sequences != null) {
                    if (this.animations[idx] == null) {
                        this.animations[idx] = AnimationData.create(parts, sequences,
                                imageIndices, layers, flags, hitboxes);
                    }
                }
            }
            drawnParts.removeAllElements();
            boxEntries.removeAllElements();
            // In per-entry mode the last file is closed here; the finally block closes the stream
            // in the other cases.
            if (this.singleFile) {
                dis.close();
                dis = null;
            }
        } catch (Exception e) {
            GfxUtil.onError();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Loads the entry's images into their null slots through "/" plus the stored path; loaded
     * slots are kept and indices outside images are skipped. The entry must already have been read
     * by loadAnimations.
     */
    public final void loadImages(int index) {
        if (this.animations == null || index < 0 || index >= this.animations.length)
            return;
        // Throws if the entry is null or lacks imageIndices.
        short[] imageIndices = this.animations[index].imageIndices;
        int i = 0;
        while (i < imageIndices.length) {
            short s;
            if ((s = imageIndices[i]) >= 0 && s < this.images.length) {
                if (this.images[s] == null) {
                    this.images[s] =
                            GfxUtil.loadResImage(
                                    new StringBuffer()
                                            .append("/")
                                            .append(this.imagePaths[s])
                                            .toString());
                }
            }
            i++;
        }
    }

    /**
     * Same loading as loadImages for a caller-given slot list; the list and images must both be
     * non-null.
     */
    public final void loadImagesFor(short[] imageIndices) {
        int i = 0;
        while (i < imageIndices.length) {
            short s;
            if ((s = imageIndices[i]) >= 0 && s < this.images.length) {
                if (this.images[s] == null) {
                    this.images[s] =
                            GfxUtil.loadResImage(
                                    new StringBuffer()
                                            .append("/")
                                            .append(this.imagePaths[s])
                                            .toString());
                }
            }
            i++;
        }
    }

    /**
     * Drops every image; draw reloads a slot when it next needs it, and loadImages or
     * loadImagesFor refill slots on request.
     */
    public final void releaseImages() {
        if (this.images == null) return;
        for (int i = 0; i < this.images.length; i++) {
            if (this.images[i] != null) {
                this.images[i] = null;
            }
        }
    }

    /**
     * Null when the index is out of range, loadAnimations has not run, or the entry was not
     * stored.
     */
    public final AnimationData getAnimation(int index) {
        if (this.animations == null || index < 0 || index >= this.animations.length)
            return null;
        return this.animations[index];
    }

    private void releaseAnimation(int index) {
        if (this.animations == null
                || index < 0
                || index >= this.animations.length
                || this.animations[index] == null) {
            return;
        }
        AnimationData anim = this.animations[index];
        anim.parts = null;
        anim.frameData = null;
        anim.imageIndices = null;
        anim.layers = null;
        anim.flags = null;
        this.animations[index] = null;
    }

    /**
     * Writes x, y, width and height for each hitbox of the given type in one frame into output,
     * four ints per box, and returns the count. -1 means bad arguments, a missing entry or frame
     * table, or a sequence or frame out of range; -2 means output filled up, with the boxes so far
     * already written. The frame's shape index selects a row of anim.hitboxes, filled by
     * loadAnimations.
     */
    public final int collectBoxes(int[] output, int hitboxType,
                                   short[][] frameTable, AnimationData anim,
                                   int sequence, int frame,
                                   int posX, int posY) {
        // Only hitbox types 0 to 19 are accepted.
        if (output == null || hitboxType < 0 || hitboxType > 19) return -1;
        if (anim == null || frameTable == null) {
            GfxUtil.onUnload();
            return -1;
        }
        if (sequence >= anim.frameData.length
                || frame >= anim.frameData[sequence].length / this.getStride()) {
            GfxUtil.onUnload();
            return -1;
        }
        short shape =
                anim.frameData[sequence][frame * this.getStride()];
        byte frameTransform = (byte) anim.frameData[sequence][frame * this.getStride() + 1];
        short[] entries = anim.hitboxes[shape];
        int n = 0;
        for (int i = 0; i < entries.length / this.entrySize; i++) {
            short region = entries[i * this.entrySize];
            int ox = entries[i * this.entrySize + 1];
            int oy = entries[i * this.entrySize + 2];
            int transform = (byte) entries[i * this.entrySize + 3];
            if (region >= frameTable.length) {
                GfxUtil.onUnload();
                continue;
            }
            short type = frameTable[region][0];
            short fw = frameTable[region][3];
            short fh = frameTable[region][4];
            // box types are stored as 6410 + hitbox type
            if (type < 6410 || type > 6665 || type - 6410 != hitboxType)
                continue;
            // Frame transform bits: 2 negates the x offset, 1 the y offset, 4 swaps the two
            // offsets; the entry's own transform is then combined with it through
            // GfxUtil.TRANSFORMS.
            if (frameTransform != 0) {
                if ((frameTransform & 2) != 0) ox = -ox;
                if ((frameTransform & 1) != 0) oy = -oy;
                if ((frameTransform & 4) != 0) {
                    int tmp = ox;
                    ox = oy;
                    oy = tmp;
                }
                transform = GfxUtil.TRANSFORMS[transform][frameTransform];
            }
            short bw = fw;
            short bh = fh;
            // Transform bit 4 swaps the box's width and height.
            if ((transform & 4) != 0) {
                bw = fh;
                bh = fw;
            }
            // Offsets give the box centre: a 10 by 6 box with offset (3, -2) at position (100, 50)
            // gives x = 100 + 3 - 5 = 98 and y = 50 - 2 - 3 = 45.
            int ax = posX + (ox - bw / 2);
            int ay = posY + (oy - bh / 2);
            // Room is checked before each write, so an output of length 8 holds two boxes and a
            // third match returns -2.
            if (output.length >= (n + 1) * 4) {
                output[(n << 2) + 0] = ax;
                output[(n << 2) + 1] = ay;
                output[(n << 2) + 2] = bw;
                output[(n << 2) + 3] = bh;
                n++;
            } else {
                return -2;
            }
        }
        return n;
    }

    /**
     * 3 or 4, set once readHeader has run.
     */
    public final int getStride() {
        return this.frameStride;
    }

    /**
     * Paints one frame of the entry at index, with each part centred on posX and posY plus its
     * offset. An invalid index, a missing entry or frame table, or an out-of-range sequence or
     * frame calls GfxUtil.onUnload and draws nothing.
     */
    public final void draw(Graphics g, int index, int sequence,
                            int frame, int posX, int posY) {
        if (this.animations == null || index >= this.animations.length || index < 0) {
            GfxUtil.onUnload();
            return;
        }
        AnimationData anim = this.animations[index];
        if (anim == null || this.frameTable == null) {
            GfxUtil.onUnload();
            return;
        }
        if (sequence >= anim.frameData.length) {
            GfxUtil.onUnload();
            return;
        }
        if (frame >= anim.frameData[sequence].length / this.getStride()) {
            GfxUtil.onUnload();
            return;
        }
        short shape =
                anim.frameData[sequence][frame * this.getStride()];
        byte frameTransform = (byte) anim.frameData[sequence][frame * this.getStride() + 1];
        // Drawn parts of the frame's shape; hitbox entries were split off at load and are not
        // drawn here.
        short[] entries = anim.parts[shape];
        Image img = null;
        for (int i = 0; i < entries.length / this.entrySize; i++) {
            short region = entries[i * this.entrySize];
            int ox = entries[i * this.entrySize + 1];
            int oy = entries[i * this.entrySize + 2];
            int transform = (byte) entries[i * this.entrySize + 3];
            if (region >= this.frameTable.length) {
                GfxUtil.onUnload();
                continue;
            }
            short type = this.frameTable[region][0];
            short fx = this.frameTable[region][1];
            short fy = this.frameTable[region][2];
            int fw = this.frameTable[region][3];
            int fh = this.frameTable[region][4];
            int color = 0;
            // Kind 0 uses drawRegion, 1 GfxUtil.fillBox, 3 GfxUtil.drawFrame and 2
            // GfxUtil.drawText; other kinds reach no drawing call. For kinds 1 to 3 the source x
            // goes into the high 16 bits and the source y into the low 16, so 0x12 and 0x34 give
            // 0x00120034.
            short kind = GfxUtil.partKind(type);
            if (kind == 1 || kind == 2 || kind == 3) {
                // non-image parts pack their two table values into one argument
                color = 0 + (fx << 16 & 0xffff0000) + (fy & 0xffff);
                if (kind == 2) {
                    transform = 0;
                    // Text parts take their width from the font and their height from
                    // Metrics.CHAR_HEIGHT, and read texts at type - 6667.
                    fw = GfxUtil.font.stringWidth(this.texts[type - 6667]);
                    fh = Metrics.CHAR_HEIGHT;
                }
            } else {
                // For image parts the type is the image slot; a slot released earlier is reloaded
                // here and kept.
                img = this.images[type];
                if (img == null) {
                    GfxUtil.onUnload();
                    img = this.images[type] =
                            GfxUtil.loadResImage(new StringBuffer().append("/").append(this.imagePaths[type]).toString());
                }
            }
            int bw = fw;
            int bh = fh;
            if ((transform & 4) != 0) {
                bw = fh;
                bh = fw;
            }
            if (frameTransform != 0) {
                // Subtracting bw % 2 keeps odd widths an exact pixel mirror: width 7 at offset 5
                // covers posX + 2 to posX + 8, and the mirrored offset -6 covers posX - 9 to posX
                // - 3.
                if ((frameTransform & 2) != 0) ox = (-ox - bw % 2);
                if ((frameTransform & 1) != 0) oy = -oy;
                if ((frameTransform & 4) != 0) {
                    int tmp = ox;
                    ox = oy;
                    oy = tmp;
                }
                transform = GfxUtil.TRANSFORMS[transform][frameTransform];
            }
            int ax = posX + (ox - bw / 2);
            int ay = posY + (oy - bh / 2);
            g.setClip(GfxUtil.clipX, GfxUtil.clipY,
                    GfxUtil.clipWidth, GfxUtil.clipHeight);
            if (kind == 0) {
                // MIDP treats anchor 0 as top-left, so ax and ay are the region's top-left corner
                // on screen.
                g.drawRegion(img, fx, fy, fw, fh, transform, ax, ay, 0);
            } else if (kind == 1) {
                GfxUtil.fillBox(g, ax, ay, bw, bh, color);
            } else if (kind == 3) {
                GfxUtil.drawFrame(g, ax, ay, bw, bh, color);
            } else if (kind == 2) {
                GfxUtil.drawText(g,
                        this.texts[type - 6667], ax, ay, color);
            }
        }
    }
}
