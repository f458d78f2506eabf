package com.draritro.yecircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.TimeZone

// Renders the activity card for the item at the given list index.
class SavingsAccountActivityItemContent(
    private val items: List<AccountActivityItem>,
    private val zone: TimeZone
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The scope parameter is unused; index must be within items or this throws.
        AccountActivityCard(items[index], zone)
    }
}
