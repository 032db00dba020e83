package util.collect;

/**
 * Internal base class for char matcher implementations.
 *
 */
abstract class BaseCharMatcher extends CharMatcher {
}
