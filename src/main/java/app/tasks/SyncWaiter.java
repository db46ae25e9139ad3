/*
 * Serves as both the success and the failure listener for Tasks.await. Either callback counts the
 * single-count latch down to zero, which releases the waiting thread.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

/**
 * Implementation for {@link Tasks#await(Task)} that blocks calling thread until the task
 * completed.
 */
public final class SyncWaiter implements SuccessListener, FailureListener {
  public final CountDownLatch latch = new CountDownLatch(1);

  @Override
  public final void onSuccess(Object result) {
    latch.countDown();
  }

  @Override
  public final void onFailure(Exception exception) {
    latch.countDown();
  }
}
