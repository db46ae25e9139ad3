/*
 * Static helpers for reading a task's outcome. await blocks the calling thread until completion by
 * registering a SyncWaiter for both success and failure.
 */
package app.tasks;

import app.util.Checks;

import java.util.concurrent.ExecutionException;

/** Helper methods specific for Tasks. */
public final class Tasks {

  /**
   * Turns failure into a checked ExecutionException carrying the stored exception; an incomplete
   * task also lands here, giving a null cause.
   */
  public static <ResultT> ResultT getResult(Task<ResultT> task) throws ExecutionException {
    if (task.isSuccessful()) {
      return task.getResult();
    } else {
      Exception exception;
      synchronized (task.lock) {
        exception = task.exception;
      }
      throw new ExecutionException(exception);
    }
  }

  /**
   * Provides an easy way to let a calling thread wait for the task to complete. If the task is
   * complete, this method will return immediately the successful result or exception of the task.
   * If the task is not complete, this method will block until the task completes.
   *
   * @return Returns the result of the task if completed successfully.
   * @throws ExecutionException if the task completed with an error.
   */
  public static <ResultT> ResultT await(Task<ResultT> task)
      throws InterruptedException, ExecutionException {
    Checks.notNull(task, "Task must not be null");
    boolean complete;
    synchronized (task.lock) {
      complete = task.complete;
    }
    if (complete) {
      return getResult(task);
    }
    SyncWaiter waiter = new SyncWaiter();
    // On the direct executor the waiter counts down on whichever thread completes the task.
    task.addOnSuccessListener(Executors.directExecutor, waiter);
    task.listeners.addListener(
        new FailureCompletionListener<ResultT>(Executors.directExecutor, waiter));
    // Covers a task that completed after the success listener was added but before the failure
    // listener was queued, so the failure listener still runs.
    task.notifyIfComplete();
    // Waits with no timeout; an interrupt ends the wait with InterruptedException.
    waiter.latch.await();
    return getResult(task);
  }
}
