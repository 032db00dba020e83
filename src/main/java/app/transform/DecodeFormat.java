package app.transform;

/**
 * Formats in which images may be decoded.
 */
public enum DecodeFormat {
    ALWAYS_ARGB_8888,
    /**
     * <p> Note: This is not the default value.
     */
    PREFER_ARGB_8888,
    /**
     * <p> Note: This is the default value.
     */
    PREFER_RGB_565;

    /**
     * Used when no format is requested; matches the note on PREFER_RGB_565.
     */
    public static final DecodeFormat DEFAULT = PREFER_RGB_565;
}
