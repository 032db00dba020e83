/*
 * Singleton matcher that rejects every character; the private constructor leaves INSTANCE as the
 * only object.
 */
package util.collect;

/** Singleton matcher described as {@code CharMatcher.none()}. */
final class NoneMatcher extends NamedCharMatcher {
  static final CharMatcher INSTANCE = new NoneMatcher();

  private NoneMatcher() {
    super("CharMatcher.none()");
  }

  @Override
  public final boolean matches(char c) {
	  return false;
  }
}
