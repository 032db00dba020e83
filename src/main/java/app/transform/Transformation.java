package app.transform;

import resource.ResourceHandle;

/**
 * MultiTransformation joins these ids into its own id and chains transform calls in order.
 */
public interface Transformation  {

    /**
     * Returns a string ID that identifies this object.
     */
    public String getId();

    /**
     * Returns the transformed resource.
     */
    public ResourceHandle transform(ResourceHandle resource, int outWidth, int outHeight);
}
