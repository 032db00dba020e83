/*
 * Abstract reader base whose getSymbolLength always returns 9 for every subclass.
 */
package barcode;

public abstract class FixedWidthReader extends AbstractSymbolFormat {

    @Override
    public int getSymbolLength() {
        return 9;
    }

}
