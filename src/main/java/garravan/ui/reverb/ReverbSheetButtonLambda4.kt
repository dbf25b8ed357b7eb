/*
 * Merged no-argument callbacks, chosen by classId: 9 is a popup menu's dismiss request, passed on
 * to the session's onDismissRequest only while the group is open and the key still maps to the
 * entry that shows this session, after which the menu collapses.
 */
package garravan.ui.reverb

import garravan.ui.common.DropdownGroup
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref

class ReverbSheetButtonLambda4(
    private val target: Any?,
    private val key: Any?,
    private val entry: Any?,
    private val session: Any?,
    private val classId: Byte,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId.toInt()) {
            9 -> {
                val group = target as DropdownGroup
                val entry = entry as ReverbActionMenuHost.Entry
                val session = (session as Ref.ObjectRef<ReverbActionMenuHost.Session?>).element ?: return
                val current = { !group.closed && (group.current as IdentityHashMap<Any?, Any?>)[key] === entry && entry.session === session }
                if (current()) {
                    (session.onDismissRequest as () -> Any?).invoke()
                    // The menu then collapses, unless the owner's callback replaced or closed it;
                    // once collapsed, its terminal callback closes the session.
                    if (current()) session.window.expanded(false)
                }
            }
            else -> throw IllegalArgumentException("ReverbSheetButtonLambda4 case $classId")
        }
    }
}
