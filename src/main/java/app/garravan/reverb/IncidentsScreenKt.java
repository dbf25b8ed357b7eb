package app.garravan.reverb;

import java.util.Locale;

import kotlin.math.MathKt;

/** Formats a KiB amount as KiB below 1024, otherwise as MiB (whole numbers from 100 MiB up). */
public final class IncidentsScreenKt {
    public static String formatIncidentMemory(long kib) {
        // Negative input gives an empty string.
        if (kib < 0) return "";
        if (kib < 1024) return kib + " KiB";
        final double mib = (double) kib / 1024.0;
        // For example 1536 KiB is shown as "1.5 MiB" and 153600 KiB as "150 MiB". The decimal
        // separator follows the default locale.
        return mib >= 100.0 ? MathKt.roundToLong(mib) + " MiB" :
                String.format(Locale.getDefault(), "%.1f MiB", mib);
    }
}
