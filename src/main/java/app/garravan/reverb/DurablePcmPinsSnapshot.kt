/*
 * Pairs a frozen PCM range with a list of object proofs.
 */
package app.garravan.reverb

data class DurablePcmPinsSnapshot(val range: FrozenPcmRange, val objects: List<DurablePcmPinsObjectProof>) {
    override fun toString(): String = "Snapshot(range=" + range + ", objects=" + objects + ")"
}
