/*
 * Runs the parent-only VIP purchase flow. Opening the purchase screen loads guidance and then the
 * product catalog and VIP status. A domestic purchase checks the role and the channel against that
 * catalog, asks the server for an order, and hands it to the Alipay or WeChat SDK. It then polls
 * the order until it reports a final state, updating vipStatus and aiQuota on success. The catalog
 * must already be loaded, because the channel check reads vipCatalog.
 */
package com.draritro.yecircle

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun AppViewModel.openVipPurchase() {
    if (role.value != UserRole.PARENT) {
        showNotice("VIP 只能由家长购买")
        return
    }
    sleepGate.value = null
    role.value = UserRole.PARENT
    rememberRole(UserRole.PARENT)
    route.value = AppRoute.VIP_PURCHASE
    // Guidance and purchase data load one after the other in the same coroutine, so purchase data
    // is requested only after guidance finishes.
    viewModelScope.launch {
        loadGuidance(GuidanceAudience.PARENT)
        loadVipPurchaseData()
    }
}

suspend fun AppViewModel.loadVipPurchaseData() {
    if (role.value != UserRole.PARENT) return
    // Both calls run inside one guarded block, so if either fails nothing is assigned and the
    // previous catalog and status stay in place.
    val (products, status) = guarded {
        api.vipProducts() to api.vipStatus()
    } ?: return
    vipCatalog.value = products.asVipCatalog()
    vipStatus.value = status.asVipStatus()
}

fun AppViewModel.loadVipPurchaseDataInBackground() {
    viewModelScope.launch {
        loadVipPurchaseData()
    }
}

fun AppViewModel.startDomesticVipPurchase(activity: Activity, product: VipProduct, channel: String) {
    if (role.value != UserRole.PARENT) {
        showNotice("VIP 只能由家长购买")
        return
    }
    // This reads whatever vipCatalog holds at that moment. A channel missing from domesticChannels
    // is rejected before any order is created.
    if (!vipCatalog.value.domesticEnabled || !vipCatalog.value.domesticChannels.contains(channel)) {
        showNotice("该支付方式尚未开放，请联系管理员")
        return
    }
    viewModelScope.launch {
        val order = guarded {
            api.createDomesticVipOrder(product.key, channel)
        } ?: return@launch
        // The order number is required because the polling step below looks up the order status by
        // it.
        val orderNo = order.string("order_no")
        if (orderNo.isBlank()) {
            showNotice("支付订单号为空，请稍后重试")
            return@launch
        }
        when (channel) {
            "alipay" -> {
                val orderString = order.obj("payment").string("order_string")
                if (orderString.isBlank()) {
                    showNotice("支付宝支付参数为空，请联系管理员")
                    return@launch
                }
                // payV2 is a blocking SDK call, so it runs on the IO dispatcher and returns a map
                // of result fields.
                val result = withContext(Dispatchers.IO) {
                    PayTask(activity).payV2(orderString, true)
                }
                // Every result code, including cancellation "6001", only sets a notice and then
                // falls through to polling.
                when (result["resultStatus"]) {
                    "9000" -> showNotice("支付宝已返回成功，正在确认 VIP 权益")
                    "8000" -> showNotice("支付宝支付处理中，稍后会自动确认")
                    "6001" -> showNotice("已取消支付宝支付")
                    else -> showNotice("支付宝支付未完成，请稍后重试")
                }
            }
            "wechat" -> {
                val payment = order.obj("payment")
                val appId = payment.string("app_id")
                val api = WXAPIFactory.createWXAPI(activity, appId, true)
                activity.getSharedPreferences("ye_circle_payment", Activity.MODE_PRIVATE)
                    .edit()
                    .putString("wechat_app_id", appId)
                    .apply()
                api.registerApp(appId)
                if (!api.isWXAppInstalled) {
                    showNotice("未安装微信，无法使用微信支付")
                    return@launch
                }
                val request = PayReq().apply {
                    this.appId = appId
                    partnerId = payment.string("partner_id")
                    prepayId = payment.string("prepay_id")
                    // If the server omits package_value, "Sign=WXPay" is used.
                    packageValue = payment.string("package_value", "Sign=WXPay")
                    nonceStr = payment.string("nonce_str")
                    timeStamp = payment.string("time_stamp")
                    sign = payment.string("sign")
                }
                // If the request is not sent, the function returns before polling, so no order
                // check runs.
                if (!api.sendReq(request)) {
                    showNotice("微信支付窗口未能打开，请稍后重试")
                    return@launch
                }
                showNotice("已打开微信支付，支付完成后正在确认权益")
            }
            else -> {
                showNotice("暂不支持该支付方式")
                return@launch
            }
        }
        // Polling is reached only for the alipay branch, with any result, or after a successful
        // WeChat sendReq.
        waitForDomesticVipOrder(orderNo)
    }
}

suspend fun AppViewModel.waitForDomesticVipOrder(orderNo: String) {
    // Polls the order status up to 20 times, 1.5 s apart.
    repeat(20) {
        delay(1_500)
        // A failed status request ends polling quietly, with no final notice.
        val status = runCatching { api.domesticVipOrderStatus(orderNo) }.getOrNull() ?: return
        // Any status not listed here, such as a pending one, leaves the loop running for the next
        // attempt.
        when (status.string("status")) {
            "paid" -> {
                // vip_status is applied only when it is a non-empty object. A failed quota request
                // keeps the current aiQuota.
                status.obj("vip_status").takeIf { it.length() > 0 }?.let { vipStatus.value = it.asVipStatus() }
                aiQuota.value = runCatching { api.aiQuota().asAiQuota() }.getOrElse { aiQuota.value }
                showNotice("VIP 已生效，孩子端将自动继承家长资格")
                return
            }
            "closed", "failed", "refunded" -> {
                showNotice("支付订单未完成，请稍后重试")
                return
            }
        }
    }
    // Reached after all 20 attempts, roughly 30 seconds of delays, without a final state.
    showNotice("支付结果仍在确认中，请稍后刷新权益")
}
