/*
 * Note with a title and text tied to a start and end time.
 */
package app.model2;

public class TimedNote {
    public long start;
    public long end;
    public String title = null;
    public String text = null;
}
