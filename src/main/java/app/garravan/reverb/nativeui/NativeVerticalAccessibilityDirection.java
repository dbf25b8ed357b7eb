package app.garravan.reverb.nativeui;

/// Vertical accessibility-scroll direction.
public enum NativeVerticalAccessibilityDirection {
  /**
   * The direction of an accessibility scroll action.
   */
  FORWARD,
  BACKWARD
}
