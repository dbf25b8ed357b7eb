/*
 * Why one journalled save could not be recovered: the failure's reported message, sanitized for
 * display before it is shown in the Library.
 */
package app.garravan.reverb

internal typealias DurableSaveRecoveryFailure = String
