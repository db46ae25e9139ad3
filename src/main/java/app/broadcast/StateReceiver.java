/*
 * Links the Android broadcast system to a StateBroadcaster: every broadcast this receiver gets is
 * passed unchanged to the owner's onReceive, where subclasses turn the intent into state.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A subclass of {@link BroadcastReceiver} that holds a reference to its owning {@link
 * StateBroadcaster} in order to forward any events received by the receiver to its owner.
 */
public final class StateReceiver extends BroadcastReceiver {
  public final StateBroadcaster owner;

  public StateReceiver(StateBroadcaster owner) {
    this.owner = owner;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    owner.onReceive(context, intent);
  }
}
