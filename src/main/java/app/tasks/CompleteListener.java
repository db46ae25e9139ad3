/*
 * Callback run once per registration when a Task completes, with either a result or an exception.
 */
package app.tasks;

/** Listener stub for completion of a {@link Task}. */
public interface CompleteListener<ResultT> {
  void onComplete(Task<ResultT> task);
}
