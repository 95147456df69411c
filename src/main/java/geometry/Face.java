/*
 * Polygon record: newly allocated zero vertices, a depth-sort group, a fill colour, and an
 * optional sprite that makes the renderer draw it as a billboard.
 */
package geometry;

public final class Face {

    public Vector3[] vertices;
    public int group;
    public int color;
    public Sprite sprite;

    public Face(int vertexCount, int group, int color) {
        this.vertices = new Vector3[vertexCount];

        int i = 0;
        while (i < this.vertices.length) {
            this.vertices[i] = new Vector3();
            i++;
        }

        this.group = group;
        this.color = color;
    }
}
