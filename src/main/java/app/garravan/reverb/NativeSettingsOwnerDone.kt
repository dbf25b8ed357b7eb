/*
 * Runs the settings save continuation with the rendered activation, a bound reference to the
 * owner's persistSettings method and two more callbacks bound to the owner.
 */
package app.garravan.reverb

private class NativeSettingsOwnerDone(
    private val renderedActivation: Any,
    private val owner: NativeSettingsOwner,
) {
    suspend operator fun invoke() = runSettingsSaveContinuation(renderedActivation, NativeSettingsOwnerPersistReference(1, owner, NativeSettingsOwner::class.java, "persistSettings", "persistSettings(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), ReverbServiceLambda60(owner, 2), NativeMainScreenViewLambda18(owner, 1))
}
