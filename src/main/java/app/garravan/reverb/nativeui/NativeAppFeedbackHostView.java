/*
 * Feedback host view that pairs the inherited feedback card with a NativeAppFeedbackOwner. The
 * owner reads window attachment through isAttachedToWindow and toggles visibility through
 * setVisibilityAllowed. bind swaps the environment on the card and forwards the delivery flag to
 * the owner. close shuts the owner before the base view and rethrows the first failure with any
 * second one suppressed.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import app.garravan.reverb.NativeActivityContentView;
import app.garravan.reverb.NativeAppFeedbackOwner;
import app.garravan.reverb.OnboardingPointerGeometry;
import app.garravan.reverb.NativeActivityAccessibilityManager;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.reverb.BufferPill;
import garravan.ui.reverb.ReverbAppFeedbackHostView;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbFeedbackMessage;

public final class NativeAppFeedbackHostView extends ReverbAppFeedbackHostView {

    public final NativeAppFeedbackOwner owner;

    public NativeAppFeedbackHostView(Context context, ReverbEnvironment environment, NativeActivityContentView activityContent, LifecycleOwner lifecycleOwner, CoroutineScope scope, NativeActivityAccessibilityManager accessibilityManager, OnboardingPointerGeometry pointerGeometry, Function1 feedbackAction) {
        // Each time the base view fires its action, feedbackAction receives the pointer geometry.
        super(context, environment, activityContent, scope, () -> feedbackAction.invoke(pointerGeometry));
        // getClass acts as a null check, throwing NullPointerException right after the base
        // constructor runs.
        pointerGeometry.getClass();
        this.owner = new NativeAppFeedbackOwner(activityContent, lifecycleOwner, scope, accessibilityManager, () -> isAttachedToWindow(), allowed -> {
            setVisibilityAllowed((Boolean) allowed);
            return Unit.INSTANCE;
        });
    }

    public final void bind(ReverbEnvironment environment, boolean deliveryAllowed) {
        environment.getClass();
        // Rebinding is skipped once closed or when the environment is the same instance; otherwise
        // any rendered message is re-bound to the card so it picks up the new environment.
        if (!closed && this.environment != environment) {
            this.environment = environment;
            ReverbFeedbackMessage renderedEvent = this.renderedEvent;
            if (renderedEvent != null) {
                BufferPill card = this.card;
                if (card != null) {
                    card.bind(renderedEvent, environment);
                }
            }
        }
        NativeAppFeedbackOwner record = this.owner;
        // updateAdmission runs only when the delivery flag actually changes and never after the
        // owner has closed.
        if (!record.closed && record.deliveryAllowed != deliveryAllowed) {
            record.deliveryAllowed = deliveryAllowed;
            record.updateAdmission();
        }
    }

    @Override
    public final void close() {
        try {
            NativeAppFeedbackOwner owner = this.owner;
            Throwable failure = null;
            // The owner's failure is held rather than thrown so that super.close still runs.
            try {
                owner.close();
            } catch (Throwable ownerFailure) {
                failure = ownerFailure;
            }
            try {
                super.close();
            } catch (Throwable cause) {
                if (failure == null) {
                    failure = cause;
                }
                else if (cause != failure) {
                    // A distinct second failure is attached as suppressed, e.g. owner failing with
                    // A and super with B throws A carrying B.
                    ExceptionsKt.addSuppressed(failure, cause);
                }
            }
            if (failure != null) {
                throw failure;
            }
        } catch (Throwable thrown) {
            // Rethrows the held failure as is, checked or not, without wrapping it, since close
            // declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
