/*
 * Function1 that forwards each level to the view's current onLevelChange, reading the field at
 * call time so a callback nulled by close is skipped; it always returns Unit.
 */
package app.garravan.reverb.nativeui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class CompressionSliderLevelForwarder implements Function1<Integer, Unit> {
        private final CompressionSliderView view;

        CompressionSliderLevelForwarder(CompressionSliderView view) {
            this.view = view;
        }

        @Override
        public Unit invoke(Integer level) {
            var onLevelChange = this.view.onLevelChange;
            if (onLevelChange != null) {
                onLevelChange.invoke(level);
            }
            return Unit.INSTANCE;
        }
    }
