/*
 * Unchecked base exception for task failures, built from a message or a wrapped cause.
 */
package app.tasks;

/** Exception class for use when task completion is in error. */
public abstract class TaskException extends RuntimeException {
  public TaskException(String cause) {
    super(cause);
  }

  public TaskException(Throwable cause) {
    super(cause);
  }
}
