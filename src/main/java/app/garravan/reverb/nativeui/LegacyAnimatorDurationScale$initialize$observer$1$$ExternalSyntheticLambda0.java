/*
 * Runnable that calls refresh on the captured observer; the observer keeps one instance as its
 * retry task, so removeCallbacks can find and drop it.
 */
package app.garravan.reverb.nativeui;

public final class LegacyAnimatorDurationScale$initialize$observer$1$$ExternalSyntheticLambda0 implements Runnable {
    public final LegacyAnimatorDurationScale$initialize$observer$1 f$0;

    public LegacyAnimatorDurationScale$initialize$observer$1$$ExternalSyntheticLambda0(LegacyAnimatorDurationScale$initialize$observer$1 observer) {
        this.f$0 = observer;
    }

    @Override
    public final void run() {
        this.f$0.refresh();
    }
}
