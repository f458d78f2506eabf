/*
 * Extension functions on AppViewModel load and change wish, redemption and savings data through
 * api, wrapping each call in guarded and stopping with no further effect when it yields null.
 * Loaders write parsed results into the view model's observable values. Mutators first validate
 * their input, show a notice and return on failure, then launch a coroutine that calls the api,
 * shows a notice and reloads the affected lists. loadChildData and loadWishes go ahead only when
 * synchronizeChildUsageOnPageChange returns true, and they call applyChild on the envelope before
 * reading its other fields.
 */
package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID

fun AppViewModel.loadChildData(): Job = viewModelScope.launch {
    if (!synchronizeChildUsageOnPageChange()) return@launch
    val envelope = guarded { api.childData() } ?: return@launch
    applyChild(envelope)
    childData.value = parseGrowth(envelope)
}

suspend fun AppViewModel.loadParentWishLibrary() {
    val envelope = guarded { api.parentWishes() } ?: return
    parentWishes.value = envelope.array("items").objects().map(::parseWish)
}

suspend fun AppViewModel.loadChildWishOptions() {
    val child = selectedChild.value
    // An id of 0 means no child is selected, so no request is made and the previous options list
    // stays as it is.
    if (child.id == 0) return
    val envelope = guarded { api.childWishOptions(child.id) } ?: return
    childWishOptions.value = envelope.array("items").objects().map(::parseWish)
}

fun AppViewModel.createParentWish(
    title: String,
    description: String,
    points: String,
    frequencyUnit: String,
    frequencyCount: String,
    onSaved: () -> Unit = {},
) {
    val count = frequencyCount.toIntOrNull()
    // codePointCount measures the trimmed title in Unicode code points, so a character stored as a
    // surrogate pair counts as one toward the 20 limit.
    if (title.trim().isEmpty() || title.trim().codePointCount(0, title.trim().length) > 20) {
        showNotice("愿望名称不能为空且最多20个字")
        return
    }
    val value = points.toDoubleOrNull()
    // Writing !(value > 0.0) also rejects NaN, because NaN > 0.0 is false. Inputs such as "0",
    // "-3" or a count of "0" all show the same notice.
    if (value == null || !(value > 0.0) || count == null || count < 1) {
        showNotice("请输入有效的兑换积分和次数")
        return
    }
    viewModelScope.launch {
        guarded {
            api.createParentWish(title.trim(), description.trim(), points.trim(), frequencyUnit, count)
        } ?: return@launch
        showNotice("愿望已创建")
        onSaved()
        loadParentWishLibrary()
    }
}

fun AppViewModel.updateParentWish(
    wish: WishItem,
    title: String,
    description: String,
    points: String,
    frequencyUnit: String,
    frequencyCount: String,
    status: String = "active",
    onSaved: () -> Unit = {},
) {
    val count = frequencyCount.toIntOrNull()
    if (title.trim().isEmpty() || title.trim().codePointCount(0, title.trim().length) > 20) {
        showNotice("愿望名称不能为空且最多20个字")
        return
    }
    val value = points.toDoubleOrNull()
    if (value == null || !(value > 0.0) || count == null || count < 1) {
        showNotice("请输入有效的兑换积分和次数")
        return
    }
    viewModelScope.launch {
        guarded {
            api.updateParentWish(
                wish.id,
                title.trim(),
                description.trim(),
                points.trim(),
                frequencyUnit,
                count,
                status,
            )
        } ?: return@launch
        // After the update, both the library and the selected child's options are reloaded so that
        // each list reflects the edited or archived wish.
        showNotice(if (status == "archived") "愿望已停用" else "愿望已更新")
        onSaved()
        loadParentWishLibrary()
        loadChildWishOptions()
    }
}

fun AppViewModel.saveChildWishOptions() {
    val child = selectedChild.value
    // Only a selected child whose canManage flag is set may have its options saved.
    if (child.id == 0 || !child.canManage) {
        showNotice("只有管理员可以设置孩子愿望")
        return
    }
    viewModelScope.launch {
        guarded {
            // The selected ids are read when the coroutine runs, from the options list as it
            // stands then.
            val selectedIds = childWishOptions.value.filter(WishItem::selected).map(WishItem::id)
            api.saveChildWishOptions(child.id, selectedIds)
        } ?: return@launch
        showNotice("孩子愿望已更新")
        loadChildWishOptions()
    }
}

suspend fun AppViewModel.loadWishRedemptions() {
    // A parent with a selected child reads that child's records. A child, or a parent with no
    // selection, uses the child endpoint.
    val envelope = if (role.value == UserRole.PARENT && selectedChild.value.id > 0) {
        guarded { api.parentWishRedemptions(selectedChild.value.id) }
    } else {
        guarded { api.childWishRedemptions() }
    } ?: return
    wishRedemptions.value = envelope.array("items").objects().map { item ->
        val frequencyUnit = item.string("frequency_unit")
        val frequencyCount = item.int("frequency_count", 1)
        // A missing or unknown unit falls back to 每天, and the count defaults to 1. For example,
        // weekly with 2 gives "每周2次".
        val frequencyLabel = (when (frequencyUnit) {
            "weekly" -> "每周"
            "monthly" -> "每月"
            else -> "每天"
        }) + "${frequencyCount}次"
        WishRedemption(
            id = item.int("id"),
            wishId = item.int("wish_id"),
            wishTitle = item.string("wish_title", "愿望"),
            description = item.string("wish_description"),
            points = item.double("points"),
            previousPoints = item.double("previous_points"),
            currentPoints = item.double("current_points"),
            redeemedAtLocal = item.string("redeemed_at_local", item.string("redeemed_at")),
            frequencyLabel = frequencyLabel,
        )
    }
}

fun AppViewModel.loadWishes(): Job = viewModelScope.launch {
    if (!synchronizeChildUsageOnPageChange()) return@launch
    val envelope = guarded { api.childWishes() } ?: return@launch
    applyChild(envelope)
    childAccounts.value = envelope.obj("accounts").asAccounts()
    childWishes.value = envelope.array("items").objects().map(::parseWish)
    // These records are mapped exactly as in loadWishRedemptions, but they come from this
    // envelope's "records" array.
    wishRedemptions.value = envelope.array("records").objects().map { item ->
        val frequencyUnit = item.string("frequency_unit")
        val frequencyCount = item.int("frequency_count", 1)
        val frequencyLabel = (when (frequencyUnit) {
            "weekly" -> "每周"
            "monthly" -> "每月"
            else -> "每天"
        }) + "${frequencyCount}次"
        WishRedemption(
            id = item.int("id"),
            wishId = item.int("wish_id"),
            wishTitle = item.string("wish_title", "愿望"),
            description = item.string("wish_description"),
            points = item.double("points"),
            previousPoints = item.double("previous_points"),
            currentPoints = item.double("current_points"),
            redeemedAtLocal = item.string("redeemed_at_local", item.string("redeemed_at")),
            frequencyLabel = frequencyLabel,
        )
    }
}

fun AppViewModel.redeemWish(wish: WishItem) {
    // The period check runs before the points check, so a wish with no uses left reports the
    // period notice even when points are also short.
    if (wish.status != "active" || wish.periodRemainingCount <= 0) {
        showNotice("本周期兑换次数已用完")
        return
    }
    if (!wish.canRedeem) {
        showNotice("可用积分不足，不能兑换这个愿望")
        return
    }
    viewModelScope.launch {
        val envelope = guarded {
            // Each redemption request carries a fresh random key built from the prefix and a UUID.
            api.redeemWish(wish.id, "android-wish-${UUID.randomUUID()}")
        } ?: return@launch
        // Balances are updated from the response first. After that, loadWishes refreshes the full
        // wish state.
        childAccounts.value = envelope.obj("accounts").asAccounts()
        showNotice("愿望已兑换，积分已扣除")
        loadWishes()
    }
}

fun AppViewModel.transferSavings(direction: String, amount: String, asParent: Boolean) {
    // Only whole numbers from 1 to 999999999 with no leading zero pass; "0", "012" and "1.5" are
    // rejected.
    if (!Regex("^[1-9][0-9]{0,8}$").matches(amount)) {
        showNotice("请输入整数积分")
        return
    }
    viewModelScope.launch {
        val envelope = guarded {
            // The child id is null when acting as the child or when no child is selected.
            val childId = if (asParent && selectedChild.value.id > 0) selectedChild.value.id else null
            api.transferSavings(childId, direction, amount)
        } ?: return@launch
        val nextAccounts = envelope.obj("accounts").asAccounts()
        val nextFinance = envelope.obj("finance").asFinance()
        val transfer = envelope.obj("transfer").asSavingsTransfer()
        if (asParent) {
            workspaceAccounts.value = nextAccounts
            workspaceFinance.value = nextFinance
            // The new transfer goes first, and up to 19 older entries are kept, for at most 20. If
            // transfer is null, the list just drops to its first 19.
            workspaceSavingsTransfers.value = listOfNotNull(transfer) + workspaceSavingsTransfers.value.take(19)
            // The selected child is copied so that its accounts match the workspace balances.
            selectedChild.value = selectedChild.value.copy(accounts = nextAccounts)
        } else {
            childAccounts.value = nextAccounts
            childFinance.value = nextFinance
            childSavingsTransfers.value = listOfNotNull(transfer) + childSavingsTransfers.value.take(19)
        }
        // Any direction other than "deposit" gets the withdrawal notice.
        showNotice(if (direction == "deposit") "已存入成长储蓄" else "已取出积分")
    }
}
