/*
 * ContentObserver that rereads a cached setting through the state's readSetting function whenever
 * the observed content changes. On failure it retries on the same Handler with growing delays. A
 * successful read stores the float value and resets the delay to 1000 ms.
 */
package app.garravan.reverb.nativeui;

import android.database.ContentObserver;
import android.os.Handler;

public final class LegacyAnimatorDurationScale$initialize$observer$1 extends ContentObserver {
    public final Handler $handler;
    public final CachedAnimatorDurationScale $state;
    public final LegacyAnimatorDurationScale$initialize$observer$1$$ExternalSyntheticLambda0 retry = new LegacyAnimatorDurationScale$initialize$observer$1$$ExternalSyntheticLambda0(this);

    public LegacyAnimatorDurationScale$initialize$observer$1(Handler handler, CachedAnimatorDurationScale cachedAnimatorDurationScale) {
        super(handler);
        this.$handler = handler;
        this.$state = cachedAnimatorDurationScale;
    }

    @Override
    public final void onChange(boolean selfChange) {
        refresh();
    }

    public final void refresh() {
        // Drops any pending retry first, so a change notification that arrives during a backoff
        // wait never leaves two reads scheduled.
        this.$handler.removeCallbacks(this.retry);
        CachedAnimatorDurationScale scale = this.$state;
        Long retryDelay;
        try {
            scale.value = ((Number) scale.readSetting.invoke()).floatValue();
            scale.retryDelayMillis = 1000L;
            retryDelay = null;
        } catch (RuntimeException e) {
            // Reading failed: retry later, doubling the delay up to 30 seconds
            long retryDelayMillis = scale.retryDelayMillis;
            retryDelay = retryDelayMillis;
            // The wait just scheduled uses the old delay, so starting from 1000 the waits run
            // 1000, 2000, 4000, 8000 and 16000 ms; then 32000 is capped, and each further failure
            // waits 30000.
            long doubled = retryDelayMillis * 2L;
            scale.retryDelayMillis = doubled > 30000L ? 30000L : doubled;
        }
        if (retryDelay != null) {
            this.$handler.postDelayed(this.retry, retryDelay.longValue());
        }
    }
}
