/*
 * Yields Unit for classId 0 and null for any other id. NativeMainScreenViewLambda20 builds one
 * with id 1, so that copy returns null.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda12(classId: Byte) : Function0<Any?> {

    private val classId: Byte

    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> {
            Unit
        }
        else -> {
            null
        }
    }

    init {
        this.classId = classId
    }
}
