/*
 * Mutable pair of a float value and an int count.
 */
package app.model2;

public class WeightedValue
{
    public float value;
    public int count;
}
