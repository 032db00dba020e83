package resource;

/** A decoded resource passed through the transformations of app.transform. */
public interface ResourceHandle {

    /** Frees what the resource holds; called on intermediate results only. */
    void recycle();
}
