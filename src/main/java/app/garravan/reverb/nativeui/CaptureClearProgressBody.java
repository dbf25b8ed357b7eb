/*
 * Shows the progress of a buffer clear as a progress bar above two paragraphs: a detail line with
 * percent and remaining size, and a cancel note. The constructor builds both paragraphs, binds
 * each to the host's accessibility and keeps the returned leases, then calls bind with the initial
 * status. Each bind works out a completion fraction. It uses a determinate
 * SettingsCalibrationProgressView when a fraction is known and an indeterminate bar otherwise,
 * releasing the old view's accessibility lease before swapping views. onMeasure stacks the
 * children and records the gaps that onLayout reuses, so layout depends on a prior measure. After
 * close, bind does nothing.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import android.view.View;


import app.garravan.reverb.FormattersKt;
import app.garravan.reverb.R;
import app.garravan.reverb.RecordingPcm16ReaderCompanionLambda0Kt;
import garravan.ui.MotionDurationScale;
import garravan.ui.reverb.ReverbBrandSurfaceKt;
import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;


public final class CaptureClearProgressBody extends android.view.ViewGroup implements java.lang.AutoCloseable {
    public final NativeActionSheetContentContext host;
    /**
     * One accessibility lease per paragraph, held in binding order (detail, then note); close
     * releases them in reverse.
     */
    public final ArrayList textLeases;
    /**
     * Lease binding the current progress view to accessibility; replaced on every progress view
     * swap and released by close.
     */
    public AutoCloseable progressLease;
    public final ParagraphView detail;
    public final ParagraphView note;
    /**
     * Current progress view, kept at child index 0; set by bind, and set to null by close, after
     * which onMeasure and onLayout reach their null branch.
     */
    public android.view.View progress;
    public ReverbViewEnvironment environment;
    /**
     * Both gaps are written by onMeasure and read by onLayout, so children are placed with the
     * same spacing they were measured with.
     */
    public int firstGap;
    public int secondGap;
    /**
     * Set once by close; afterwards bind returns at once and a second close is a no-op.
     */
    public boolean closed;

    public CaptureClearProgressBody(final NativeActionSheetContentContext host, final app.garravan.reverb.BufferClearStatus initialStatus) {
        super(host.getInputRoot().getContext());
        this.host = host;
        this.environment = host.getEnvironment();
        final Context context = this.getContext();
        // Starts empty; bind fills in the real detail text.
        this.detail = this.environment.paragraph(context, "", ReverbTextRole.BODY_MEDIUM, this.environment.getPalette().onSurfaceVariant);
        this.note = this.environment.paragraph(context, context.getString(R.string.clear_buffer_cancel_note), ReverbTextRole.BODY_SMALL, this.environment.getPalette().onSurfaceVariant);
        ParagraphView[] paragraphs;
        paragraphs = new ParagraphView[]{detail, note};
        final List<ParagraphView> views = kotlin.collections.CollectionsKt.listOf(paragraphs);
        // Capacity comes from the list size, here 2.
        final ArrayList textLeases = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault((Iterable<?>) views, 10));
        for (final ParagraphView view : views) {
            NativeActionSheetAccessibility accessibility = this.host.getAccessibility();
            // The exposure supplier asks the host for the paragraph's source node each time it is
            // called, so it reflects current state rather than state at construction.
            final AutoCloseable lease = view.bindPlainTextAccessibility(accessibility.getCursor(), accessibility.getGeometry(), RecordingPcm16ReaderCompanionLambda0Kt.paragraphSourceNode(this, view),
                new Function0() {
                    @Override
                    public final Object invoke() { return host.getAccessibility().sourceNode(view, 0.0f).present; }
                }
            );
            textLeases.add(lease);
        }
        this.textLeases = textLeases;
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO: the container is not a node itself, and each child
        // exposes itself through its own binding.
        this.setImportantForAccessibility(2);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.addView((android.view.View)this.detail);
        this.addView((android.view.View)this.note);
        // progress is still null here, so this first bind always builds a progress view and fills
        // the detail text.
        this.bind(initialStatus, this.environment);
    }

    // Places a child at the given top, aligned to the start edge for the current layout direction.
    public static final void onLayout$place(final CaptureClearProgressBody body, final View view, final int top) {
        int left;
        // 1 is LAYOUT_DIRECTION_RTL; in that case the child is right-aligned, e.g. body width 400
        // and child width 300 give left 100.
        if (body.getLayoutDirection() == 1) {
            left = body.getWidth() - view.getMeasuredWidth();
        } else {
            left = 0;
        }
        FileProvider$$ExternalSyntheticOutline0.m(top, left, top, view.getMeasuredWidth() + left, view);
    }

    /**
     * Applies a new status and environment: recomputes the fraction, rebuilds the progress view
     * only when its kind must change, then restyles and refills both paragraphs.
     */
    public final void bind(final app.garravan.reverb.BufferClearStatus status, final ReverbViewEnvironment environment) {
        final long totalBytes = status.totalBytes;
        // The colour is read before the closed check; it is used at the end to restyle both
        // paragraphs.
        int onSurfaceVariant = environment.getPalette().onSurfaceVariant;
        if (this.closed) {
            return;
        }
        this.environment = environment;
        Float fraction = null;
        final int totalChunks = status.totalChunks;
        // A completed clear always shows 1.0, whatever the byte or chunk counts say.
        if (status.phase == app.garravan.reverb.BufferClearPhase.COMPLETED) {
            fraction = 1.0f;
        } else {
            if (totalBytes > 0L) {
                // Clamping remaining into [0, total] keeps the fraction in [0, 1]; e.g. total 1000
                // and remaining 250 give 750/1000 = 0.75.
                final long remainingBytes = RangesKt.coerceIn(status.remainingBytes, 0L, totalBytes);
                fraction = RangesKt.coerceIn((float)(((double)(totalBytes - remainingBytes) / (double)totalBytes)), 0.0f, 1.0f);
            } else if (totalChunks > 0) {
                final int remainingChunks = RangesKt.coerceIn(status.remainingChunks, 0, totalChunks);
                fraction = RangesKt.coerceIn((float)(totalChunks - remainingChunks) / (float)totalChunks, 0.0f, 1.0f);
            }
        }
        // b is true when a determinate bar is needed.
        boolean b;
        if (fraction != null) {
            b = true;
        } else {
            b = false;
        }
        final android.view.View progress = this.progress;
        // The view is rebuilt when none exists or when its kind disagrees with b: a determinate
        // view while the fraction is unknown, or an indeterminate one while it is known.
        if (progress == null || ((!(progress instanceof SettingsCalibrationProgressView)) != (!b))) {
            Object progressLease = this.progressLease;
            // The old lease is released before the old view is removed, so no accessibility
            // binding outlives its view.
            if (progressLease != null) {
                if (progressLease instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable)progressLease).close();
                    } catch (Exception e) {
                        throw sneakyThrow(e);
                    }
                }
                else if (progressLease instanceof ExecutorService) {
                    final ExecutorService service = (ExecutorService)progressLease;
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
                }
                else if (progressLease instanceof TypedArray) {
                    ((TypedArray)progressLease).recycle();
                }
                else {
                    if (!(progressLease instanceof MediaMetadataRetriever)) {
                        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$2();
                        return;
                    }
                    try {
                        ((MediaMetadataRetriever)progressLease).release();
                    } catch (java.io.IOException e) {
                        throw sneakyThrow(e);
                    }
                }
            }
            // Cleared before the new view is built, so close never sees a released lease.
            this.progressLease = null;
            if (progress != null) {
                this.removeView(progress);
            }
            final NativeActionSheetContentContext host = this.host;
            if (!b) {
                // The indeterminate bar gets the runtime's frames and scope, plus a supplier for
                // the animation speed factor: the MotionDurationScale in the scope's coroutine
                // context, or 1.0 when it has none.
                this.progress = (android.view.View)new ReverbIndeterminateLinearProgressView(Objects.requireNonNull(this.getContext()), environment, host.getRuntime().getFrames$app(), host.getRuntime().getScope(), new Function0() {
                    @Override
                    public final Object invoke() {
                        final MotionDurationScale scale = host.getRuntime().getScope().getCoroutineContext().get(MotionDurationScale.Key);
                        return scale != null ? scale.getScaleFactor() : 1.0f;
                    }
                });
            }
            else {
                this.progress = (android.view.View)new SettingsCalibrationProgressView(Objects.requireNonNull(this.getContext()), environment);
            }
            // Index 0 keeps the bar as the first child, ahead of detail and note.
            this.addView(this.progress, 0);
            final View view = this.progress;
            AutoCloseable closeable;
            NativePlainTextViewGeometry geometry;
            final Object token;
            if (view instanceof SettingsCalibrationProgressView) {
                geometry = host.getAccessibility().getGeometry();
                closeable = ((SettingsCalibrationProgressView)view).bindAccessibility(geometry, (Function0) new SettingsAudioMenuHostCallback((byte) 1, this, (SettingsCalibrationProgressView)view));
            }
            else if (view instanceof ReverbIndeterminateLinearProgressView) {
                // A fresh token per binding; the closeable below compares it by identity before
                // clearing anything.
                token = new Object();
                final ReverbIndeterminateLinearProgressView indeterminate = (ReverbIndeterminateLinearProgressView)view;
                geometry = host.getAccessibility().getGeometry();
                indeterminate.setGeometryToken(token);
                indeterminate.setGeometry(geometry);
                indeterminate.setExposure(new Function0() {
                    @Override
                    public final Object invoke() { return host.getAccessibility().sourceNode(indeterminate, 0.0f).present; }
                });
                // Only clears the binding if no newer one has replaced it.
                closeable = () -> {
                    if (indeterminate.getGeometryToken() == token) {
                        indeterminate.setGeometryToken(null);
                        indeterminate.setGeometry(null);
                        indeterminate.setExposure(null);
                    }
                };
            }
            else {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Unexpected progress branch");
                return;
            }
            this.progressLease = closeable;
        }
        // This stage runs on every bind, whether or not the view was just rebuilt.
        final View progress2 = this.progress;
        if (progress2 instanceof SettingsCalibrationProgressView) {
            // A determinate view is only created or kept when b is true, so fraction is normally
            // non-null here.
            if (fraction == null) {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
                return;
            }
            ((SettingsCalibrationProgressView)progress2).bind(fraction.floatValue(), environment);
        }
        else if (progress2 instanceof ReverbIndeterminateLinearProgressView) {
            final ReverbIndeterminateLinearProgressView indeterminate = (ReverbIndeterminateLinearProgressView)progress2;
            // Restyle only when the environment object changed; a density change alters sizes and
            // needs a relayout, while any other change only needs a redraw.
            if (indeterminate.getEnvironment() != environment) {
                final boolean sameDensity = indeterminate.getEnvironment().getTextDensity().density == environment.getTextDensity().density;
                indeterminate.setEnvironment(environment);
                if (!sameDensity) {
                    indeterminate.requestLayout();
                }
                indeterminate.invalidate();
            }
        }
        final String detailText;
        // With a byte total, the percent is truncated and clamped; e.g. fraction 0.756 gives (int)
        // 75.6 = 75. Without a byte total the starting text is shown, even if a chunk fraction
        // drives the bar.
        if (totalBytes > 0L) {
            final android.content.Context context = this.getContext();
            float floatValue;
            if (fraction != null) {
                floatValue = fraction;
            }
            else {
                floatValue = 0.0f;
            }
            detailText = context.getString(R.string.clear_buffer_progress_detail, Integer.valueOf(RangesKt.coerceIn((int)(floatValue * 100.0f), 0, 100)), FormattersKt.formatShortFileSize(status.remainingBytes));
        }
        else {
            detailText = this.getContext().getString(R.string.clear_buffer_progress_starting);
        }
        final ParagraphView detail = this.detail;
        // Both paragraphs are restyled on every bind so that a new environment's palette and type
        // take effect.
        environment.bindParagraphStyle(detail, ReverbTextRole.BODY_MEDIUM, onSurfaceVariant);
        final ReverbTextRole role = ReverbTextRole.BODY_SMALL;
        final ParagraphView note = this.note;
        environment.bindParagraphStyle(note, role, onSurfaceVariant);
        detail.setText(detailText);
        note.setText(this.getContext().getString(R.string.clear_buffer_cancel_note));
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // The lease and view are detached from the fields first, so the released lease can no
        // longer be reached through this object.
        final AutoCloseable progressLease = this.progressLease;
        this.progressLease = null;
        final android.view.View progress = this.progress;
        if (progress != null) {
            this.removeView(progress);
        }
        this.progress = null;
        // The progress lease is released first, then the text leases in reverse order of binding.
        final List progressReleases = CollectionsKt.listOf((Function0) () -> {
            if (progressLease != null) {
                try {
                    progressLease.close();
                } catch (Exception e) {
                    throw sneakyThrow(e);
                }
            }
            return kotlin.Unit.INSTANCE;
        });
        // Each text lease is wrapped in a release function, last-bound first.
        final List textReleases = new ArrayList<>(this.textLeases.size());
        for (final Object lease : CollectionsKt.asReversed((List<?>)this.textLeases)) {
            textReleases.add((Function0) () -> {
                try {
                    ((AutoCloseable)lease).close();
                } catch (Exception e) {
                    throw sneakyThrow(e);
                }
                return kotlin.Unit.INSTANCE;
            });
        }
        // Releases are passed as one list, progress first and then the text leases.
        LibrarySheetButtonKt.captureReleaseAll(CollectionsKt.plus(progressReleases, textReleases));
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final android.view.View progress = this.progress;
        if (progress == null) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
            return;
        }
        progress.layout(0, 0, progress.getMeasuredWidth(), progress.getMeasuredHeight());
        final int detailTop = progress.getMeasuredHeight() + this.firstGap;
        onLayout$place(this, (android.view.View)this.detail, detailTop);
        onLayout$place(this, (android.view.View)this.note, this.detail.getMeasuredHeight() + detailTop + this.secondGap);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Mode 0 is UNSPECIFIED; in that case the available height is treated as unlimited.
        final boolean bounded = View.MeasureSpec.getMode(heightMeasureSpec) != 0;
        int size;
        if (bounded) {
            size = View.MeasureSpec.getSize(heightMeasureSpec);
        } else {
            size = Integer.MAX_VALUE;
        }
        final android.view.View progress = this.progress;
        if (progress != null) {
            // 1073741824 is MeasureSpec.EXACTLY: the bar always takes the full width, with a
            // negative width clamped to 0.
            progress.measure(View.MeasureSpec.makeMeasureSpec(width < 0 ? 0 : width, 1073741824), (bounded ? ReverbBrandSurfaceKt.captureAtMost(size) : heightMeasureSpec));
            final int progressHeight = progress.getMeasuredHeight();
            // The gap is 12 dp in pixels, reduced to whatever height is left; e.g. density 2 gives
            // 24, but size 100 with a 90 px bar leaves room for only 10.
            final int firstGap = Math.min(MathKt.roundToInt(12.0f * this.environment.getTextDensity().density), Math.max(0, size - progressHeight));
            this.firstGap = firstGap;
            final int detailTop = progressHeight + firstGap;
            this.detail.measure(ReverbBrandSurfaceKt.captureAtMost(width), (bounded ? ReverbBrandSurfaceKt.captureAtMost(Math.max(0, size - detailTop)) : heightMeasureSpec));
            final int detailBottom = detailTop + this.detail.getMeasuredHeight();
            // Same rule with 8 dp, limited by the space left below the detail paragraph.
            final int secondGap = Math.min(MathKt.roundToInt(8.0f * this.environment.getTextDensity().density), Math.max(0, size - detailBottom));
            this.secondGap = secondGap;
            final int noteTop = detailBottom + secondGap;
            this.note.measure(ReverbBrandSurfaceKt.captureAtMost(width), (bounded ? ReverbBrandSurfaceKt.captureAtMost(Math.max(0, size - noteTop)) : heightMeasureSpec));
            final int measuredHeight = noteTop + this.note.getMeasuredHeight();
            // The reported height is the note's bottom edge, reconciled with the parent's height
            // spec.
            this.setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(measuredHeight, heightMeasureSpec));
            return;
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
    }

    // Lets checked exceptions from close() propagate unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
