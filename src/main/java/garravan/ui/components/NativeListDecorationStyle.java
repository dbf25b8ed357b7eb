/*
 * Groups five list decoration styles: refresh indicator, leading disc, alert card, pending save
 * progress and recording player layout. The constructor builds each part fresh, and Default
 * supplies a shared instance. Equality, hashing and text form all delegate to the five parts in a
 * fixed order.
 */
package garravan.ui.components;

public final class NativeListDecorationStyle {
    public static final NativeListDecorationStyle Default = new NativeListDecorationStyle();

    public final NativePullRefreshIndicatorStyle refresh;
    public final NativeLeadingDiscStyle leadingDisc;
    public final NativeAlertCardStyle alertCard;
    public final NativePendingSaveProgressStyle pendingSave;
    public final NativeRecordingPlayerLayout recordingPlayer;

    /**
     * Every instance gets its own new part objects; equality between two instances therefore
     * depends on how each part's class defines equals.
     */
    public NativeListDecorationStyle() {
        refresh = new NativePullRefreshIndicatorStyle();
        leadingDisc = new NativeLeadingDiscStyle();
        alertCard = new NativeAlertCardStyle();
        pendingSave = new NativePendingSaveProgressStyle();
        recordingPlayer = new NativeRecordingPlayerLayout();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeListDecorationStyle)) return false;
        NativeListDecorationStyle that = (NativeListDecorationStyle) other;
        // Compares the parts in field order and stops at the first mismatch.
        return refresh.equals(that.refresh)
                && leadingDisc.equals(that.leadingDisc)
                && alertCard.equals(that.alertCard)
                && pendingSave.equals(that.pendingSave)
                && recordingPlayer.equals(that.recordingPlayer);
    }

    @Override
    public final int hashCode() {
        // Builds the standard 31-multiplier fold,
        // ((((refresh*31+leadingDisc)*31+alertCard)*31+pendingSave)*31)+recordingPlayer, which
        // lets int overflow wrap silently.
        int result = refresh.hashCode() * 31;
        result = (leadingDisc.hashCode() + result) * 31;
        result = (alertCard.hashCode() + result) * 31;
        result = (pendingSave.hashCode() + result) * 31;
        return recordingPlayer.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Each part is rendered through its own toString.
        return "NativeListDecorationStyle(refresh=" + refresh + ", leadingDisc=" + leadingDisc + ", alertCard="
                + alertCard + ", pendingSave=" + pendingSave + ", recordingPlayer=" + recordingPlayer + ")";
    }
}
