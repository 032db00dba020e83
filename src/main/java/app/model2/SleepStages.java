/*
 * Holds four sleep-stage float values; toString prints each with two decimals, in the default
 * locale.
 */
package app.model2;

public class SleepStages
{
    public float awake;
    public float light;
    public float mid;
    public float deep;
    
    @Override
    public String toString()
    {
        return String.format("awake: %.2f, light: %.2f, mid: %.2f, deep:%.2f",
            awake, light, mid, deep);
    }
}
