package app.tasks;

import java.util.concurrent.Executor;

/** Holds the shared Executor instances. */
public final class Executors {
  /** Executor that executes on the main thread. */
  public static final Executor mainThreadExecutor = new MainThreadExecutor();
  /** Executor that executes directly. */
  public static final Executor directExecutor = new DirectExecutor();
}
