package garravan.ui.components

import android.graphics.drawable.Drawable

/** Content of a single choice: id, label, optional icon and content description. */
data class NativeChoice @JvmOverloads constructor(
    val id: String,
    val label: String,
    val icon: Drawable? = null,
    val enabled: Boolean = true,
    val contentDescription: CharSequence? = null,
    val semantics: Any? = null,
)
