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
    public short[][] frameTable = null;
    public Image[] images = null;
    public boolean hasExtended = false;
    public AnimationData[] animations = null;
    private String path;
    private boolean hasExtra = false;
    private boolean hasAlpha = false;
    private boolean singleFile = false;
    private int[] durations = null;
    private String[] imagePaths = null;
    private String[] imageKeys = null;
    private String[] texts = null;
    private String[] labels = null;
    private byte entrySize = 4;
    /**
     * Frame records are three shorts (slot, transform, duration) or four when the alpha flag adds
     * one more byte.
     */
    private byte frameStride = 3;

    private SpriteSheet() {}

    /**
     * Returns null when the header cannot be read; partly read data is released first.
     */
    public static SpriteSheet load(String path) {
        if (path == null) return null;
        SpriteSheet self = new SpriteSheet();
        self.path = path;
        boolean ok = self.readHeader();
        if (!ok) {
            self.release();
            self = null;
        }
        return self;
    }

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
     * Header order: four flags, image paths and keys, labels only when extended, texts, frame
     * table records of five shorts, then the entry count and, unless single-file, one int per
     * entry.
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
            // Stride grows by one only once, since the header is read once per instance.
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
            this.frameTable = (short[][]) null;
            count = dis.readShort();
            if (count > 0) {
                this.frameTable = new short[count][];
                for (short i = 0; i < count; i = (short) (i + 1)) {
                    this.frameTable[i] = new short[5];
                    this.frameTable[i][0] = (short) dis.readShort();
                    this.frameTable[i][1] = (short) dis.readShort();
                    this.frameTable[i][2] = (short) dis.readShort();
                    this.frameTable[i][3] = (short) dis.readShort();
                    this.frameTable[i][4] = (short) dis.readShort();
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
                    this.durations[i] = (int) dis.readInt();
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
     * The indices argument is not read; every entry is loaded, either from one shared _all file or
     * one file per entry.
     */
    public final void loadAnimations(int[] indices) {
        if (this.animations == null) return;
        DataInputStream dis = null;
        // Path must contain a dot, otherwise substring throws before the try block.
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
            Vector deferred = new Vector();
            Vector clearTiles = new Vector();
            int fs = 0;
            int ps = 0;
            int ts = 0;
            int is = 0;
            int ls = 0;
            int idx;
            for (idx = 0; idx < this.animations.length; idx++) {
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
                short[][] parts = (short[][]) null;
                short[][] points = (short[][]) null;
                short[][] anims = (short[][]) null;
                short[] frameIdx = (short[]) null;
                short[][] layers = (short[][]) null;
                short[][] flags = (short[][]) null;
                short pc = dis.readShort();
                // Non-zero enc stores entry offsets as signed bytes instead of shorts.
                byte enc = (byte) dis.readByte();
                if (pc > 0) {
                    parts = new short[pc][];
                    points = new short[pc][];
                    for (short i = 0; i < pc; i = (short) (i + 1)) {
                        short eps = (short) dis.readShort();
                        if (eps > 0) {
                            deferred.removeAllElements();
                            clearTiles.removeAllElements();
                            for (short j = 0; j < eps; j = (short) (j + 1)) {
                                short[] e = new short[this.entrySize];
                                e[0] = (short) dis.readShort();
                                if (enc == 0) {
                                    e[1] = (short) dis.readShort();
                                    e[2] = (short) dis.readShort();
                                } else {
                                    e[1] = (byte) dis.readByte();
                                    e[2] = (byte) dis.readByte();
                                }
                                // Transform byte is read unsigned here; readers cast it back to
                                // byte.
                                e[3] = (short) (dis.readByte() & 0xff);
                                deferred.addElement(e);
                            }
                            // entries whose type lies in 6410..6665 are collision boxes, kept apart from drawn parts
                            for (short j = 0; j < eps; j = (short) (j + 1)) {
                                if (j >= deferred.size()) break;
                                short[] e = (short[]) deferred.elementAt(j);
                                short fr = this.frameTable[e[0]][0];
                                if (fr < 6410 || fr > 6665) continue;
                                clearTiles.addElement(e);
                                // After removal the index steps back so the element that slid into
                                // slot j is checked too.
                                deferred.removeElementAt(j);
                                j = (short) (j - 1);
                            }
                            // Drawn parts and collision boxes are flattened into rows of entrySize
                            // shorts each.
                            parts[i] = new short[deferred.size() * this.entrySize];
                            for (short j = 0; j < deferred.size(); j = (short) (j + 1)) {
                                short[] e2 = (short[]) deferred.elementAt(j);
                                parts[i][j * this.entrySize] = e2[0];
                                parts[i][j * this.entrySize + 1] = e2[1];
                                parts[i][j * this.entrySize + 2] = e2[2];
                                parts[i][j * this.entrySize + 3] = e2[3];
                            }
                            points[i] = new short[clearTiles.size() * this.entrySize];
                            for (short j = 0; j < clearTiles.size(); j = (short) (j + 1)) {
                                short[] e = (short[]) clearTiles.elementAt(j);
                                points[i][j * this.entrySize] = e[0];
                                points[i][j * this.entrySize + 1] = e[1];
                                points[i][j * this.entrySize + 2] = e[2];
                                points[i][j * this.entrySize + 3] = e[3];
                            }
                        }
                    }
                }
                short fn = (short) dis.readShort();
                if (fn > 0) {
                    anims = new short[fn][];
                    // Layers and flags exist only when their header flags are set; flags come in
                    // triples.
                    if (this.hasExtra) layers = new short[fn][];
                    if (this.hasExtended) flags = new short[fn][];
                    for (short i = 0; i < fn; i = (short) (i + 1)) {
                        short sc = (short) dis.readShort();
                        if (sc > 0) {
                            anims[i] = new short[sc * this.frameStride];
                            for (short j = 0; j < sc; j = (short) (j + 1)) {
                                anims[i][j * this.frameStride] = (short) dis.readShort();
                                anims[i][j * this.frameStride + 1] = (short) (dis.readByte() & 0xff);
                                anims[i][j * this.frameStride + 2] = (short) (dis.readByte() & 0xff);
                                if (this.hasAlpha) {
                                    anims[i][j * this.frameStride + 3] = (short) (dis.readByte() & 0xff);
                                }
                            }
                        }
                        if (this.hasExtra) {
                            short tc = (short) dis.readShort();
                            layers[i] = new short[tc];
                            for (int j = 0; j < tc; j++) {
                                layers[i][j] = (short) dis.readShort();
                            }
                        }
                        if (this.hasExtended) {
                            short hc = (short) dis.readShort();
                            flags[i] = new short[hc * 3];
                            for (int j = 0; j < flags[i].length; j++) {
                                flags[i][j] = (short) dis.readShort();
                            }
                        }
                    }
                }
                if (this.hasExtra) {
                    frameIdx = new short[(short) dis.readShort()];
                    for (int j = 0; j < frameIdx.length; j++) {
                        frameIdx[j] = (short) dis.readShort();
                    }
                }
                // Entries lacking parts or sequences stay null, and an already loaded entry is
                // never replaced.
                if (parts != null && anims != null) {
                    if (this.animations[idx] == null) {
                        this.animations[idx] = AnimationData.create(parts, anims,
                                frameIdx, layers, flags, points);
                    }
                }
            }
            deferred.removeAllElements();
            clearTiles.removeAllElements();
            if (this.singleFile) {
                dis.close();
                dis = null;
            }
        } catch (Exception e) {
            // Any read error stops loading, leaving entries read so far in place.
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
     * Already loaded images are not reloaded; invalid indices are skipped.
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

    public final void releaseImages() {
        if (this.images == null) return;
        if (this.images == null) return;
        for (int i = 0; i < this.images.length; i++) {
            if (this.images[i] != null) {
                this.images[i] = null;
            }
        }
    }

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
     * Only types 0 to 19 are accepted. Box offsets are mirrored and swapped by the frame
     * transform, then centred on the box size.
     */
    public final int collectBoxes(int[] output, int hitboxType,
                                   short[][] frameTable, AnimationData anim,
                                   int sequence, int frame,
                                   int posX, int posY) {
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
        short si =
                anim.frameData[sequence][frame * this.getStride()];
        byte tf = (byte) anim.frameData[sequence][frame * this.getStride() + 1];
        short[] pts = anim.hitboxes[si];
        int n = 0;
        for (int i = 0; i < pts.length / this.entrySize; i++) {
            short fi = pts[i * this.entrySize];
            int ox = pts[i * this.entrySize + 1];
            int oy = pts[i * this.entrySize + 2];
            int tr = (byte) pts[i * this.entrySize + 3];
            if (fi >= frameTable.length) {
                GfxUtil.onUnload();
                continue;
            }
            short ft = frameTable[fi][0];
            short fw = frameTable[fi][3];
            short fh = frameTable[fi][4];
            // box types are stored as 6410 + hitbox type
            if (ft < 6410 || ft > 6665 || ft - 6410 != hitboxType)
                continue;
            if (tf != 0) {
                if ((tf & 2) != 0) ox = -ox;
                if ((tf & 1) != 0) oy = -oy;
                if ((tf & 4) != 0) {
                    int tmp = ox;
                    ox = oy;
                    oy = tmp;
                }
                // Combines the part transform with the frame transform through a lookup table.
                tr = GfxUtil.TRANSFORMS[tr][tf];
            }
            short bw = fw;
            short bh = fh;
            if ((tr & 4) != 0) {
                bw = fh;
                bh = fw;
            }
            int ax = posX + (ox - bw / 2);
            int ay = posY + (oy - bh / 2);
            // Each box takes four ints x, y, w, h; e.g. output of length 8 holds two boxes and a
            // third returns -2.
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

    public final int getStride() {
        return this.frameStride;
    }

    /**
     * Draws each drawn part of one frame; bit 2 of the frame transform mirrors x, bit 1 mirrors y
     * and bit 4 swaps axes.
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
        short si =
                anim.frameData[sequence][frame * this.getStride()];
        byte tf = (byte) anim.frameData[sequence][frame * this.getStride() + 1];
        short[] pts = anim.parts[si];
        Image img = null;
        for (int i = 0; i < pts.length / this.entrySize; i++) {
            short fi = pts[i * this.entrySize];
            int ox = pts[i * this.entrySize + 1];
            int oy = pts[i * this.entrySize + 2];
            int tr = (byte) pts[i * this.entrySize + 3];
            if (fi >= this.frameTable.length) {
                GfxUtil.onUnload();
                continue;
            }
            short ft = this.frameTable[fi][0];
            short fx = this.frameTable[fi][1];
            short fy = this.frameTable[fi][2];
            int fw = this.frameTable[fi][3];
            int fh = this.frameTable[fi][4];
            int cv = 0;
            short cls = GfxUtil.partKind(ft);
            if (cls == 1 || cls == 2 || cls == 3) {
                // non-image parts pack their two table values into one argument
                cv = 0 + (fx << 16 & 0xffff0000) + (fy & 0xffff);
                if (cls == 2) {
                    tr = 0;
                    // Text parts index texts from 6667 upward and are measured with the current
                    // font instead of the table size.
                    fw = GfxUtil.font.stringWidth(this.texts[ft - 6667]);
                    fh = Metrics.CHAR_HEIGHT;
                }
            } else {
                img = this.images[ft];
                // A missing image is loaded on demand during drawing.
                if (img == null) {
                    GfxUtil.onUnload();
                    img = this.images[ft] =
                            GfxUtil.loadResImage(new StringBuffer().append("/").append(this.imagePaths[ft]).toString());
                }
            }
            int eff = tr;
            int bw = fw;
            int bh = fh;
            if ((eff & 4) != 0) {
                bw = fh;
                bh = fw;
            }
            if (tf != 0) {
                // For odd widths the mirrored offset shifts one pixel so the part stays aligned
                // after centring.
                if ((tf & 2) != 0) ox = (-ox - bw % 2);
                if ((tf & 1) != 0) oy = -oy;
                if ((tf & 4) != 0) {
                    int tmp = ox;
                    ox = oy;
                    oy = tmp;
                }
                eff = GfxUtil.TRANSFORMS[eff][tf];
            }
            int ax = posX + (ox - bw / 2);
            int ay = posY + (oy - bh / 2);
            // Clip is reset for every part since helper calls may change it.
            g.setClip(GfxUtil.clipX, GfxUtil.clipY,
                    GfxUtil.clipWidth, GfxUtil.clipHeight);
            if (cls == 0) {
                g.drawRegion(img, fx, fy, fw, fh, eff, ax, ay, 0);
            } else if (cls == 1) {
                GfxUtil.fillBox(g, ax, ay, bw, bh, cv);
            } else if (cls == 3) {
                GfxUtil.drawFrame(g, ax, ay, bw, bh, cv);
            } else if (cls == 2) {
                GfxUtil.drawText(g,
                        this.texts[ft - 6667], ax, ay, cv);
            }
        }
    }
}
