/*
 * Decides whether an id counts as unchanged since a recovery scan, by comparing entries by
 * reference.
 */
package app.garravan.reverb

import garravan.ui.reverb.ReverbTheme

internal class RecoveryUnchangedCheck(
                private val ownedIds: Set<String>,
                private val theme: ReverbTheme,
                private val scan: RecoveryHandoff,
            ) : (String) -> Boolean {
                /**
                 * If the id is absent from both maps, null === null holds, so the id counts as
                 * unchanged.
                 */
                override fun invoke(id: String): Boolean {
                    // An owned id never counts as unchanged; otherwise the current entry
                    // must be the very same one the recovery scan saw.
                    return id !in ownedIds &&
                        (theme.slot3 as HashMap<*, *>)[id] === scan.receipts[id]
                }
            }
