/*
 * Runnable that hands a task's result to a SuccessCompletionListener's listener on the executor
 * that listener chose.
 */
package app.tasks;

/**
 * The {@link Runnable} class used internally in {@link SuccessCompletionListener#onComplete} for
 * passing the result of the {@link Task} to the {@link SuccessListener}.
 */
public final class SuccessDispatcher<ResultT> implements Runnable {
  public final SuccessCompletionListener<ResultT> completionListener;
  public final Task<ResultT> task;

  public SuccessDispatcher(SuccessCompletionListener<ResultT> completionListener, Task<ResultT> task) {
    this.completionListener = completionListener;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (this.completionListener.lock) {
      if (completionListener.listener != null) {
        // getResult cannot throw here: the dispatcher is only created after isSuccessful returned
        // true, and a completed task never changes its outcome.
        completionListener.listener.onSuccess(this.task.getResult());
      }
    }
  }
}
