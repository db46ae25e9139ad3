/*
 * Runnable that delivers a failed task's exception to a FailureCompletionListener's
 * FailureListener on the executor that listener chose.
 */
package app.tasks;

/**
 * The {@link Runnable} class used internally in {@link FailureCompletionListener#onComplete} for
 * passing the exception of the {@link Task} to the {@link FailureListener}.
 *
 * @param <ResultT> the type of result of the {@link Task}
 */
public final class FailureDispatcher<ResultT> implements Runnable {
  public final FailureCompletionListener<ResultT> completionListener;
  public final Task<ResultT> task;

  public FailureDispatcher(FailureCompletionListener<ResultT> completionListener, Task<ResultT> task) {
    this.completionListener = completionListener;
    this.task = task;
  }

  @Override
  public final void run() {
    // The callback runs while holding the completion listener's lock, so a slow onFailure blocks
    // other dispatchers of the same listener.
    synchronized (completionListener.lock) {
      if (completionListener.listener != null) {
        FailureListener listener = completionListener.listener;
        Exception exception;
        // The exception is read under the task's own lock, the same lock Task writes it under, so
        // a value set on another thread is visible.
        synchronized (task.lock) {
          exception = task.exception;
        }
        listener.onFailure(exception);
      }
    }
  }
}
