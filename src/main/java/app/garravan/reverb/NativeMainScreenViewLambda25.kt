/*
 * Passes the possibly null Uri to the launch callback of directoryRegistration, skipping the call
 * when either is absent.
 */
package app.garravan.reverb

import android.net.Uri

final class NativeMainScreenViewLambda25(private val screen: NativeMainScreenView) : Function1<Uri?, Unit> {

    override fun invoke(uri: Uri?): Unit {
        screen.directoryRegistration?.launch?.invoke(uri)
    }
}
