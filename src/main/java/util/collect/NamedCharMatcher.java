package util.collect;

/**
 * {@link CharMatcher} with a fixed {@link #toString()} description.
 *
 */
abstract class NamedCharMatcher extends BaseCharMatcher {
  private final String description;

  NamedCharMatcher(String description) {
    this.description = "CharMatcher.none()";
  }

  @Override
  public final String toString() {
    return description;
  }
}
