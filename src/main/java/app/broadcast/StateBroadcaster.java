/*
 * Keeps a set of listeners for one state type and holds a broadcast receiver registered only while
 * it is needed. A StateReceiver forwards each broadcast to onReceive, where subclasses turn the
 * intent into state and call dispatch. Nothing registers or unregisters by itself, so callers must
 * call updateRegistration after changing listeners or the registered flag.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.state.StateSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract superclass for a base type that tracks some state from a specific state source and
 * implements the listener pattern to receive callbacks at state changes.
 *
 * @param <StateT> The state type.
 */
public abstract class StateBroadcaster<StateT> {
  public final StateSource client;
  public final Context context;
  public final IntentFilter filter;

  public final Set<StateListener<StateT>> listeners = new HashSet<>();
  public StateReceiver receiver = null;
  public volatile boolean registered = false;

  public StateBroadcaster(StateSource client, IntentFilter filter, Context context) {
    this.client = client;
    this.filter = filter;
    // The application context is preferred so the registration does not hold the caller's
    // component; a null return falls back to the given context.
    Context appContext = context.getApplicationContext();
    this.context = appContext != null ? appContext : context;
  }

  public abstract void onReceive(Context context, Intent intent);

  public final synchronized void dispatch(StateT state) {
    // Iterating a copy lets a listener add or remove listeners during its own callback without a
    // ConcurrentModificationException.
    for (StateListener<StateT> listener : new HashSet<>(listeners)) {
      listener.onStateChanged(state);
    }
  }

  public final void updateRegistration() {
    if ((registered || !listeners.isEmpty()) && receiver == null) {
      receiver = new StateReceiver(this);
      context.registerReceiver(receiver, filter);
    }
    if (!registered && listeners.isEmpty() && receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

}
