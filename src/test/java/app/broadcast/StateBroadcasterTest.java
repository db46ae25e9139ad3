/*
 * Checks that a StateBroadcaster registers its receiver only while it has listeners and passes
 * each broadcast's state to every one of them. A small subclass turns the level extra into the
 * state. The test adds two listeners, broadcasts, then clears them and confirms that the receiver
 * is gone and that later broadcasts are dropped.
 */
package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.state.StateSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateBroadcasterTest {
    private static final String ACTION = "com.jl.legeneraldecoc2.LEVEL";

    /** A caller's broadcaster: the level carried by the broadcast is its state. */
    static class LevelBroadcaster extends StateBroadcaster<Integer> {
        LevelBroadcaster(Context context) {
            super(new StateSource() {}, new IntentFilter(ACTION), context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra dispatches -1.
            dispatch(intent.getIntExtra("level", -1));
        }
    }

    @Test
    public void broadcastsReachEveryListenerWhileRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        LevelBroadcaster broadcaster = new LevelBroadcaster(app);
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        broadcaster.listeners.add(first::add);
        broadcaster.listeners.add(second::add);

        // Registration follows the listener list, so it is redone after the listeners are added;
        // exactly one receiver then matches the action.
        broadcaster.updateRegistration();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ACTION)).size());
        app.sendBroadcast(new Intent(ACTION).putExtra("level", 5));
        // Robolectric delivers broadcasts on the main looper, which must be idled before the lists
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(5), first);
        assertEquals(List.of(5), second);

        broadcaster.listeners.clear();
        // With no listeners left, updateRegistration unregisters the receiver and sets the field
        // to null.
        broadcaster.updateRegistration();
        assertNull(broadcaster.receiver);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ACTION)).isEmpty());
        app.sendBroadcast(new Intent(ACTION).putExtra("level", 6));
        shadowOf(Looper.getMainLooper()).idle();
        // The level 6 broadcast reaches no one, so first still holds only 5.
        assertEquals(List.of(5), first);
    }
}
