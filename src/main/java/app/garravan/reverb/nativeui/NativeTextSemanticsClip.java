package app.garravan.reverb.nativeui;

/// Clip that a native-text semantics ancestor applies.
public interface NativeTextSemanticsClip {}
