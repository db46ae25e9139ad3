/*
 * Links a ListenerQueue to a FailureListener. When dispatched for a failed task, it posts a
 * FailureDispatcher to the executor, which calls onFailure there. A successful task is ignored.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * Complete listener that does nothing if the {@link Task} completed successfully. Otherwise, if
 * the {@link FailureListener} is set, it sends a {@link FailureDispatcher} to the {@link Executor}.
 */
public final class FailureCompletionListener<ResultT> implements CompleteListener<ResultT> {
  public final Object lock = new Object();
  public final Executor executor;
  public final FailureListener listener;

  public FailureCompletionListener(Executor executor, FailureListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public final void onComplete(Task<ResultT> task) {
    if (!task.isSuccessful()) {
      // This lock is shared with FailureDispatcher, which checks the listener again when it runs.
      synchronized (lock) {
        if (listener == null) {
          return;
        }
      }

      executor.execute(new FailureDispatcher<ResultT>(this, task));
    }
  }
}
