/*
 * Holds a shared neutral ReverbHomeFlipFrame built from 0, 0 and 15.
 */
package app.garravan.reverb.nativeui;

public abstract class ReverbHomeBufferMotionKt {
  public static final ReverbHomeFlipFrame neutralHomeFlipFrame = new ReverbHomeFlipFrame(0f, 0f, 15);
}
