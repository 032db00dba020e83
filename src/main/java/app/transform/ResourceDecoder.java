package app.transform;

import java.io.IOException;

import resource.ResourceHandle;

/**
 * An interface for decoding resources.
 */
public interface ResourceDecoder  {

    /**
     * Failures while reading the source are reported as an IOException.
     */
    public ResourceHandle decode(Object source, int parmInt1, int parmInt2)
            throws IOException;

    /**
     * Returns a string ID that identifies this object.
     */
    String getId();
}
