/*
 * Lazily created singleton: the first getInstance call builds it, which enables logging for its
 * tag and creates an empty item set. Later calls return the same object.
 */
package app.session;

import app.util.LogUtil;

import java.util.HashSet;
import java.util.Set;

public class SessionRegistry{

    private static String TAG = "SessionRegistry";

    private Set items;

    private static SessionRegistry instance;

    private SessionRegistry() {
        LogUtil.enableTag(TAG);
        items = new HashSet();
    }

    public static SessionRegistry getInstance() {
        if(instance == null) {
            instance = new SessionRegistry();
        }
        return instance;
    }
}
