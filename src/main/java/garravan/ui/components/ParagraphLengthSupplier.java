/*
 * Supplies a long computed on demand by passing a marker's paragraph view to a provider function.
 */
package garravan.ui.components;

import java.util.function.LongSupplier;

import kotlin.jvm.functions.Function1;
import garravan.ui.text.view.ParagraphView;

public final class ParagraphLengthSupplier implements LongSupplier {
    public final Function1 provider;
    public final NativeDetailCardMarker text;

    public ParagraphLengthSupplier(Function1 paintedSurfaceProvider, NativeDetailCardMarker nativeDetailCardMarker) {
        this.provider = paintedSurfaceProvider;
        this.text = nativeDetailCardMarker;
    }

    @Override // java.util.function.LongSupplier
    public final long getAsLong() {
        // Each call runs the provider again. A text field that isn't a ParagraphView, or a result
        // that isn't a Number, throws ClassCastException.
        return ((Number) this.provider.invoke((ParagraphView) this.text.text)).longValue();
    }
}
