package app.transform;

import java.util.Arrays;
import java.util.Collection;

import resource.ResourceHandle;

/**
 * A {@link Transformation} that applies multiple {@link Transformation}s in order.
 */
public class MultiTransformation implements Transformation {
  private final Collection<Transformation> transformations;
  private String cacheKey;

  /**
   * Constructs an ordered multivalued set of transformations.
   *
   * @param transformations The transformations to apply.
   */
  public MultiTransformation(Transformation... transformations) {
    // An empty chain would leave transform returning null, so it is rejected here.
    if (transformations.length < 1) {
      throw new IllegalArgumentException(
          "MultiTransformation must contain at least one Transformation");
    }

    // The list is backed by the caller's array, so later writes to that array change the chain.
    this.transformations = Arrays.asList(transformations);
  }

  @Override
  public String getId() {
    // Built on the first call and then cached. Ids are joined with no separator between them.
    if (cacheKey == null) {
      StringBuilder sb = new StringBuilder();
      for (Transformation transformation : transformations) {
        sb.append(transformation.getId());
      }
      cacheKey = sb.toString();
    }
    return cacheKey;
  }


    /**
     * Returns the resource after applying every transformation in order.
     */
    @Override
    public ResourceHandle transform(ResourceHandle originResource, int outWidth, int outHeight) {
        ResourceHandle previous = originResource; // The original resource is never recycled.
        ResourceHandle current = null;

        for (Transformation transformation : transformations) {
            current = transformation.transform(previous, outWidth, outHeight);
            // Intermediate results are recycled once the next step has consumed them. The input is
            // never recycled, and neither is a handle a step returned unchanged.
            if (previous != null
                    && !previous.equals(originResource)
                    && !previous.equals(current)) {
                previous.recycle();
            }

            previous = current;
        }
      // The result of the last step, which may be originResource itself.
      return current;
    }


}
