/*
 * Turns a FileInputStream's close into the reader's close callback.
 */
package app.garravan.reverb

import java.io.FileInputStream

internal fun FileInputStream.closeAction(): () -> Unit = this::close
