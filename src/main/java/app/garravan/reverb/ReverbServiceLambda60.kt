/*
 * Merged supplier lambdas, chosen by classId: 2 reads the settings owner's current save admission,
 * which the save continuation compares with the admission it rendered.
 */
package app.garravan.reverb

class ReverbServiceLambda60(private val receiver: Any?, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        2 -> (receiver as NativeSettingsOwner).currentSaveAdmission()
        else -> throw IllegalArgumentException("ReverbServiceLambda60 case $classId")
    }
}
