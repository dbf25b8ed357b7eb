/*
 * Immutable value holder for the seven home-screen callbacks. Six take one argument and
 * openLibrary takes none. ReverbHomeControls reads this bundle from currentActions and invokes one
 * of its members for each button or segment press. equals, hashCode and toString cover all seven
 * fields.
 */
package garravan.ui.reverb.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ReverbHomeActions {
    public final Function1 activateBuffer;
    public final Function1 clearBuffer;
    public final Function1 exportCustom;
    public final Function1 exportFull;
    public final Function1 openBufferSettings;
    public final Function0 openLibrary;
    public final Function1 selectBuffer;

    /**
     * The parameter order is not the field declaration order, so positional calls must start with
     * selectBuffer and end with openLibrary. Nothing here rejects null, but a null field makes
     * equals and hashCode throw NullPointerException.
     */
    public ReverbHomeActions(Function1 selectBuffer, Function1 activateBuffer, Function1 openBufferSettings, Function1 exportFull, Function1 exportCustom, Function1 clearBuffer, Function0 openLibrary) {
        this.selectBuffer = selectBuffer;
        this.activateBuffer = activateBuffer;
        this.openBufferSettings = openBufferSettings;
        this.exportFull = exportFull;
        this.exportCustom = exportCustom;
        this.clearBuffer = clearBuffer;
        this.openLibrary = openLibrary;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReverbHomeActions)) {
            return false;
        }
        ReverbHomeActions reverbHomeActions = (ReverbHomeActions) other;
        // Each callback is compared with its own equals, starting with selectBuffer and stopping
        // at the first mismatch. Two bundles are equal only when all seven pairs match.
        return this.selectBuffer.equals(reverbHomeActions.selectBuffer) && this.activateBuffer.equals(reverbHomeActions.activateBuffer) && this.openBufferSettings.equals(reverbHomeActions.openBufferSettings) && this.exportFull.equals(reverbHomeActions.exportFull) && this.exportCustom.equals(reverbHomeActions.exportCustom) && this.clearBuffer.equals(reverbHomeActions.clearBuffer) && this.openLibrary.equals(reverbHomeActions.openLibrary);
    }

    @Override
    public final int hashCode() {
        // This is Horner form: ((selectBuffer*31 + activateBuffer)*31 + ...)*31 + openLibrary, and
        // overflow wraps silently.
        return this.openLibrary.hashCode() + ((this.clearBuffer.hashCode() + ((this.exportCustom.hashCode() + ((this.exportFull.hashCode() + ((this.openBufferSettings.hashCode() + ((this.activateBuffer.hashCode() + (this.selectBuffer.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ReverbHomeActions(selectBuffer=" + this.selectBuffer + ", activateBuffer=" + this.activateBuffer + ", openBufferSettings=" + this.openBufferSettings + ", exportFull=" + this.exportFull + ", exportCustom=" + this.exportCustom + ", clearBuffer=" + this.clearBuffer + ", openLibrary=" + this.openLibrary + ")";
    }
}
