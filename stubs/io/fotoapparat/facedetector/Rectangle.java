// Stand-in for Fotoapparat's face Rectangle (not served by the registry): a box given as fractions
// (0..1) of the upright frame's width and height.
package io.fotoapparat.facedetector;

public class Rectangle {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
