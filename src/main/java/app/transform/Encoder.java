package app.transform;

import java.io.OutputStream;

/**
 * Encode reports failure by returning false, and it declares no checked exceptions.
 */
public interface Encoder {
    /**
     * Returns a String {@code ID} that identifies this object.
     */
    String getId();

    /**
     * Encodes the dataToEncode to the outputStream.
     *
     * @param dataToEncode the data to encode
     * @param outputStream the {@code outputStream} to write the data to
     * @return {@code true} if data was successfully encoded
     */
    boolean encode(Object dataToEncode, OutputStream outputStream);
}
