/*
 * Builds the about dialog. It reads the app's own version name, formats the about texts from
 * string resources, and creates a floating dialog whose content shows them along with an action
 * that calls openRepository. The result is kept in an SlotHolder3 used as a holder, with the
 * panel recipe in mSpanFactory and the NativeFloatingDialog in mGlyphChecker.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import garravan.ui.common.SlotHolder3;

import app.garravan.reverb.NativeActivityContentView;
import app.garravan.reverb.NativeMainScreenView$$ExternalSyntheticLambda5;
import app.garravan.reverb.R;

import java.util.Objects;

import garravan.ui.components.NativeFloatingDialog;
import garravan.ui.components.NativeFloatingPanelRecipe;
import garravan.ui.reverb.ReverbAboutDetails;
import garravan.ui.reverb.ReverbAboutDialog$$ExternalSyntheticLambda0;
import garravan.ui.reverb.ReverbDesign;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbAboutDialog {
    public final Context context;
    public final String versionName;
    public final SlotHolder3 dialog;

    public ReverbAboutDialog(NativeActivityContentView view, ReverbTheme theme, int variant, NativeMainScreenView$$ExternalSyntheticLambda5 onDismiss) {
        Context context = view.getContext();
        this.context = context;
        PackageInfo packageInfo;
        try {
            // API 33 added the PackageInfoFlags overload; older releases take the int flags form,
            // and both pass no flags.
            packageInfo = Build.VERSION.SDK_INT >= 33
                    ? context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0))
                    : context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException propagates unchanged through sneakyThrow, so the
            // constructor needs no throws clause.
            throw ReverbAboutDialog.<RuntimeException>sneakyThrow(e);
        }
        String version = packageInfo.versionName;
        // A null versionName becomes an empty string; details() reads this field, so it must be
        // set before that call.
        this.versionName = version == null ? "" : version;
        ReverbAboutDetails details = details();
        FunctionReferenceAdapter onOpenRepository = new FunctionReferenceAdapter(0, this, ReverbAboutDialog.class, "openRepository", "openRepository()Z", 0, (byte) 16);
        SlotHolder3 emojiProcessor = new SlotHolder3();
        NativeFloatingPanelRecipe nativeFloatingPanelRecipe = ReverbDesign.appearance.modals.floating;
        emojiProcessor.mSpanFactory = nativeFloatingPanelRecipe;
        float density = ((DensityWithConverter) theme.density).density;
        Context viewContext = view.getContext();
        // The content lambda is handed the holder before mGlyphChecker is assigned, so the dialog
        // is only found there once this assignment has run.
        emojiProcessor.mGlyphChecker = new NativeFloatingDialog(view, density, onDismiss, ReverbDesign.statusBarProtection(viewContext), nativeFloatingPanelRecipe.shadowDp, new ReverbAboutDialog$$ExternalSyntheticLambda0(theme, details, onOpenRepository, variant, emojiProcessor));
        this.dialog = emojiProcessor;
    }

    public final ReverbAboutDetails details() {
        Context context = this.context;
        // Four strings in order: app name, the version formatted into about_version, the
        // repository string and the no-app text; the first and last are checked non-null.
        return new ReverbAboutDetails(Objects.requireNonNull(context.getString(R.string.app_name)), context.getString(R.string.about_version, this.versionName), context.getString(R.string.github_repo), Objects.requireNonNull(context.getString(R.string.no_app_available)));
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the erased cast does nothing at
        // runtime, so the original checked exception is thrown as is.
        throw (T) thrown;
    }
}
