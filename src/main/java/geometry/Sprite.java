/*
 * A world object. build turns vertex and polygon index tables into Faces tagged with the sprite's
 * group and colours, and also scales, yaws and moves them when setOrigin ran first. setTexture
 * attaches an animation player, and draw places it at the screen point that Renderer.render stores
 * each frame. release drops the faces, their vertices and the player.
 */
package geometry;

import app.sprite.AnimationPlayer;
import app.sprite.SpriteSheet;
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int groupId;
    public int type;
    /**
     * Null until setOrigin runs; build transforms vertices only while it is set.
     */
    public Vector3 origin;
    public int sizeX;
    public int sizeZ;
    public int sizeY;
    public int angle;
    public Face[] faces;
    public int state;
    public AnimationPlayer drawable;
    /**
     * screenX, screenY and height are written by Renderer.render just before the sprite is drawn.
     */
    public int screenX;
    public int screenY;
    public int height;

    public Sprite(int groupId, int type) {
        this.groupId = groupId;
        this.type = type;
        this.state = 0;
    }


    public final void setOrigin(Vector3 origin, int sizeX, int sizeZ, int sizeY, int angle) {
        // A copy, so later changes to the caller's vector do not move the sprite.
        this.origin = new Vector3(origin);
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.sizeY = sizeY;
        this.angle = angle;
    }


    public final void build(long[][] vertices, int[][] polygons, int[] colors) {
        faces = new Face[polygons.length];

        int f = 0;
        while (f < faces.length) {
            // colors needs one entry per polygon, and each polygon entry must index into vertices.
            faces[f] = new Face(polygons[f].length, groupId, colors[f]);

            int p = 0;
            while (p < faces[f].vertices.length) {
                int vi = polygons[f][p];
                faces[f].vertices[p].set(vertices[vi][0], vertices[vi][1], vertices[vi][2]);

                if (origin != null) {
                    // setOrigin takes the sizes as (x, z, y): sizeY, the height, scales the
                    // second component and sizeZ the third; keep this order if the argument list
                    // changes.
                    faces[f].vertices[p].scaleBy(sizeX, sizeY, sizeZ);
                    // The order scale, turn, then move by the origin sizes the model in the
                    // sprite's local frame before it is turned and positioned.
                    faces[f].vertices[p].yaw(angle);
                    faces[f].vertices[p].moveBy(origin);
                }

                p++;
            }
            f++;
        }
    }


    public final void setTexture(SpriteSheet sheet, int sequenceIndex) {
        // draw needs this to have run first, since it uses drawable.
        drawable = new AnimationPlayer(sheet, sequenceIndex, false);
    }


    public void draw(Graphics g) {
        drawable.setPosition(screenX, screenY);
        drawable.paint(g);
    }


    /**
     * Vertex slots are nulled inside each face as well, so other holders of these Face objects
     * also lose their vertices.
     */
    public void release() {
        origin = null;

        if (faces != null) {
            int f = 0;
            while (f < faces.length) {
                Face face;
                face = faces[f];
                if (face.vertices != null) {
                    int v = 0;
                    while (v < face.vertices.length) {
                        face.vertices[v] = null;
                        v++;
                    }
                    face.vertices = null;
                }
                faces[f] = null;
                f++;
            }
            faces = null;
        }

        drawable = null;
    }
}
