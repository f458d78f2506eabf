/*
 * Passes the login draft fields unchanged, in the same order, to api.rememberLoginDraft.
 */
package com.draritro.yecircle

fun AppViewModel.rememberLoginDraftRequest(
    account: String,
    password: String,
    mobile: String,
    method: String
) {
    api.rememberLoginDraft(
        account,
        password,
        mobile,
        method
    )
}
