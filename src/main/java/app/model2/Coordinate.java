/*
 * Mutable point holding x and y doubles, both set by the constructor.
 */
package app.model2;

public class Coordinate
{
    public Coordinate(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
    
    public double x;
    public double y;
}
