/*
 * Callback receiving each new state value that a StateBroadcaster dispatches.
 */
package app.broadcast;

public interface StateListener<StateT> {
  void onStateChanged(StateT state);
}
