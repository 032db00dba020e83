/*
 * Empty Callback that GlobalListenerHolder uses as its initial listener.
 */
package util.collect;

final class NoOpListener implements Callback {

}
