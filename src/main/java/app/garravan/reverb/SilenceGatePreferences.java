/*
 * Guards every access to the silence-gate and onboarding preferences with one static lock, so
 * reads and read-then-commit transactions never interleave. read decodes the stored curve, and
 * readForOnboarding decodes all recorder preferences. withOnboardingTransaction runs a caller
 * transform on a fresh read and publishes each commit through revision.
 */
package app.garravan.reverb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Serializes silence-gate reads and onboarding transactions on one lock.
 */
public abstract class SilenceGatePreferences {
    public static final Object lock = new Object();
    public static final MutableStateFlow<Long> mutableRevision = StateFlowKt.MutableStateFlow(0L);

    /** Counter bumped by every committed onboarding transaction. */
    public static final StateFlow<Long> revision = FlowKt.asStateFlow(mutableRevision);

    /** The stored curve payload together with its decoded form. */
    public static SilenceGatePreferenceSnapshot read(Context context) {
        synchronized (lock) {
            SharedPreferences preferences = RecorderPreferences.getRecorderPreferences(context);
            String payload = null;
            // An absent key leaves payload null for decodeSilenceGate. A present key must hold a
            // non-null string: a null raises IllegalArgumentException, and another type raises
            // IllegalStateException through the ClassCastException from getString.
            if (preferences.contains("SILENCE_GATE")) {
                try {
                    payload = preferences.getString("SILENCE_GATE", null);
                    if (payload == null) {
                        throw new IllegalArgumentException("Null silence curve");
                    }
                } catch (ClassCastException problem) {
                    throw new IllegalStateException("Unreadable durable preference SILENCE_GATE", problem);
                }
            }
            return new SilenceGatePreferenceSnapshot(payload, SilenceGateKt.decodeSilenceGate(payload));
        }
    }

    /** Onboarding silence settings decoded from the recorder preferences. */
    public static OnboardingSilenceConfiguration readForOnboarding(Context context) {
        synchronized (lock) {
            Map<String, ?> all = RecorderPreferences.getRecorderPreferences(context).getAll();
            return RangeExportAudioKt.decodeOnboardingSilence(all);
        }
    }

    /**
     * Runs the transform on the current onboarding settings under the lock;
     * a {@code true} result counts as a commit and bumps {@link #revision}.
     */
    public static boolean withOnboardingTransaction(
            Context context,
            Function1<? super OnboardingSilenceConfiguration, Boolean> transform) {
        synchronized (lock) {
            // The nested readForOnboarding takes the same lock again, which Java monitors allow on
            // the owning thread.
            OnboardingSilenceConfiguration current = readForOnboarding(context);
            boolean committed = transform.invoke(current);
            if (committed) {
                // The increment runs under the lock, so concurrent transactions here never lose a
                // bump; a false result leaves revision unchanged.
                mutableRevision.setValue(mutableRevision.getValue() + 1L);
            }
            return committed;
        }
    }
}
