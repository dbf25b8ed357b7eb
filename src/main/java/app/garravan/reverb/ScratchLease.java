/*
 * Ties a worker thread's registered Scratch to a closeable lease.
 */
package app.garravan.reverb;

import java.io.Closeable;

/** Lease returned by openRun; closing it releases the worker's native scratch. */
public final class ScratchLease implements Closeable {
  private final ShuttlePcmNative.Scratch scratch;

  public ScratchLease(ShuttlePcmNative.Scratch scratch) {
    this.scratch = scratch;
  }


  @Override
  public void close() {
    ThreadLocal<ShuttlePcmNative.Scratch> workerScratch = ShuttlePcmNative.workerScratch;
    // close must run on the thread that opened the run, while this scratch is still registered;
    // otherwise it throws IllegalStateException.
    if (!(workerScratch.get() == scratch)) {
      throw new IllegalStateException("Check failed.");
    }
    // Unregistered first, so filter on this thread stops finding this scratch before its handle is
    // released.
    workerScratch.remove();
    scratch.close();
  }

}
