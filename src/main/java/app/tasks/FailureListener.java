/*
 * Callback given the exception of a task that completed without success.
 */
package app.tasks;

/** Listener stub for failure. */
public interface FailureListener {
  void onFailure(Exception exception);
}
