/*
 * Holds one shared, volatile CachedAnimatorDurationScale reference, so every thread sees the
 * latest assignment.
 */
package app.garravan.reverb.nativeui;

public final class LegacyAnimatorDurationScale {
    public static volatile CachedAnimatorDurationScale cache;
    public static final LegacyAnimatorDurationScale INSTANCE = new LegacyAnimatorDurationScale();
}
