package app.garravan.reverb;

/**
 * Receives drag callbacks as packed offsets and velocity; cancel replaces stop when the drag is
 * abandoned.
 */
public interface NativeDragSink {
    void start_szfHCVE(long nodeOffset);

    void delta_szfHCVE(long nodeDelta);

    void stop_mfT4v5Y(long velocity);

    void cancel();
}
