/*
 * Unchecked wrapper that Task.getResult throws around the exception a failed task stored.
 */
package app.tasks;

/** Exception class for use when wrapping an exception raised while executing a task. */
public class WrappedTaskException extends TaskException {
  public WrappedTaskException(Throwable cause) {
    super(cause);
  }
}
