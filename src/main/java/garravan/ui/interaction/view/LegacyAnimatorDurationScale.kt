/*
 * Holds one shared, volatile cached animator duration scale, initially null.
 */
package garravan.ui.interaction.view

internal object LegacyAnimatorDurationScale {
    @Volatile
    var cache: CachedAnimatorDurationScale? = null
}
