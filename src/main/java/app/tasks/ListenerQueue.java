/*
 * Holds one Task's completion callbacks in FIFO order and drains them when the task completes or a
 * listener is added after completion.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/** Container for ordered list of listeners that need to be dispatched. */
public final class ListenerQueue<ResultT> {
  public final Object lock = new Object();
  public Queue<CompleteListener<ResultT>> queue;
  /**
   * True while one thread drains the queue; other dispatch calls then return at once, and their
   * listeners are picked up by the running loop.
   */
  public boolean dispatching;

  /** Adds a listener to this queue to be dispatched after completion of the task. */
  public final void addListener(CompleteListener<ResultT> completeListener) {
    synchronized (this.lock) {
      // The deque is created lazily, so a queue that never had a listener stays null and dispatch
      // returns immediately.
      if (this.queue == null) {
        this.queue = new ArrayDeque<>();
      }
      this.queue.add(completeListener);
    }
  }

  /** Dispatches the listeners stored in the queue. */
  public final void dispatch(Task<ResultT> task) {
    synchronized (this.lock) {
      if (this.queue != null && !this.dispatching) {
        this.dispatching = true;
      } else {
        return;
      }
    }
    for (; ; ) {
      CompleteListener<ResultT> next;
      synchronized (this.lock) {
        next = this.queue.poll();
        if (next == null) {
          this.dispatching = false;
          return;
        }
      }

      // Each callback runs outside the lock, so it can add listeners to this same queue without
      // deadlock; this loop then polls them.
      next.onComplete(task);
    }
  }
}
