/*
 * Queued on a Task by addOnSuccessListener. When dispatched for a successful task it posts a
 * SuccessDispatcher to its executor, which calls onSuccess with the result. A failed task does
 * nothing here.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * Internal implementation for the {@link Task#addOnSuccessListener(Executor, SuccessListener)}
 * method. This implementation completes in the following steps: If the {@link Task} is
 * successfully completed and the {@link SuccessListener} is on stage, send a {@link
 * SuccessDispatcher} to the {@link Executor}.
 */
public final class SuccessCompletionListener<ResultT> implements CompleteListener<ResultT> {
  public final Object lock = new Object();
  public final Executor executor;
  public final SuccessListener<? super ResultT> listener;

  public SuccessCompletionListener(Executor executor, SuccessListener<? super ResultT> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public final void onComplete(Task<ResultT> task) {
    if (task.isSuccessful()) {
      // The lock is shared with SuccessDispatcher, which checks the listener again before calling
      // it.
      synchronized (this.lock) {
        if (this.listener == null) {
          return;
        }
      }
      // With the direct executor the callback runs inside ListenerQueue.dispatch; with the
      // main-thread executor it runs later on the UI thread.
      executor.execute(new SuccessDispatcher<ResultT>(this, task));
    }
  }
}
