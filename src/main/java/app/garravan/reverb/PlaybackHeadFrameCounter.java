/*
 * Keeps the last reading and a running wrap total in fields, so each instance must follow exactly
 * one counter.
 */
package app.garravan.reverb;

/**
 * Extends an unsigned 32-bit frame counter to 64 bits, as long as update sees it at least once per wrap-around.
 */
public final class PlaybackHeadFrameCounter {
    public long wraps;
    public long previous;
    public boolean initialized;

    public final long update(int raw) {
        long current = raw & 0xffffffffL;
        // Example: previous 0xFFFFFF00 followed by raw 0x10 adds 2^32 and returns 4294967312; the
        // first call never counts a wrap.
        if (initialized && current < previous) wraps += 1L << Integer.SIZE;
        previous = current; initialized = true; return wraps + current;
    }
}
