/*
 * Tracks one saved-state key's values during a restore pass. Each index is either consumed, which
 * blanks it in the remaining copy, or added to the rejected list supplied by the caller.
 * saveRemainder then writes back only the unconsumed entries, and only if at least one was
 * consumed.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class LegacyProviderGroup {
    @NonNull public final String key;
    @NonNull public final List<Object> values;
    public final ArrayList<LegacySavedUiRejection> rejected;
    @NonNull public final ArrayList<Object> remaining;
    public boolean consumed;

    public LegacyProviderGroup(
            @NonNull final String key,
            @NonNull final List<Object> values,
            @NonNull final ArrayList<LegacySavedUiRejection> rejected
    ) {
        this.key = key;
        this.values = values;
        this.rejected = rejected;
        // A separate copy, so consume can null entries while values keeps the original payloads
        // for later lookups.
        this.remaining = new ArrayList<>(values);
    }

    public final void consume(final int index) {
        remaining.set(index, null);
        consumed = true;
    }

    @Nullable
    public final Object value(
            final int index,
            @NonNull final Function1<Object, Object> restore
    ) {
        final var saved = values.get(index);
        if (saved == null) {
            consume(index);
            return null;
        }
        final var restored = restore.invoke(saved);
        if (restored != null) {
            consume(index);
            return restored;
        }
        // A failed restore is not consumed, so the entry stays in remaining and is saved back.
        rejected.add(new LegacySavedUiRejection(key, index, "Unexpected released saver payload"));
        return null;
    }

    public final void rejectPresent(
            final int index,
            @NonNull final String reason
    ) {
        // A null entry counts as consumed; a present one is recorded as rejected with the reason.
        if (values.get(index) == null) consume(index);
        else rejected.add(new LegacySavedUiRejection(key, index, reason));
    }

    public final void saveRemainder(@NonNull final LinkedHashMap<String, Object> saved) {
        if (consumed) {
            // Example: values [a, b] with both consumed leaves [null, null], so the key is stored
            // as null; with only a consumed, [null, b] is stored.
            saved.put(key, remaining.stream().anyMatch(Objects::nonNull) ? remaining : null);
        }
    }
}
