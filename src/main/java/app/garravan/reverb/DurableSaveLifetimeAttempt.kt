package app.garravan.reverb

/** Result of one durable save lifetime attempt. */
internal data class DurableSaveLifetimeAttempt(val failure: RuntimeException?)
