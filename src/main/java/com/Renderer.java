/*
 * Software 3D renderer for one frame at a time. submitSprite clips each sprite face against a near
 * plane and queues triangles or billboard faces, each keyed by squared distance; sortByDepth
 * orders the queue, and render paints it onto a 240 by 320 screen. The camera is a position plus a
 * heading in degrees, and updateBasis recomputes the view axis and near clip point whenever either
 * is set. Queued entries live in fixed 800-slot arrays and a pool of reused faces. render reads
 * order, which only sortByDepth fills, so the sort must follow the last submission; reset empties
 * the queue between frames.
 */
package com;

import geometry.Face;
import geometry.Geometry;
import geometry.Point2;
import geometry.Sprite;
import geometry.Vector3;
import javax.microedition.lcdui.Graphics;

public final class Renderer implements GameConfig {

    /**
     * Encapsulates the virtual camera state: world position, orientation, and the derived view frame.
     */
    public Vector3 position;

    private Vector3 focus;
    /**
     * View direction: (0, 0, -focalLength) turned by the heading. Its length of about focalLength
     * also sets how far nearPoint sits ahead of position.
     */
    private Vector3 axis;
    /**
     * rightAxis and leftAxis are axis yawed by -45 and +45 degrees, and axisC and axisD are axis
     * pitched by -45 and +45 degrees; all four are recomputed in updateBasis.
     */
    private Vector3 rightAxis;
    private Vector3 leftAxis;
    private Vector3 axisC;
    private Vector3 axisD;

    /**
     * Static, so every Renderer shares it. It scales projection and sets the axis length; a new
     * value reaches axis and nearPoint only at the next setHeading or setPosition.
     */
    private static int focalLength = 64;
    private Vector3 nearPoint = null;
    /**
     * Heading is stored in degrees and controls the yaw used when rotating world geometry.
     */
    public int heading;

    private int pending;
    /**
     * Faces queued this frame in slots 0..count-1. Each is either a sprite's own face, stored by
     * reference, or a pool face holding one clipped triangle.
     */
    private Face[] buffer;
    /**
     * After sortByDepth, a permutation of buffer indices in ascending key order.
     */
    private int[] order;
    /**
     * Parallel to buffer: squared distance from position for each queued entry.
     */
    private int[] depths;
    private int count;
    /**
     * Preallocated three-vertex faces handed out in turn by poolIndex; after reset the next frame
     * overwrites them, so queued triangles are valid only until then.
     */
    private Face[] pool;
    /**
     * Working buffers reused every frame.
     */
    private int poolIndex;
    private Point2[] points = new Point2[3];
    /**
     * Working triangle: the fan split and the clipping write it, and addFace copies it into a pool
     * face.
     */
    private Vector3[] triangle = new Vector3[3];
    /**
     * Static temporary, shared by all renderers, that holds the midpoint addFace measures depth
     * from.
     */
    private static Vector3 scratch = new Vector3();

    /**
     * Largest absolute screen coordinate of the triangle currently being drawn.
     */
    private long maxExtent;

    /**
     * Scratch storage for quick sort operations and triangle clipping helpers.
     */
    private int[] sortKeys;

    /**
     * Static lists of the corner indices (0..2) of the working triangle found in front of and
     * behind the near plane.
     */
    private static int[] frontIndices = new int[3];
    private static int[] backIndices = new int[3];

    /**
     * Copies of the original corners and cut points, needed because the clipped output is written
     * back into triangle while these are still read.
     */
    private Vector3 edgeA;
    private Vector3 edgeB;
    private Vector3 edgeC;
    private Vector3 cutA;
    private Vector3 cutB;


    public Renderer(int capacity) {
        edgeA = new Vector3();
        edgeB = new Vector3();
        edgeC = new Vector3();
        cutA = new Vector3();
        cutB = new Vector3();
        // Every per-frame buffer holds 800 entries; addFace drops faces past that, and the pool
        // also limits plain triangles to 800 per frame.
        buffer = new Face[800];
        order = new int[800];
        depths = new int[800];
        count = 0;
        pool = new Face[800];
        poolIndex = 0;
        sortKeys = new int[800];
        position = new Vector3();
        focus = new Vector3();
        axis = new Vector3();
        rightAxis = new Vector3();
        leftAxis = new Vector3();
        axisC = new Vector3();
        axisD = new Vector3();
        nearPoint = new Vector3();
        heading = 0;
        pending = 0;

        // Runs after position, axis and nearPoint are allocated, because it writes into all three.
        updateBasis();

        for (int i = 0; i < points.length; i++) {
            points[i] = new Point2();
            triangle[i] = new Vector3();
        }

        // Pool faces start with group 0 and colour 0; addFace overwrites the vertices, group and
        // colour on each use.
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Face(3, 0, 0);
        }
    }

    public static void setFocalLength(int focalLength) {
        Renderer.focalLength = focalLength;
    }

    /**
     * Recomputing the basis keeps axis and nearPoint aligned with the new heading for clipping.
     */
    public final void setHeading(int angle) {
        heading = angle;
        updateBasis();
    }


    /**
     * Eases the heading toward the direction Geometry.headingTo gives for actor. It turns two
     * thirds of the shortest angular gap and does not call updateBasis, so clipping keeps the old
     * axis until setHeading or setPosition runs. For example, heading 0 with target 90 gives step
     * 60 and heading 60.
     */
    public final void aimAt(Vector3 actor) {
        int target = Geometry.headingTo(actor);
        // A result of -1 leaves the heading unchanged.
        if (target == -1) {
            return;
        }

        int delta = target - heading;
        int magnitude = Math.abs(delta);

        // A gap above 180 degrees is shorter the other way round. With heading 350 and target 10,
        // delta is -340, magnitude becomes 20, step is 13 and the sign flips to +13, so the
        // heading becomes (350 + 13 + 360) % 360 = 3.
        if (magnitude > 180) {
            magnitude = 360 - magnitude;

            int step = (magnitude << 1) / 3;
            delta = delta > 0 ? -step : step;
        } else if (delta != 0) {
            int step = (magnitude << 1) / 3;
            delta = delta > 0 ? step : -step;
        }

        // Adding 360 before the modulo keeps the result in 0..359, provided heading already lay in
        // that range, since delta never exceeds 120 in size.
        heading += delta + 360;
        heading %= 360;
    }


    /**
     * Same two-thirds easing as aimAt, with the target heading in degrees given directly; it also
     * leaves the basis unchanged.
     */
    public final void turnTo(int target) {
        if (target == -1) {
            return;
        }

        int delta = target - heading;
        int magnitude = Math.abs(delta);

        if (magnitude > 180) {
            magnitude = 360 - magnitude;

            int step = (magnitude << 1) / 3;
            delta = delta > 0 ? -step : step;
        } else if (delta != 0) {
            int step = (magnitude << 1) / 3;
            delta = delta > 0 ? step : -step;
        }

        heading += delta + 360;
        heading %= 360;
    }


    /**
     * Submits a complete sprite to the renderer, clipping each polygon against the near plane and
     * enqueueing the visible fragments for later depth sorting.
     */
    public final void submitSprite(Sprite sprite) {
        // A sprite without faces queues nothing.
        if (sprite.faces == null) {
            return;
        }

        int mesh = 0;
        while (mesh < sprite.faces.length) {
            Face polygon = sprite.faces[mesh];

            // 1. Determine if the entire mesh lies behind the camera plane.
            boolean overlapsFront = false;

            // Stops at the first vertex in front, so a face counts as visible if any vertex lies
            // ahead of nearPoint.
            int vertex = 0;
            while (vertex < polygon.vertices.length) {
                // A vertex counts as in front when its offset from nearPoint points along the
                // view axis, meaning a positive dot product.
                Vector3 vector = polygon.vertices[vertex].subtract(nearPoint);

                long dot = vector.dot(axis);
                if (dot > 0L) {
                    overlapsFront = true;
                    break;
                }

                if (vertex == polygon.vertices.length - 1) {
                    break;
                }

                vertex++;
            }

            // Skip faces that have vertices but none of them in front of the camera.
            if (!overlapsFront && polygon.vertices.length != 0) {
                mesh++;
                continue;
            }

            // A face without a sprite is real geometry and gets split and clipped. A face carrying
            // a sprite is a billboard, queued whole from its first three vertices without
            // clipping.
            if (polygon.sprite == null) {
                int fanIndex = 0;
                // A triangle gives one pass and a quad two: (0,1,2) and then (2,3,0), which share
                // the 0-2 diagonal.
                while (fanIndex <= polygon.vertices.length - 3) {
                    // 2. Split the polygon into triangles (fan triangulation).
                    if (fanIndex == 0) {
                        triangle[0].copyFrom(polygon.vertices[0]);
                        triangle[1].copyFrom(polygon.vertices[1]);
                        triangle[2].copyFrom(polygon.vertices[2]);
                    } else if (fanIndex == 1) {
                        triangle[0].copyFrom(polygon.vertices[2]);
                        triangle[1].copyFrom(polygon.vertices[3]);
                        triangle[2].copyFrom(polygon.vertices[0]);
                    } else {
                        System.out.println("[NOT ALLOWED]");
                    }

                    // 3. Clip the triangle against the near plane to discard geometry behind the camera.
                    int frontCount = 0;
                    // Vertices exactly on the plane, with a dot product of 0, count as behind.
                    int backCount = 0;
                    for (int v = 0; v < 3; v++) {
                        Vector3 diff = triangle[v].subtract(nearPoint);

                        if (diff.dot(axis) > 0L) {
                            frontIndices[frontCount] = v;
                            frontCount++;
                        } else {
                            backIndices[backCount] = v;
                            backCount++;
                        }
                    }

                    // With no vertex in front, neither inner branch matches and the triangle is
                    // dropped.
                    if (frontCount != 3) {
                        // Two corners in front leave a quad bounded by edgeA, edgeB and two cut
                        // points: cutA on edge B-C and cutB on edge A-C. The quad is queued as two
                        // triangles that both start at edgeA.
                        if (frontCount == 2) {
                            edgeA.copyFrom(triangle[frontIndices[0]]);
                            edgeB.copyFrom(triangle[frontIndices[1]]);
                            edgeC.copyFrom(triangle[backIndices[0]]);

                            // A null cut drops the whole clipped quad, because the second triangle
                            // also uses cutA.
                            Vector3 cut = Geometry.intersectPlane(edgeB, edgeC, axis, nearPoint);
                            if (cut != null) {
                                cutA.copyFrom(cut);

                                // flip comes from the original corner indices and chooses which
                                // order of the last two corners each new triangle gets.
                                boolean flip = Geometry.isClockwise(frontIndices[0], frontIndices[1], backIndices[0]);

                                triangle[0].copyFrom(edgeA);

                                if (flip) {
                                    triangle[1].copyFrom(edgeB);
                                    triangle[2].copyFrom(cutA);
                                } else {
                                    triangle[1].copyFrom(cutA);
                                    triangle[2].copyFrom(edgeB);
                                }

                                addFace(polygon);

                                // If only this second cut fails, the first triangle stays queued
                                // alone.
                                Vector3 secondCut = Geometry.intersectPlane(edgeA, edgeC, axis, nearPoint);

                                if (secondCut != null) {
                                    cutB.copyFrom(secondCut);

                                    triangle[0].copyFrom(edgeA);

                                    if (flip) {
                                        triangle[1].copyFrom(cutA);
                                        triangle[2].copyFrom(cutB);
                                    } else {
                                        triangle[1].copyFrom(cutB);
                                        triangle[2].copyFrom(cutA);
                                    }

                                    addFace(polygon);
                                }
                            }
                        } else if (frontCount == 1) {
                            // One corner in front leaves a smaller triangle: the front corner plus
                            // the cut points on its two edges. If either cut is null, nothing is
                            // queued.
                            edgeA.copyFrom(triangle[frontIndices[0]]);
                            edgeB.copyFrom(triangle[backIndices[0]]);
                            edgeC.copyFrom(triangle[backIndices[1]]);

                            // flip again comes from the original indices, so the shrunk triangle
                            // keeps the order rule used for the source corners.
                            boolean flip = Geometry.isClockwise(frontIndices[0], backIndices[0], backIndices[1]);

                            Vector3 cut = Geometry.intersectPlane(edgeA, edgeB, axis, nearPoint);

                            if (cut != null) {
                                cutA.copyFrom(cut);

                                cut = Geometry.intersectPlane(edgeA, edgeC, axis, nearPoint);

                                if (cut != null) {
                                    cutB.copyFrom(cut);

                                    triangle[0].copyFrom(edgeA);

                                    if (flip) {
                                        triangle[1].copyFrom(cutA);
                                        triangle[2].copyFrom(cutB);
                                    } else {
                                        triangle[1].copyFrom(cutB);
                                        triangle[2].copyFrom(cutA);
                                    }

                                    addFace(polygon);
                                }
                            }
                        }
                    } else {
                        // Fully in front: the fan triangle is queued unchanged.
                        addFace(polygon);
                    }

                    fanIndex++;
                }
            } else {
                // Copied only so addFace can compute a depth; the queued entry is the billboard
                // face itself.
                triangle[0].copyFrom(polygon.vertices[0]);
                triangle[1].copyFrom(polygon.vertices[1]);
                triangle[2].copyFrom(polygon.vertices[2]);

                addFace(polygon);
            }

            mesh++;
        }
    }


    /**
     * Walks order from the last slot to the first. sortByDepth sorts keys ascending, so larger
     * squared distances are painted first and nearer faces cover them.
     */
    public final void render(Graphics g) {
        int f = count - 1;
        while (f >= 0) {
            int index = order[f];
            Face face;
            face = buffer[index];
            int p;
            if (face.sprite == null) {
                p = 0;
                while (p < 3) {
                    // Each projected vertex is moved to the screen centre and y is flipped, so y
                    // grows downward. A projection of (32, -10) becomes (152, 170).
                    points[p].assign(project(face.vertices[p]));
                    points[p].x += 120;
                    points[p].y = 160 - points[p].y;

                    p++;
                }

                // maxExtent starts at zero for each triangle and ends as the largest of the six
                // absolute coordinates.
                maxExtent = 0L;
                if (maxExtent < Math.abs(points[0].x)) {
                    maxExtent = Geometry.abs(points[0].x);
                }
                if (maxExtent < Math.abs(points[1].x)) {
                    maxExtent = Geometry.abs(points[1].x);
                }
                if (maxExtent < Math.abs(points[2].x)) {
                    maxExtent = Geometry.abs(points[2].x);
                }
                if (maxExtent < Math.abs(points[0].y)) {
                    maxExtent = Geometry.abs(points[0].y);
                }
                if (maxExtent < Math.abs(points[1].y)) {
                    maxExtent = Geometry.abs(points[1].y);
                }
                if (maxExtent < Math.abs(points[2].y)) {
                    maxExtent = Geometry.abs(points[2].y);
                }

                // A vertex on the camera plane projects to plus or minus Integer.MAX_VALUE, far
                // beyond 800000, so such triangles are skipped before the casts to int.
                if (maxExtent <= 800000L) {
                    // The clip is reset to the full screen before each triangle.
                    g.setClip(0, 0, 240, 320);
                    g.setColor(face.color);

                    g.fillTriangle((int) points[0].x,
                            (int) points[0].y,
                            (int) points[1].x,
                            (int) points[1].y,
                            (int) points[2].x,
                            (int) points[2].y
                    );
                }
            } else {
                // points[0] is vertex 2 and points[1] is the midpoint of vertices 0 and 1, since
                // scale(1, 2) halves the sum. The midpoint becomes the sprite's anchor, and vertex
                // 2 is used only to measure height.
                points[0].assign(project(face.vertices[2]));
                points[1].assign(project(face.vertices[0].add(face.vertices[1]).scale(1, 2)));

                for (p = 0; p < 2; p++) {
                    points[p].x += 120;
                    points[p].y = 160 - points[p].y;
                }

                Sprite sprite;

                sprite = face.sprite;
                sprite.screenX = (int) points[1].x;
                sprite.screenY = (int) points[1].y;
                // Height is the screen distance from the anchor up to vertex 2. For example, an
                // anchor at y 200 and vertex 2 at y 150 give 50.
                sprite.height = (int) (points[1].y - points[0].y);

                switch (sprite.type) {
                    case 50:
                    case 60:
                    case 61:
                    case 70:
                        // Pick the animation sequence from the projected height; draw nothing below the first step.
                        int sizeLevel = DEPTH_LEVELS.length;
                        for (int i = 0; i < DEPTH_LEVELS.length; i++) {
                            if (sprite.height < DEPTH_LEVELS[i]) {
                                sizeLevel = i;
                                break;
                            }
                        }

                        if (sizeLevel > 0) {
                            sprite.drawable.selectSequence(sizeLevel - 1);

                            // All sprites share GameCanvas.animTick, so they step frames together,
                            // wrapped to each player's frame count.
                            int frame = GameCanvas.animTick % sprite.drawable.getFrameCount();
                            sprite.drawable.setFrame(frame);

                            sprite.draw(g);
                        }
                        break;

                    // Type 100 sprites are Racers and draw themselves. Any type not listed here is
                    // never drawn.
                    case 100:
                        ((Racer) sprite).paint(g);
                        break;

                    default:
                        break;
                }
            }

            f--;
        }
    }


    /**
     * Builds sort keys for slots 0..count-1 and sorts order by them. With count 0 the quickSort
     * call covers an empty range and does nothing.
     */
    public final void sortByDepth() {
        // 1. Initialise sort indices
        int i = 0;
        while (i < count) {
            order[i] = i;
            i++;
        }

        // 2. Copy depth, offsetting groups -1 and -2 so they sort after the rest
        int index = 0;
        while (index < count) {
            // order[index] still equals index here, so this reads the entry's own group. The
            // offset pushes groups -1 and -2 to the end, so render draws them before everything
            // else. For example, a group -1 face at depth 40000 gets key 500040000 and is painted
            // before a group 0 face at depth 900000.
            if (buffer[order[index]].group == -1 || buffer[order[index]].group == -2) {
                sortKeys[index] = depths[index] + 500000000;
            } else {
                sortKeys[index] = depths[index];
            }

            index++;
        }

        quickSort(0, count - 1);
    }


    /**
     * Partitions with the first key as pivot and swaps order alongside sortKeys so both stay in
     * step. It recurses on the left part and loops on the right part.
     */
    private void quickSort(int left, int right) {
        while (left < right) {
            int pivotKey = sortKeys[left];
            int pivotOrder = order[left];
            int curLo = left;
            int curHi = right + 1;

            while (true) {
                do {
                    // The scans stop on keys equal to the pivot, so runs of equal depth still
                    // split near the middle. The length check only keeps curLo inside the array.
                    if (curLo + 1 >= sortKeys.length) {
                        break;
                    }

                    curLo++;
                } while (sortKeys[curLo] < pivotKey);

                do {
                    if (curHi - 1 < 0) {
                        break;
                    }

                    curHi--;
                } while (sortKeys[curHi] > pivotKey);

                // Once the scans cross, curHi marks the pivot's final slot.
                if (curLo >= curHi) {
                    break;
                }

                int i = sortKeys[curLo];
                sortKeys[curLo] = sortKeys[curHi];
                sortKeys[curHi] = i;

                int j = order[curLo];
                order[curLo] = order[curHi];
                order[curHi] = j;
            }

            // The pivot key and its order index move together into slot curHi, then both sides are
            // sorted around it.
            sortKeys[left] = sortKeys[curHi];
            sortKeys[curHi] = pivotKey;
            order[left] = order[curHi];
            order[curHi] = pivotOrder;

            quickSort(left, curHi - 1);
            left = curHi + 1;
        }
    }


    /**
     * Moves the point into camera space: subtract position, then yaw by minus the heading. The
     * result is divided by the absolute depth and scaled by focalLength. For example, with
     * focalLength 64, x 100 and z -200 give px 32. Each call returns a new Point2.
     */
    public final Point2 project(Vector3 point) {
        Vector3 pt;
        pt = point.subtract(position);
        pt.yaw(-heading);
        pt.pitch(0);

        long depth;
        long px;
        long py;

        depth = pt.z;

        if (depth != 0L) {
            // Dividing by the absolute depth means points behind the camera do not flip sign.
            px = focalLength * pt.x / Math.abs(depth);
            py = focalLength * pt.y / Math.abs(depth);
        } else {
            // At zero depth each coordinate saturates to plus or minus Integer.MAX_VALUE by its
            // sign, or stays 0. render's extent limit then rejects the triangle.
            if (pt.x == 0L) {
                px = 0L;
            } else if (pt.x > 0L) {
                px = Integer.MAX_VALUE;
            } else {
                px = -Integer.MAX_VALUE;
            }

            if (pt.y == 0L) {
                py = 0L;
            } else if (pt.y > 0L) {
                py = Integer.MAX_VALUE;
            } else {
                py = -Integer.MAX_VALUE;
            }
        }

        return new Point2(px, py);
    }


    /**
     * Empties the queue and rewinds the pool; faces queued before this are overwritten by the next
     * submissions.
     */
    public final void reset() {
        count = 0;
        poolIndex = 0;
    }


    /**
     * Queues the working triangle, or a billboard face, with its depth. Past 800 entries it drops
     * the face.
     */
    private void addFace(Face face) {
        int depth;

        if (count >= depths.length) {
            System.out.println("[BUFFER OVERFLOWED]");
            return;
        }

        // 1. Squared distance from the position to the midpoint of the first and last triangle vertex
        scratch.set((triangle[0].x + triangle[2].x) >> 1, (triangle[0].y + triangle[2].y) >> 1, (triangle[0].z + triangle[2].z) >> 1);

        Vector3 offset = position.subtract(scratch);

        // The long sum is cast to int, so squared distances above Integer.MAX_VALUE (about 46341
        // units) wrap. For example, an offset of (300, 0, 400) gives 250000.
        depth = (int) (offset.x * offset.x + offset.y * offset.y + offset.z * offset.z);

        if (face.sprite != null) {
            // Billboard faces are stored by reference, so render reads their current vertices and
            // sprite.
            buffer[count] = face;
        } else if (face.vertices.length == 3 || face.vertices.length == 4) {
            // 2. Triangles and quads are queued as the current (clipped) triangle, stored in a
            // pooled face
            buffer[count] = pool[poolIndex];
            poolIndex++;
            buffer[count].vertices[0].copyFrom(triangle[0]);
            buffer[count].vertices[1].copyFrom(triangle[1]);
            buffer[count].vertices[2].copyFrom(triangle[2]);
            buffer[count].group = face.group;
            buffer[count].color = face.color;

        } else {
            System.out.println("[MESH IS NOT A TRIANGLE OR A RECTANGLE!]");
        }

        // depths[count] matches buffer[count], which sortByDepth relies on.
        depths[count] = depth;
        count++;
    }


    /**
     * Copies the values in, so later changes to the caller's vector do not move the camera.
     */
    public final void setPosition(Vector3 position) {
        this.position.copyFrom(position);
        this.focus.copyFrom(this.position);
        updateBasis();
    }

    public final int getHeading() {
        return heading;
    }

    private void updateBasis() {
        // Starts from a view axis along negative z with length focalLength and turns it by the
        // heading.
        axis.set(0L, 0L, -focalLength);
        axis.pitch(0);
        axis.yaw(heading);

        // The four side axes are copies of the finished axis, each turned 45 degrees one way.
        rightAxis.copyFrom(axis);
        leftAxis.copyFrom(axis);
        axisC.copyFrom(axis);
        axisD.copyFrom(axis);
        rightAxis.yaw(-45);
        leftAxis.yaw(45);
        axisC.pitch(-45);
        axisD.pitch(45);

        // nearPoint is position moved by axis, the view axis; submitSprite clips
        // against this point and not against position.
        nearPoint.copyFrom(position);
        // With focalLength 64, heading 0 and position at the origin, nearPoint is about (0, 0,
        // -64).
        nearPoint.moveBy(axis);
    }


    /**
     * After this, submitSprite, render and the camera setters would throw, because they read the
     * nulled fields.
     */
    public final void release() {
        position = null;
        axis = null;
        rightAxis = null;
        leftAxis = null;
        axisC = null;
        axisD = null;
        nearPoint = null;
        buffer = null;
        order = null;
        depths = null;
    }
}
