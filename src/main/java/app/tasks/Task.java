/*
 * Holds a one-time outcome, either a result or an exception, guarded by lock, and runs queued
 * CompleteListeners once that outcome is set. Setting the outcome marks the task complete and
 * drains the ListenerQueue. Listeners added afterwards are drained by notifyIfComplete, so each
 * listener runs once whichever comes first. TaskCompleter, Tasks and the dispatchers read
 * complete, result and exception under this same lock.
 */
package app.tasks;

import app.util.Checks;

import java.util.concurrent.Executor;

/** Simple Task implementation that notifies its listeners on completion. */
public final class Task<ResultT> {
  public final Object lock = new Object();
  public final ListenerQueue<ResultT> listeners = new ListenerQueue<>();
  /**
   * Once true it never goes back to false; both setters here refuse a second outcome by throwing.
   */
  public boolean complete;

  public ResultT result;
  public Exception exception;

  public final void setException(Exception exception) {
    Checks.notNull(exception, "Exception must not be null");
    synchronized (this.lock) {
      if (this.complete) {
        throw new IllegalStateException("Task is already complete");
      } else {
        this.complete = true;
        this.exception = exception;
      }
    }
    // Dispatch happens after the lock is released, so listeners on other threads can read the task
    // state while dispatch runs.
    this.listeners.dispatch(this);
  }

  public final void setResult(ResultT result) {
    synchronized (this.lock) {
      if (this.complete) {
        throw new IllegalStateException("Task is already complete");
      } else {
        this.complete = true;
        this.result = result;
      }
    }
    this.listeners.dispatch(this);
  }

  public final ResultT getResult() {
    synchronized (this.lock) {
      if (!this.complete) {
        throw new IllegalStateException("Task is not yet complete");
      } else if (this.exception != null) {
        // A failed task rethrows its stored exception wrapped in the unchecked
        // WrappedTaskException.
        throw new WrappedTaskException(this.exception);
      } else {
        return this.result;
      }
    }
  }

  public final Task<ResultT> addOnSuccessListener(Executor executor, SuccessListener<? super ResultT> listener) {
    this.listeners.addListener(new SuccessCompletionListener<ResultT>(executor, listener));
    // If the task has already completed, this drains the queue so the newly added listener still
    // runs.
    this.notifyIfComplete();
    return this;
  }

  public final void notifyIfComplete() {
    synchronized (this.lock) {
      if (!this.complete) {
        return;
      }
    }

    this.listeners.dispatch(this);
  }

  public final boolean isSuccessful() {
    synchronized (this.lock) {
      // A null result still counts as success; only a stored exception marks failure.
      return this.complete && this.exception == null;
    }
  }
}
