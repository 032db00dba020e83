/*
 * Abstract location record that adds pill-related identifiers, text, timing and count fields to
 * AddressModel.
 */
package app.model2;

public abstract class AbstractPillRecord extends AddressModel {
    public String code = null;
    public String label = null;
    public String text;
    public long lostId = 0;
    public long lastTime = 0;
    public int count = 0;
    public int userId = 0;
}
