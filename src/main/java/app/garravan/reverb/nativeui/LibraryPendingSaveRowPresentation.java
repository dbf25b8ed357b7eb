/*
 * Drives a progress fill drawn across a Library row's summary surface. Callers set active and
 * target, then call updateMotion, which either animates the fill spring toward target with a
 * ViewSpringDriver while the row is active and visible in a window, or drops the driver and snaps
 * straight to target. Every spring step and every snap goes through paint, which writes the
 * clamped value and overlay colour onto the surface. Row visibility and attach changes re-run
 * updateMotion, and close resets everything to empty and unbinds the row.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;

import app.garravan.reverb.NativeMainScreenView;

import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.animation.SpringValue;
import garravan.ui.animation.view.ViewSpringDriver;
import garravan.ui.components.NativeCircularProgress;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeGroupLayout;
import garravan.ui.components.NativePendingSaveProgressStyle;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.graphics.Matrix;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.reverb.library.LibraryRecordingRowActions;
import garravan.ui.reverb.library.ReverbLibraryRecordingRow;
import garravan.ui.runtime.MonotonicFrameClock;

/**
 * Owns the pending-save decorations and animation driver of one Library row.
 */
public final class LibraryPendingSaveRowPresentation implements AutoCloseable {
    public final Context context;
    public final ReverbLibraryRecordingRow row;
    public final NativePendingSaveProgressStyle progressStyle;
    public final NativeCircularProgress progress;
    public final LibraryRecordingRowActions noActions;
    public String identity;
    public boolean active;
    public float target;
    public final SpringValue fill;
    public ViewSpringDriver driver;
    public int overlayColor;

    public LibraryPendingSaveRowPresentation(Context context, ReverbEnvironment environment, CoroutineScope scope,
            NativeMainScreenView view) {
        this.context = context;
        row = new ReverbLibraryRecordingRow(context, environment, scope, view);
        ReverbTheme theme = environment.theme;
        progressStyle = ((NativeUiAppearance) theme.appearance).getListDecorations().pendingSave;
        int accent = ((NativeColorScheme) theme.palette).primary;
        // The scope must carry a MonotonicFrameClock for the progress indicator, so construction
        // fails at once without one.
        CoroutineContext.Element element = scope.getCoroutineContext().get(MonotonicFrameClock.Key);
        if (element == null) {
            throw new IllegalStateException("Required value was null.");
        }
        progress = new NativeCircularProgress(context, accent, (MonotonicFrameClock) element, scope, new Function0() {
            public final Object invoke() {
                // The scale is read each time the indicator invokes this, not captured once here.
                return Matrix.readCachedAnimatorDurationScale(context);
            }
        }, 2.5F);
        noActions = new LibraryRecordingRowActions(null, null, null, null);
        fill = garravan.ui.components.CalibrationActionSurfaceKt.smoothProgressSpring();
        // Primary colour at a fixed low alpha.
        overlayColor = 570425344 | (accent & 16777215);
        // Presentation visibility and window attach or detach all change whether animation may
        // run, so each of them re-evaluates updateMotion.
        row.setOnPresentationVisibilityChanged(new Function0() {
            public final Object invoke() {
                updateMotion();
                return Unit.INSTANCE;
            }
        });
        row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attachedView) {
                updateMotion();
            }

            @Override
            public void onViewDetachedFromWindow(View detachedView) {
                updateMotion();
            }
        });
    }

    @Override
    public final void close() {
        // Clearing active first makes any later updateMotion take the snap branch until the row is
        // activated again.
        active = false;
        ViewSpringDriver driver2 = driver;
        if (driver2 != null) {
            driver2.close();
        }
        driver = null;
        identity = null;
        target = 0.0F;
        // Snapping to 0 and repainting clears the visible fill before the summary slots are
        // emptied and the row is unbound.
        fill.snapTo(0.0F);
        paint();
        row.setSummarySlots(null, null);
        row.unbind();
    }

    public final void paint() {
        NativeGroupLayout surface = row.getSummarySurface();
        float value = ((Number) fill.getMotion().getValue()).floatValue();
        int overlayColor = this.overlayColor;
        // Remembering whether a fill was showing lets the invalidation below run only when the
        // fill appears or disappears.
        boolean wasFilled = surface.getProgressFraction() > 0.0F;
        // Non-finite values clear the fill.
        surface.setProgressFraction(Math.abs(value) <= Float.MAX_VALUE ? RangesKt.coerceIn(value, 0.0F, 1.0F) : 0.0F);
        surface.getProgressPaint$app().setColor(overlayColor);
        // Only crossing zero in either direction fires the optional ink invalidator and the
        // painted-surface callback; ordinary progress changes just invalidate the surface.
        if (wasFilled != (surface.getProgressFraction() > 0.0F)) {
            Function1 textSurfaceInkInvalidator = surface.getTextSurfaceInkInvalidator();
            if (textSurfaceInkInvalidator != null) {
                textSurfaceInkInvalidator.invoke(surface);
            }
            surface.getOnPaintedSurfaceChanged$app().invoke(surface);
        }
        surface.invalidate();
    }

    public final void updateMotion() {
        // A window visibility of 0 is View.VISIBLE; a driver runs only when the row is active,
        // attached, shown and its window is visible.
        if (active && row.isAttachedToWindow() && row.isShown() && row.getWindowVisibility() == 0) {
            ViewSpringDriver driver2 = driver;
            // The driver is created lazily and then reused, so repeated calls only retarget it;
            // paint is its per-step callback.
            if (driver2 == null) {
                driver2 = new ViewSpringDriver(row, fill, new Function1() {
                    public final Object invoke(Object value) {
                        paint();
                        return Unit.INSTANCE;
                    }
                });
                driver = driver2;
            }
            driver2.retarget(target);
        } else {
            // Off screen the driver is closed and the fill jumps to target, so the row already
            // shows the right value when it becomes visible again.
            ViewSpringDriver driver3 = driver;
            if (driver3 != null) {
                driver3.close();
            }
            driver = null;
            fill.snapTo(target);
            paint();
        }
    }
}
