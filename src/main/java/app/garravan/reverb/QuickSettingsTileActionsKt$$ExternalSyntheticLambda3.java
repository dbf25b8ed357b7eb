/*
 * Turns an Integer result code into a user-facing message for a quick-save tile add request. The
 * constructor captures a Context, the request and a callback. accept classifies the code and
 * records an observation through QuickSaveTileOptions only when the tile counts as added. It then
 * picks one of three string resources and passes the text to onResult.
 */
package app.garravan.reverb;

import android.content.Context;

import java.util.function.Consumer;

public final class QuickSettingsTileActionsKt$$ExternalSyntheticLambda3 implements Consumer<Integer> {
    public final Context context;
    public final QuickSaveTileAddRequest request;
    public final kotlin.jvm.functions.Function1<String, kotlin.Unit> onResult;

    public QuickSettingsTileActionsKt$$ExternalSyntheticLambda3(Context context, QuickSaveTileAddRequest request,
            kotlin.jvm.functions.Function1<String, kotlin.Unit> onResult) {
        this.context = context;
        this.request = request;
        this.onResult = onResult;
    }

    @Override
    public final void accept(Integer obj) {
        QuickSaveTileAddRequest request = this.request;
        kotlin.jvm.functions.Function1<String, kotlin.Unit> onResult = this.onResult;
        Integer num = (Integer) obj;
        // Results 1 and 2 both mean the tile was added.
        boolean added = (num != null && num.intValue() == 2) || (num != null && num.intValue() == 1);
        // The application context goes to enqueueObservation, while the captured context is still
        // the one used for getString below.
        Context applicationContext = context.getApplicationContext();
        if (added) {
            QuickSaveTileOptions.INSTANCE.enqueueObservation(applicationContext, new ObservationAddLambda(request));
        }
        // Example outcomes: 1 or 2 gives tiles_ui_added, 0 gives tiles_ui_not_added, and null or
        // any other number such as 3 or -1 gives tiles_ui_add_failed. The null checks stop a null
        // result from throwing when it is unboxed.
        String string = context.getString(added ? R.string.tiles_ui_added : (num != null && num.intValue() == 0) ? R.string.tiles_ui_not_added : R.string.tiles_ui_add_failed);
        onResult.invoke(string);
    }
}
