/*
 * Checks a mask of the pointer ids present against the requested mask, collects the matching
 * pointer indices in event order and fills their properties. It then loads coords for each sample
 * through copySample into one reused array. The new event starts at the oldest sample, addBatch
 * appends the rest, and the action is then rewritten for the subset. A throw after obtain recycles
 * the new event before rethrowing.
 */
package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import android.view.MotionEvent;

import java.util.Arrays;


/* Builds a MotionEvent that contains only the pointers whose ids are set in the given mask. */
public abstract class NativeMotionEventSubsetKt {

    public static final MotionEvent nativePointerSubset(MotionEvent nativeMotionEvent, int pointerMask) {
        int pointerCount = nativeMotionEvent.getPointerCount();
        int presentMask = 0;
        for (int index = 0; index < pointerCount; index++) {
            presentMask |= 1 << nativeMotionEvent.getPointerId(index);
        }
        // Example: ids 0 and 2 give presentMask 0b101. Mask 0b100 passes, while mask 0b010 asks
        // for the absent id 1, so it returns null, as a zero mask does.
        if (pointerMask == 0 || (presentMask & pointerMask) != pointerMask) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            return null;
        }
        // When the mask names every present pointer, the whole event, action and history included,
        // is copied unchanged.
        if (pointerMask == presentMask) {
            return MotionEvent.obtain(nativeMotionEvent);
        }
        int[] selected = new int[nativeMotionEvent.getPointerCount()];
        int selectedPointerCount = nativeMotionEvent.getPointerCount();
        int selectedCount = 0;
        // Indices are stored, not ids: with ids 0, 2, 5 at indices 0, 1, 2 and mask 0b100001,
        // selected becomes [0, 2] and selectedCount becomes 2.
        for (int index = 0; index < selectedPointerCount; index++) {
            if ((1 << nativeMotionEvent.getPointerId(index) & pointerMask) != 0) {
                selected[selectedCount] = index;
                selectedCount++;
            }
        }
        int[] intArray = Arrays.copyOf(selected, selectedCount);
        MotionEvent.PointerProperties[] pointerPropertiesArr = new MotionEvent.PointerProperties[intArray.length];
        int index = 0;
        while (index < intArray.length) {
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            nativeMotionEvent.getPointerProperties(intArray[index], properties);
            pointerPropertiesArr[index] = properties;
            index++;
        }
        MotionEvent.PointerCoords[] pointerCoordsArr = new MotionEvent.PointerCoords[intArray.length];
        for (int coordsIndex = 0; coordsIndex < intArray.length; coordsIndex++) {
            pointerCoordsArr[coordsIndex] = new MotionEvent.PointerCoords();
        }

        nativePointerSubset$copySample(intArray, nativeMotionEvent, pointerCoordsArr, 0);

        long eventTime = nativeMotionEvent.getHistorySize() > 0
                ? nativeMotionEvent.getHistoricalEventTime(0)
                : nativeMotionEvent.getEventTime();
        // Action 2 (ACTION_MOVE) is provisional; the real subset action is set after the batches
        // are added.
        MotionEvent obtain = MotionEvent.obtain(nativeMotionEvent.getDownTime(), eventTime, 2, intArray.length,
                pointerPropertiesArr, pointerCoordsArr, nativeMotionEvent.getMetaState(),
                nativeMotionEvent.getButtonState(), nativeMotionEvent.getXPrecision(), nativeMotionEvent.getYPrecision(),
                nativeMotionEvent.getDeviceId(), nativeMotionEvent.getEdgeFlags(), nativeMotionEvent.getSource(),
                nativeMotionEvent.getFlags());

        try {
            // Sample 0 is already in the event; the last pass adds the current sample.
            int historySize = nativeMotionEvent.getHistorySize();
            // With no history the loop does not run, and the event holds only the current
            // coordinates.
            for (int sample = 1; sample <= historySize; sample++) {
                nativePointerSubset$copySample(intArray, nativeMotionEvent, pointerCoordsArr, sample);
                obtain.addBatch(sample < nativeMotionEvent.getHistorySize()
                        ? nativeMotionEvent.getHistoricalEventTime(sample)
                        : nativeMotionEvent.getEventTime(), pointerCoordsArr, nativeMotionEvent.getMetaState());
            }

            int action = nativeMotionEvent.getAction();
            int flags = nativeMotionEvent.getFlags();

            if (intArray.length == 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            int subsetAction = 0;
            int actionMasked = action & 255;
            // A pointer down/up outside the subset becomes a move; with a single pointer left it becomes down, up or cancel.
            if (actionMasked == 5 || actionMasked == 6) {
                int actionIndex = (action & 65280) >>> 8;
                int position = -1;
                for (int candidate = 0; candidate < intArray.length; candidate++) {
                    if (intArray[candidate] == actionIndex) {
                        position = candidate;
                        break;
                    }
                }
                // If the acting pointer is not in the subset, the remaining pointers only moved,
                // so the event becomes ACTION_MOVE (2).
                if (position < 0) {
                    subsetAction = 2;
                } else if (intArray.length > 1) {
                    // The index is rewritten to the pointer's position in the subset: original
                    // index 2 in subset [0, 2] becomes position 1, so pointer-up gives 6 | 1 << 8
                    // = 262.
                    subsetAction = actionMasked | position << 8;
                } else if (actionMasked != 5) {
                    subsetAction = (32 & flags) != 0 ? 3 : 1;
                }
            } else {
                subsetAction = action;
            }
            obtain.setAction(subsetAction);

            return obtain;
        } catch (Throwable throwable) {
            obtain.recycle();
            throw throwable;
        }
    }

    /**
     * Fills pointerCoordsArr in place for one sample: historical coords when sample is below the
     * history size, otherwise the current coords. The same array is refilled on every call.
     */
    public static final void nativePointerSubset$copySample(int[] indices, MotionEvent motionEvent, MotionEvent.PointerCoords[] pointerCoordsArr, int sample) {
        int length = indices.length;
        for (int index = 0; index < length; index++) {
            if (sample < motionEvent.getHistorySize()) {
                motionEvent.getHistoricalPointerCoords(indices[index], sample, pointerCoordsArr[index]);
            } else {
                motionEvent.getPointerCoords(indices[index], pointerCoordsArr[index]);
            }
        }
    }
}
