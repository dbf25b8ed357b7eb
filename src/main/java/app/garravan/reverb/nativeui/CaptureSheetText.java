/*
 * Wraps one paragraph of body text for an action sheet. The constructor styles the paragraph from
 * the host environment, binds it to the host's accessibility and keeps the returned lease, which
 * close releases. Measuring caps the paragraph at the available width and sizes the view to it;
 * layout aligns it to the start edge.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.text.view.ParagraphView;


import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;


public final class CaptureSheetText extends android.view.ViewGroup implements java.lang.AutoCloseable {
    public final NativeActionSheetContentContext host;
    public final AutoCloseable lease;
    public final ParagraphView text;

    public CaptureSheetText(final NativeActionSheetContentContext host, final String text) {
        super(host.getInputRoot().getContext());
        this.host = host;
        // Uses the medium body role and the palette's onSurfaceVariant colour.
        this.text = host.getEnvironment().paragraph(this.getContext(), text, ReverbTextRole.BODY_MEDIUM, host.getEnvironment().getPalette().onSurfaceVariant);
        final NativeActionSheetAccessibility accessibility = host.getAccessibility();
        // Both suppliers query the host lazily: the first returns the paragraph's source node, the
        // second only its present flag.
        this.lease = this.text.bindPlainTextAccessibility(accessibility.getCursor(), accessibility.getGeometry(), new Function0() {
                @Override
                public final Object invoke() { return host.getAccessibility().sourceNode(CaptureSheetText.this.text, 0.0f); }
            },
            new Function0() {
                @Override
                public final Object invoke() { return host.getAccessibility().sourceNode(CaptureSheetText.this.text, 0.0f).present; }
            }
        );
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so only the paragraph's own binding is exposed.
        this.setImportantForAccessibility(2);
        this.addView((android.view.View)this.text);
    }

    @Override
    public final void close() throws Exception {
        final AutoCloseable lease = this.lease;
        // The lease is declared AutoCloseable, so a non-null lease is closed here, and any
        // exception from it propagates out of close.
        if (lease instanceof AutoCloseable) {
            lease.close();
            return;
        }
        if ((Object) lease instanceof ExecutorService) {
            final ExecutorService service = (ExecutorService) (Object) lease;
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    boolean interrupted = false;
                    while (!terminated) {
                        try {
                            terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                service.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return;
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$2();
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        int x;
        // 1 is LAYOUT_DIRECTION_RTL; e.g. width 300 and text width 200 give x = 100,
        // right-aligning the text.
        if (this.getLayoutDirection() == 1) {
            x = this.getWidth() - this.text.getMeasuredWidth();
        } else {
            x = 0;
        }
        final ParagraphView text = this.text;
        text.layout(x, 0, x + text.getMeasuredWidth(), text.getMeasuredHeight());
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width is capped at the parent's size; the height spec is passed through unchanged.
        this.text.measure(garravan.ui.reverb.ReverbBrandSurfaceKt.captureAtMost(android.view.View.MeasureSpec.getSize(widthMeasureSpec)), heightMeasureSpec);
        // resolveSize reconciles the text's measured size with each parent spec.
        this.setMeasuredDimension(this.resolveSize(this.text.getMeasuredWidth(), widthMeasureSpec), this.resolveSize(this.text.getMeasuredHeight(), heightMeasureSpec));
    }
}
