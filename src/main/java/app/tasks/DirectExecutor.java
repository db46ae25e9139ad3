/*
 * Runs each command immediately on the calling thread, so the work is done before execute returns.
 */
package app.tasks;

import java.util.concurrent.Executor;

/** Executor implementation that can execute inline. */
public final class DirectExecutor implements Executor {
  @Override
  public final void execute(Runnable command) {
    command.run();
  }
}
