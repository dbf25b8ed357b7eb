/*
 * Time units for quick-save lengths, each with its length in seconds, a short symbol and a label
 * string resource.
 */
package app.garravan.reverb;

public enum QuickSaveUnit {
    SECONDS(1, "s", R.string.tile_seconds),
    MINUTES(60, "m", R.string.tile_minutes),
    HOURS(3600, "h", R.string.tile_hours);

    public final int labelRes;
    public final short seconds;
    public final String symbol;

    QuickSaveUnit(int seconds, String symbol, int labelRes) {
        // Stored as a short; the largest value, 3600, is well inside its 32767 limit.
        this.seconds = (short) seconds;
        this.symbol = symbol;
        this.labelRes = labelRes;
    }
}
