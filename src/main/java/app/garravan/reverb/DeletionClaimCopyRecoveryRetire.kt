package app.garravan.reverb

/**
 * Retire step applied to a copied deletion claim, reporting success.
 */
internal val retireCopiedClaim: (FileCopyPublication) -> Boolean = ::retireCopiedDeletionClaim
