/*
 * Submits a loan request through model.api with the amount string passed unchanged and the
 * installment count, and returns the JSON reply.
 */
package com.draritro.yecircle

import org.json.JSONObject

internal class RequestLoanData(
    private val model: AppViewModel,
    private val amount: String,
    private val installmentCount: Int
) {
    suspend fun load(): JSONObject {
        return model.api.requestLoan(amount, installmentCount)
    }
}
