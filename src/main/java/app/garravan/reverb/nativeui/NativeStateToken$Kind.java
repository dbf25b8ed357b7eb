package app.garravan.reverb.nativeui;

/// The native state an opaque token may refer to.
public enum NativeStateToken$Kind {
  /// Pointer hover.
  HOVER,
  /// Focus.
  FOCUS
}
