/*
 * Whether a view may take input now: false when any ancestor that is a NativeSurfaceInputAdmission
 * refuses it. Views call it on themselves without an argument.
 */
@file:JvmName("NativeSurfaceInput")
package garravan.ui.common

import android.view.View

fun nativeSurfaceInputAllowed(view: View): Boolean =
    generateSequence(view.parent) { it.parent }.none { it is NativeSurfaceInputAdmission && !it.admitsSurfaceInput(view) }

@JvmName("nativeSurfaceInputAllowedForThis")
fun View.nativeSurfaceInputAllowed(): Boolean = nativeSurfaceInputAllowed(this)
