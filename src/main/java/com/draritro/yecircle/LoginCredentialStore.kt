package com.draritro.yecircle

import android.content.Context

/**
 * The login form saved on this device: the password account and password, the phone number and
 * the method used last.
 */
class LoginCredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("ye_circle_login", Context.MODE_PRIVATE)

    /**
     * Missing keys read as empty strings and the method falls back to "phone", so a fresh install
     * reports the phone method.
     */
    fun load(): V4StoredLoginCredentials = V4StoredLoginCredentials(
        passwordAccount = preferences.getString("password_account", "") ?: "",
        password = preferences.getString("password", "") ?: "",
        phone = preferences.getString("phone", "") ?: "",
        lastMethod = preferences.getString("last_method", "phone") ?: "phone"
    )

    /**
     * Only the account, password and method are written; a saved phone number stays.
     */
    fun savePasswordLogin(account: String, password: String) =
        saveDraft(passwordAccount = account, password = password, lastMethod = "password")

    fun savePhoneLogin(mobile: String) = saveDraft(phone = mobile, lastMethod = "phone")

    /** A null value leaves what is stored unchanged. */
    fun saveDraft(passwordAccount: String? = null, password: String? = null, phone: String? = null, lastMethod: String? = null) {
        val editor = preferences.edit()
        passwordAccount?.let { editor.putString("password_account", it) }
        password?.let { editor.putString("password", it) }
        phone?.let { editor.putString("phone", it) }
        lastMethod?.let { editor.putString("last_method", it) }
        // apply writes to disk in the background, but a load right after already sees the new
        // values.
        editor.apply()
    }

    fun clear() {
        // Removes every key, including the last method, so the next load returns the defaults.
        preferences.edit().clear().apply()
    }
}
