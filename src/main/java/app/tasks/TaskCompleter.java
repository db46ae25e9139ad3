/*
 * Completes the Task it owns. Unlike Task's own setters, a second completion is silently ignored
 * instead of throwing, so the first outcome wins.
 */
package app.tasks;

import app.util.Checks;

/** Allows to complete a Task. */
public final class TaskCompleter<ResultT> {
  public final Task<ResultT> task = new Task<>();

  /** Sets the exception on the task unless it is already complete. */
  public final void setException(Exception exception) {
      Checks.notNull(exception, "Exception must not be null");
      // Checking and setting under task.lock means two racing calls cannot both complete the task.
      synchronized (task.lock) {
        if (task.complete) {
          return;
        }
        task.complete = true;
        task.exception = exception;
      }
      // Listeners are drained outside the lock, as in Task.setException.
      task.listeners.dispatch(task);
  }

  /** Completes the task unless it is already complete and notifies all listeners. */
  public final void setResult(ResultT result) {
      synchronized (task.lock) {
        if (task.complete) {
          return;
        }
        task.complete = true;
        task.result = result;
      }
      task.listeners.dispatch(task);
  }
}
