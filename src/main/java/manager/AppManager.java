/*
 * A lazily created singleton, built once under the class lock. init keeps the application context,
 * so no activity passed in is held.
 */
package manager;

import android.content.Context;

/**
 * Holds the application context for the process; ClingApp initialises it at start.
 */
public class AppManager {
    private static AppManager instance;
    private Context context;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
