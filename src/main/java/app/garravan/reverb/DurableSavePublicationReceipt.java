/*
 * Immutable id plus a flag, with no equals or hashCode, so instances compare by identity.
 */
package app.garravan.reverb;

public final class DurableSavePublicationReceipt {
    public final boolean fromHydration;
    public final String id;

    public DurableSavePublicationReceipt(String id, boolean fromHydration) {
        this.id = id;
        this.fromHydration = fromHydration;
    }
}
