/*
 * Turns a GATT status code that ends a connection into a short English text for logs. Any code not
 * listed comes back as "unknown (code)".
 */
package app.ble;

/** Readable names of the GATT status codes a connection ends with. */
public final class DisconnectReasons {
    private DisconnectReasons() {
    }

    public static String describe(int status) {
        switch (status) {
            case 0:
                return "success";
            case 8:
                return "connection timeout";
            case 19:
                return "terminated by peer";
            case 22:
                return "terminated by local host";
            case 34:
                return "LMP response timeout";
            case 62:
                return "connection failed to be established";
            case 133:
                return "GATT error";
            case 257:
                return "GATT failure";
            default:
                // For example, status 5 gives "unknown (5)".
                return "unknown (" + status + ")";
        }
    }
}
