/*
 * Window-insets listener that the code calls under this name (a merged lambda; activity has no
 * class of this name), its case chosen by classId. Case 2: a floating window root hands the
 * insets to its status-bar protection. Any other case: the about content view keeps the status
 * and navigation bar insets and lays out again when either changes. Both pass the insets on
 * unchanged.
 */
package androidx.activity;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import garravan.ui.components.FloatingWindowRoot;
import garravan.ui.components.NativeStatusBarProtection;
import garravan.ui.reverb.ReverbAboutContentView;

public final class OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0 implements OnApplyWindowInsetsListener {
    public final byte $r8$classId;
    public final Object f$0;

    public OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0(Object obj, byte b) {
        this.$r8$classId = b;
        this.f$0 = obj;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.$r8$classId) {
            case 2: {
                NativeStatusBarProtection protection = ((FloatingWindowRoot) this.f$0).statusBarProtection;
                if (protection != null) {
                    protection.updateInsets(insets);
                }
                return insets;
            }
            default: {
                ReverbAboutContentView content = (ReverbAboutContentView) this.f$0;
                Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                if (!status.equals(content.status) || !navigation.equals(content.navigation)) {
                    content.status = status;
                    content.navigation = navigation;
                    content.requestLayout();
                }
                return insets;
            }
        }
    }
}
