/*
 * Runs one hydration of the owner's draft, restoring through RestoreDraftTask and resolving
 * through ResolveHydratedDraft. It returns true only when the draft reports APPLIED.
 */
package app.garravan.reverb

internal class HydrationAttempt(
    private val owner: NativeSettingsOwner
) {
    suspend fun run(): Boolean {
            val draft = owner.draft
            val hydrated = draft.hydrate(
                restore = RestoreDraftTask(owner)::run,
                transform = ResolveHydratedDraft(owner)
            ) == SettingsDraftHydrationResult.APPLIED
            // Refresh the battery optimization state only after a hydration was applied.
            if (hydrated) {
                // Restricted is the inverse of ignoring optimizations. notifyChanged runs after
                // the field is set, so observers read the new value.
                owner.batteryOptimizationRestricted =
                    !RecorderPreferences.isIgnoringBatteryOptimizations(owner.context)
                owner.notifyChanged()
            }
            return hydrated
    }
}
