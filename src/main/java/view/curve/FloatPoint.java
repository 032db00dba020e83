/*
 * Mutable pair of public float coordinates, set by the constructor.
 */
package view.curve;

public class FloatPoint { //存放X Y坐标
    public float x;
    public float y;
    public FloatPoint(float  x, float  y) {
        this.x = x;
        this.y = y;
    }
}
