package app.garravan.reverb;

import garravan.ui.geometry.Offset;
import garravan.ui.unit.Velocity;

/**
 * Receives drag callbacks as offsets and velocity; cancel replaces stop when the drag is
 * abandoned.
 */
public interface NativeDragSink {
    void start(Offset nodeOffset);

    void delta(Offset nodeDelta);

    void stop(Velocity velocity);

    void cancel();
}
