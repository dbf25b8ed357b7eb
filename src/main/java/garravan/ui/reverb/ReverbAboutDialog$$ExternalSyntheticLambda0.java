/*
 * Three-argument function that takes a Context, a NativeModalWindowRuntime and a close callback,
 * and builds the about dialog's content view from the captured theme, details, adapter and window
 * style. It publishes the new view through the captured SlotHolder3's mMetadataRepo field. It
 * then returns a ReverbTheme that wraps the view, the view's predictive motion target, and method
 * references to its bindWindowAccessibility and dispose methods.
 */
package garravan.ui.reverb;

import android.content.Context;

import garravan.ui.common.SlotHolder3;

import app.garravan.reverb.nativeui.FunctionReferenceAdapter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

import garravan.ui.components.NativeModalWindowRuntime;
import garravan.ui.components.RequestValueReference;

public final class ReverbAboutDialog$$ExternalSyntheticLambda0 implements Function3 {
    public final ReverbTheme theme;
    public final ReverbAboutDetails details;
    public final FunctionReferenceAdapter adapter;
    public final int windowStyle;
    public final SlotHolder3 processor;

    public ReverbAboutDialog$$ExternalSyntheticLambda0(ReverbTheme reverbTheme, ReverbAboutDetails reverbAboutDetails, FunctionReferenceAdapter functionReferenceAdapter, int i, SlotHolder3 emojiProcessor) {
        this.theme = reverbTheme;
        this.details = reverbAboutDetails;
        this.adapter = functionReferenceAdapter;
        this.windowStyle = i;
        this.processor = emojiProcessor;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Context context = (Context) obj;
        NativeModalWindowRuntime runtime = (NativeModalWindowRuntime) obj2;
        Function0 close = (Function0) obj3;
        ReverbAboutContentView reverbAboutContentView = new ReverbAboutContentView(context, this.theme, this.details, close, this.adapter, runtime, this.windowStyle);
        SlotHolder3 emojiProcessor = this.processor;
        // Each invocation overwrites this field, so the processor refers only to the most recently
        // built view. The field is set before the returned object is assembled.
        emojiProcessor.mMetadataRepo = reverbAboutContentView;
        ReverbTheme reverbTheme = new ReverbTheme(reverbAboutContentView, reverbAboutContentView.getPredictiveMotionTarget(), new RequestValueReference(1, reverbAboutContentView, ReverbAboutContentView.class, "bindWindowAccessibility", "bindWindowAccessibility(Landroid/view/View;)V", 0, (byte) 20), new PublishDividerRef(0, reverbAboutContentView, ReverbAboutContentView.class, "dispose", "dispose()V", 0, (byte) 19));
        // The reference to exteriorBottomPaintSpace is attached by assignment after construction.
        // It is bound to the same view as the bindWindowAccessibility and dispose references
        // passed to the constructor.
        reverbTheme.slot5 = new PublishDividerRef(0, reverbAboutContentView, ReverbAboutContentView.class, "exteriorBottomPaintSpace", "exteriorBottomPaintSpace()I", 0, (byte) 20);
        return reverbTheme;
    }
}
