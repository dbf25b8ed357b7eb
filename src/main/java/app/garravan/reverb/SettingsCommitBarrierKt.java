/*
 * Holds a single RecordingReadCleanup created once at class initialization; the abstract class has
 * no instance state.
 */
package app.garravan.reverb;

public abstract class SettingsCommitBarrierKt {
  public static final RecordingReadCleanup processSettingsCommitBarrier =
      new RecordingReadCleanup((byte) 14);

}
