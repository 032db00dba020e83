package util.collect;

public abstract class GlobalListenerHolder {

    private static final Callback DEFAULT_LISTENER = new NoOpListener();

    private static volatile Callback listener = DEFAULT_LISTENER;

    /**
     * Returns the current listener; it starts out as the no-op default listener.
     */
    public static Callback getListener() {
        return listener;
    }

}
