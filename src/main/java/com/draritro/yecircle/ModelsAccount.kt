/*
 * Merges point changes and savings transfers into one list, newest first by occurredAt, with
 * descending id breaking ties. Point changes whose referenceType is "savings_transfer" are
 * dropped, so those events appear only through the transfer records.
 */
package com.draritro.yecircle

fun accountActivityItems(
    pointChanges: List<PointChangeRecord>,
    transfers: List<SavingsTransferRecord>
): List<AccountActivityItem> =
    (pointChanges
        .filter { it.referenceType != "savings_transfer" }
        .map { AccountActivityItem.Points(it) } +
        transfers.map { AccountActivityItem.SavingsTransfer(it) })
        .sortedWith(
            compareByDescending<AccountActivityItem> { it.occurredAt }
                .thenByDescending { it.id }
        )
