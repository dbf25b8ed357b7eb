/*
 * Ties a SettingsSilenceCalibration controller to a view and its lifecycle, and keeps them wired
 * until close(). The constructor adds an attach-state listener to the view and an observer to the
 * lifecycle. If the view is already attached, it also adds a window-focus listener to the view's
 * current ViewTreeObserver. observeAttachment and removeFocusListener share the tree field, so the
 * focus listener is always removed from the same observer it was added to. close() is idempotent
 * and undoes every registration.
 */
package app.garravan.reverb;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.lifecycle.LifecycleRegistry;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class NativeSettingsCalibrationBinding implements AutoCloseable {
    /**
     * Set once by close(); later calls return early, so the controller is never cancelled twice
     * and nothing is unregistered twice.
     */
    public boolean closed;
    public final LifecycleRegistry lifecycle;
    public final SettingsSilenceCalibration controller;
    public final NativeSettingsCalibrationBinding$$ExternalSyntheticLambda0 focus;
    public final NativeSettingsCalibrationBinding$attachment$1 attachment;
    public final NativeSettingsCalibrationBinding$$ExternalSyntheticLambda1 observer;
    /**
     * The observer the focus listener was added to, or null when none is registered. It is kept
     * because a view can hand out a different ViewTreeObserver after it is re-attached.
     */
    public ViewTreeObserver tree;
    public final View view;

    public NativeSettingsCalibrationBinding(Context context, CoroutineScope scope, View view, LifecycleRegistry lifecycle, Function2 onResult, Function2 onProgress, Function0 onFinished) {
        // getClass() serves as a null check: a null scope or lifecycle throws here before anything
        // is registered.
        scope.getClass();
        lifecycle.getClass();
        this.view = view;
        this.lifecycle = lifecycle;
        this.controller = new SettingsSilenceCalibration(context, scope, view, lifecycle, onResult, onProgress, onFinished);
        this.focus = new NativeSettingsCalibrationBinding$$ExternalSyntheticLambda0(this);
        this.attachment = new NativeSettingsCalibrationBinding$attachment$1(this);
        this.observer = new NativeSettingsCalibrationBinding$$ExternalSyntheticLambda1(this);
        view.addOnAttachStateChangeListener(this.attachment);
        lifecycle.addObserver(this.observer);
        // An attach listener only reports later attachments, so a view that is already attached
        // needs its focus listener registered now.
        observeAttachment();
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        SettingsSilenceCalibration settingsSilenceCalibration = this.controller;
        // The controller is flagged disposed and cancelled before the listeners go, so it is shut
        // down even if a later removal step throws.
        settingsSilenceCalibration.disposed = true;
        settingsSilenceCalibration.cancel(true);
        this.view.removeOnAttachStateChangeListener(this.attachment);
        this.lifecycle.removeObserver(this.observer);
        removeFocusListener();
    }

    public final void observeAttachment() {
        // Dropping any earlier registration first means repeated calls never leave the listener on
        // a stale observer or add it twice.
        removeFocusListener();
        if (this.view.isAttachedToWindow()) {
            ViewTreeObserver viewTreeObserver = this.view.getViewTreeObserver();
            // Adding to or removing from a dead ViewTreeObserver throws IllegalStateException, so
            // a dead observer is treated as absent.
            if (!viewTreeObserver.isAlive()) {
                viewTreeObserver = null;
            }
            if (viewTreeObserver != null) {
                this.tree = viewTreeObserver;
                viewTreeObserver.addOnWindowFocusChangeListener(this.focus);
            }
        }
    }

    public final void removeFocusListener() {
        ViewTreeObserver viewTreeObserver = this.tree;
        if (viewTreeObserver != null) {
            if (!viewTreeObserver.isAlive()) {
                viewTreeObserver = null;
            }
            if (viewTreeObserver != null) {
                viewTreeObserver.removeOnWindowFocusChangeListener(this.focus);
            }
        }
        // Cleared even when the observer was dead and nothing was removed, so the stale reference
        // is not kept.
        this.tree = null;
    }
}
