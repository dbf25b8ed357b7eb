/*
 * Immutable bundle of the style recipes used by modal components: an action sheet with fixed
 * dimensions and typography roles, plus floating panel, status bar, anchored menu and permission
 * dialog recipes. It is built from a NativeTypography passed in. Equality and hashing cover all
 * six fields.
 */
package garravan.ui.components;

import garravan.ui.text.NativeTypography;
import garravan.ui.text.NativeTypographyRole;

public final class NativeModalRecipes {
    public final NativeTypography typography;
    public final NativeActionSheetRecipe sheet;
    public final NativeFloatingPanelRecipe floating;
    public final NativeStatusBarStyle statusBar;
    public final NativeAnchoredMenuRecipe anchoredPanel;
    public final NativePermissionDialogRecipe permissionDialog;

    public NativeModalRecipes(NativeTypography typography) {
        // The positional values are passed straight into the action sheet recipe, together with
        // the TITLE_LARGE and BODY_SMALL roles.
        NativeActionSheetRecipe sheet = new NativeActionSheetRecipe(28.0f, 24.0f, 24.0f, 12.0f, 6.0f, 640.0f, 8.0f, 0.32f, 0, NativeTypographyRole.TITLE_LARGE, NativeTypographyRole.BODY_SMALL, 2.0f, 16.0f, 6.0f, 1.0f);
        NativeFloatingPanelRecipe floating = new NativeFloatingPanelRecipe();
        NativeStatusBarStyle statusBar = new NativeStatusBarStyle();
        NativeAnchoredMenuRecipe anchoredPanel = NativeAnchoredMenuRecipe.Default;
        NativePermissionDialogRecipe permissionDialog = new NativePermissionDialogRecipe();
        float radius = 28.0f;
        if (!(Math.abs(radius) <= Float.MAX_VALUE) || !(Math.abs(12.0f) <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        float exitScale = 4.0f;
        if (!(Math.abs(exitScale) <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // getClass is used as a null check: a null typography or a null anchoredPanel throws
        // NullPointerException before any field is assigned.
        typography.getClass();
        anchoredPanel.getClass();
        this.typography = typography;
        this.sheet = sheet;
        this.floating = floating;
        this.statusBar = statusBar;
        this.anchoredPanel = anchoredPanel;
        this.permissionDialog = permissionDialog;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeModalRecipes)) {
            return false;
        }
        NativeModalRecipes modalRecipes = (NativeModalRecipes) other;
        // Typography is compared by reference, so two bundles built from equal but distinct
        // typography objects are not equal; every other field uses equals.
        return this.typography == modalRecipes.typography && this.sheet.equals(modalRecipes.sheet) && this.floating.equals(modalRecipes.floating) && this.statusBar.equals(modalRecipes.statusBar) && this.anchoredPanel.equals(modalRecipes.anchoredPanel) && this.permissionDialog.equals(modalRecipes.permissionDialog);
    }

    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, starting from typography, so
        // the result agrees with equals.
        return this.permissionDialog.hashCode() + ((this.anchoredPanel.hashCode() + ((this.statusBar.hashCode() + ((this.floating.hashCode() + ((this.sheet.hashCode() + (this.typography.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "NativeModalRecipes(typography=" + this.typography + ", sheet=" + this.sheet + ", floating=" + this.floating + ", statusBar=" + this.statusBar + ", anchoredPanel=" + this.anchoredPanel + ", permissionDialog=" + this.permissionDialog + ")";
    }
}
