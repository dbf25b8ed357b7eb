/*
 * Immutable bundle of what the library screen needs: its NativeLibraryInput owner, whether
 * incidents exist, the scaffold insets, and four screen callbacks for brand, incidents, settings
 * and dismiss. Equality mixes two rules. Owner and insets compare with equals, while the four
 * callbacks compare by reference, so two inputs built with separate but equivalent callback
 * objects are unequal.
 */
package app.garravan.reverb.nativeui;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import app.garravan.reverb.NativeLibraryInput;

import garravan.ui.reverb.ReverbLibraryInsets;

public final class NativeLibraryScreenInput {
    public final kotlin.jvm.functions.Function0<?> brand;
    public final kotlin.jvm.functions.Function0<?> dismiss;
    public final boolean hasIncidents;
    public final kotlin.jvm.functions.Function0<?> incidents;
    public final NativeLibraryInput owner;
    public final ReverbLibraryInsets scaffoldInsets;
    public final kotlin.jvm.functions.Function0<?> settings;

    public NativeLibraryScreenInput(NativeLibraryInput owner, boolean hasIncidents, ReverbLibraryInsets scaffoldInsets, kotlin.jvm.functions.Function0<?> brand, kotlin.jvm.functions.Function0<?> incidents, kotlin.jvm.functions.Function0<?> settings, kotlin.jvm.functions.Function0<?> dismiss) {
        this.owner = owner;
        this.hasIncidents = hasIncidents;
        this.scaffoldInsets = scaffoldInsets;
        this.brand = brand;
        this.incidents = incidents;
        this.settings = settings;
        this.dismiss = dismiss;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeLibraryScreenInput)) {
            return false;
        }
        NativeLibraryScreenInput nativeLibraryScreenInput = (NativeLibraryScreenInput) obj;
        // Callbacks use == here while hashCode calls their hashCode, which still keeps equal
        // inputs hashing alike, since identical references share a hash.
        return this.owner.equals(nativeLibraryScreenInput.owner) && this.hasIncidents == nativeLibraryScreenInput.hasIncidents && this.scaffoldInsets.equals(nativeLibraryScreenInput.scaffoldInsets) && this.brand == nativeLibraryScreenInput.brand && this.incidents == nativeLibraryScreenInput.incidents && this.settings == nativeLibraryScreenInput.settings && this.dismiss == nativeLibraryScreenInput.dismiss;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // A constant false is folded in after hasIncidents, matching the showNormalTopBar=false
        // that toString reports. No field stores that flag, so every instance contributes the same
        // value at that position.
        return this.dismiss.hashCode() + ((this.settings.hashCode() + ((this.incidents.hashCode() + ((this.brand.hashCode() + ((this.scaffoldInsets.hashCode() + FileProvider$$ExternalSyntheticOutline0.m(FileProvider$$ExternalSyntheticOutline0.m(this.owner.hashCode() * 31, 31, this.hasIncidents), 31, false)) * 31)) * 31)) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        // showNormalTopBar is printed as a literal, so the text always shows false whatever the
        // instance holds.
        return "NativeLibraryScreenInput(owner=" + this.owner + ", hasIncidents=" + this.hasIncidents + ", showNormalTopBar=false, scaffoldInsets=" + this.scaffoldInsets + ", brand=" + this.brand + ", incidents=" + this.incidents + ", settings=" + this.settings + ", dismiss=" + this.dismiss + ")";
    }
}
