/*
 * Holds an owner collection plus a volatile active owner, with the constructor's byte choosing
 * only the collection type.
 */
package app.garravan.reverb;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class IdentityOwnerRegistry {
    /**
     * Volatile so reads outside the registry's lock still see the latest assignment.
     */
    public volatile Object active;
    /**
     * Typed as AbstractCollection so either backing kind fits, and callers cast to the concrete
     * type they expect.
     */
    public final AbstractCollection owners;

    // Kind 1 keeps owners in a CopyOnWriteArraySet, any other kind in an ArrayList.
    public IdentityOwnerRegistry(byte kind) {
        switch (kind) {
            case 1:
                owners = new CopyOnWriteArraySet<>();
                return;
            default:
                owners = new ArrayList<>();
                return;
        }
    }
}
