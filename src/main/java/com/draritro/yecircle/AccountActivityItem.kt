/*
 * Merges points and savings-transfer records into one sealed type with a shared id and timestamp.
 */
package com.draritro.yecircle

sealed class AccountActivityItem {
    abstract val id: String
    abstract val occurredAt: String

    data class Points(val record: PointChangeRecord) : AccountActivityItem() {
        /**
         * Prefixes keep ids distinct across kinds: record 7 yields points-7 versus transfer-7.
         */
        override val id: String get() = "points-${record.id}"
        override val occurredAt: String get() = record.createdAt
    }

    data class SavingsTransfer(val record: SavingsTransferRecord) : AccountActivityItem() {
        override val id: String get() = "transfer-${record.id}"
        override val occurredAt: String get() = record.changedAt
    }
}
