/*
 * Function0 callback in which classId picks one of four unrelated actions on target, each using
 * index as its argument. Id 0 reports whether index still matches the controller's current share
 * generation and navigation is allowed. Id 1 returns the child view at index. Id 2 passes index to
 * a held callback. Any other id publishes a dropdown selection and announces its label for
 * accessibility.
 */
package app.garravan.reverb;

import android.view.ViewGroup;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.components.NativeAnchoredDropdown;
import garravan.ui.components.NativeAnchoredDropdownPlan;
import garravan.ui.components.NativeDropdown;

public final class NativeLibraryControllerExternalSyntheticLambda5 implements Function0<Object> {
    public final byte classId;
    public final int index;
    public final Object target;

    /**
     * Shorthand for id 0, with the controller as target.
     */
    public NativeLibraryControllerExternalSyntheticLambda5(int i, NativeLibraryController nativeLibraryController) {
        this.classId = 0;
        this.index = i;
        this.target = nativeLibraryController;
    }

    public NativeLibraryControllerExternalSyntheticLambda5(Object target, int i, byte classId) {
        this.classId = classId;
        this.target = target;
        this.index = i;
    }

    @Override
    public final Object invoke() {
        int i = this.index;
        switch (this.classId) {
            case 0: {
                NativeLibraryController nativeLibraryController = (NativeLibraryController) this.target;
                // A stale generation gives false. For example, a callback built with index 3
                // returns false once shareGeneration[0] has moved to 4, and navigationAllowed is
                // then never called.
                return i == nativeLibraryController.getShareGeneration()[0] && nativeLibraryController.navigationAllowed();
            }
            case 1: {
                // ViewGroup.getChildAt returns null for an out-of-range index, so this result may
                // be null.
                View child = ((ViewGroup) this.target).getChildAt(i);
                return child;
            }
            case 2: {
                ((Function1<Integer, ?>) this.target).invoke(i);
                return Unit.INSTANCE;
            }
            default: {
                NativeAnchoredDropdown.Session session = (NativeAnchoredDropdown.Session) this.target;
                session.publish(i, false);
                // The selection is published even for a disposed or retiring session; only the
                // announcement is skipped.
                if (!session.disposed && !session.retiring) {
                    NativeDropdown row = (NativeDropdown) session.rows.get(i);
                    if (row != null) {
                        NativeAnchoredDropdownPlan plan = session.plan;
                        if (plan == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        // A row may exist for the index, but the index must also fall within the
                        // plan's count, or IllegalArgumentException is thrown.
                        if (i < 0 || i >= plan.count) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        row.announceForAccessibility((CharSequence) session.optionLabels.get(i));
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
