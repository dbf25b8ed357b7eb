/*
 * Maps a stored string back to a StagingOutputKind. It first tries the string as a numeric storage
 * code. It only tries it as a legacy name if it is not a number.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;

import kotlin.enums.EnumEntries;
import kotlin.text.StringsKt;

public final class StagingOutputKind$Companion {

    /** Looks a kind up by its numeric storage code, or else by its legacy wire name. */
    @Nullable
    public static StagingOutputKind fromWireValue(@NonNull String value) {
        // Any string that parses as an int takes the code path only, so a numeric legacy name can
        // never be matched.
        Integer intValue = StringsKt.toIntOrNull(value);
        EnumEntries entries = StagingOutputKind.getEntries();
        // With duplicate codes, the first entry in declaration order wins.
        if (intValue != null) {
            int code = intValue.intValue();
            Iterator iterator = entries.iterator();
            Object match = null;
            while (true) {
                if (iterator.hasNext()) {
                    Object item = iterator.next();
                    if (((StagingOutputKind) item).storageCode != code) {
                        continue;
                    }
                    match = (StagingOutputKind) item;
                    break;
                } else {
                    break;
                }
            }
            // Returns null when no code matches; legacy names are not tried as a fallback.
            return (StagingOutputKind) match;
        }
        Iterator iterator = entries.iterator();
        Object match = null;
        while (true) {
            if (iterator.hasNext()) {
                Object item = iterator.next();
                // Exact, case-sensitive comparison, so "3 " or a differently cased name yields
                // null.
                if (((StagingOutputKind) item).legacyWireName.equals(value)) {
                    match = (StagingOutputKind) item;
                    break;
                }
            } else {
                break;
            }
        }
        // Null when no legacy name matches either.
        return (StagingOutputKind) match;
    }
}
