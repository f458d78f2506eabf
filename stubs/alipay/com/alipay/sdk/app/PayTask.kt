// Stand-in for the Alipay SDK's PayTask (the SDK is not served here). Payment can't be made from
// here, so every payV2 call answers as a failed payment (resultStatus 4000): nothing is ever paid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "4000", "memo" to "Alipay is not available", "result" to "")
}
