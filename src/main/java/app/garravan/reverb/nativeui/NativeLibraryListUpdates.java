/*
 * Holds a catalog object, the current row state and a revision counter, plus a static helper that
 * copies every string found in only one of two sets into a caller-supplied ordered set.
 */
package app.garravan.reverb.nativeui;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NativeLibraryListUpdates {
    public Object catalog;
    public NativeLibraryRowState current;
    public long revision;

    // Collects the symmetric difference of the two sets into target.
    public static void changedMembers(Set<String> old, Set<String> current, LinkedHashSet<String> target) {
        Iterator iterator = old.iterator();
        while (iterator.hasNext()) {
            String str = (String) iterator.next();
            if (!current.contains(str)) {
                target.add(str);
            }
        }
        // The second pass adds strings new in current, after the removed ones from old; target is
        // a set, so anything it already holds is not added twice.
        Iterator iterator2 = current.iterator();
        while (iterator2.hasNext()) {
            String str2 = (String) iterator2.next();
            if (!old.contains(str2)) {
                target.add(str2);
            }
        }
    }
}
