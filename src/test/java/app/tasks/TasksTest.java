/*
 * Covers the task types. A TaskCompleter delivers its result on the executor each listener names.
 * Tasks.await blocks until another thread completes the task and wraps failures in
 * ExecutionException. A task accepts exactly one outcome and refuses a null exception.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    @Test
    public void completerDeliversTheResultOnTheGivenExecutor() {
        TaskCompleter<String> completer = new TaskCompleter<>();
        List<String> main = new ArrayList<>();
        List<String> direct = new ArrayList<>();
        completer.task.addOnSuccessListener(Executors.mainThreadExecutor, main::add);

        // A main-thread listener runs only when the main looper is idled, not inside setResult.
        completer.setResult("done");

        assertTrue(main.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done"), main);
        // A listener added after completion on the direct executor runs at once with the stored
        // result.
        completer.task.addOnSuccessListener(Executors.directExecutor, direct::add);
        assertEquals(List.of("done"), direct);
    }

    @Test
    public void awaitWaitsForAnotherThread() throws Exception {
        TaskCompleter<Integer> completer = new TaskCompleter<>();
        new Thread(() -> completer.setResult(42)).start();
        // await blocks until the other thread sets 42.
        assertEquals(Integer.valueOf(42), Tasks.await(completer.task));

        TaskCompleter<Integer> failing = new TaskCompleter<>();
        IllegalArgumentException cause = new IllegalArgumentException("no");
        new Thread(() -> failing.setException(cause)).start();
        // A failure comes back as an ExecutionException whose cause is the very exception that was
        // set.
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> Tasks.await(failing.task));
        assertSame(cause, thrown.getCause());
    }

    @Test
    public void completionRules() {
        Task<String> task = new Task<>();
        // Reading before completion throws, and a second setResult throws while the first result
        // stays.
        assertThrows(IllegalStateException.class, task::getResult);
        task.setResult("first");
        assertThrows(IllegalStateException.class, () -> task.setResult("second"));
        assertEquals("first", task.getResult());

        TaskCompleter<String> completer = new TaskCompleter<>();
        completer.setException(new IllegalStateException("broken"));
        // After setException the completer ignores setResult instead of throwing, and reading the
        // result throws WrappedTaskException.
        completer.setResult("ignored");
        assertThrows(WrappedTaskException.class, completer.task::getResult);

        // A null exception is refused with this exact message, on a bare task and on a completer
        // alike.
        NullPointerException npe = assertThrows(NullPointerException.class, () -> new Task<String>().setException(null));
        assertEquals("Exception must not be null", npe.getMessage());
        assertThrows(NullPointerException.class, () -> completer.setException(null));
    }
}
