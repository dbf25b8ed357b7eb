/*
 * Runnable handed to native code; each run delegates to
 * MainActivityKt.checkPcmConversionNotInterrupted.
 */
package app.garravan.reverb;

/** JNI callback that stops a native conversion once it has been interrupted. */
public final class ShuttlePcmCheckpoint implements Runnable {
  @Override
  public void run() {
    MainActivityKt.checkPcmConversionNotInterrupted();
  }
}
