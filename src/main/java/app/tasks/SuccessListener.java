/*
 * Callback given the result of a task that completed successfully.
 */
package app.tasks;

/** Listener stub for success. */
public interface SuccessListener<ResultT> {
  void onSuccess(ResultT result);
}
