/*
 * Tests a piano account connection for the selected child: it sets the busy flag, posts the
 * trimmed username, password and region, keeps the returned token and shows a notice, and the
 * finally block clears the flag on success or failure.
 */
package com.draritro.yecircle

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun runPianoConnectionTest(
    app: AppViewModel,
    pianoTesting: MutableState<Boolean>,
    pianoUsername: MutableState<String>,
    pianoPassword: MutableState<String>,
    pianoServerRegion: MutableState<String>,
    pianoConnectionToken: MutableState<String>,
) {
    pianoTesting.value = true
    try {
        val response = app.api.testPianoConnection(
            app.selectedChild.value.id,
            JSONObject()
                .put("username", pianoUsername.value.trim())
                .put("password", pianoPassword.value)
                .put("server_region", pianoServerRegion.value),
        )
        pianoConnectionToken.value = response.string("connection_test_token")
        app.showNotice("钢琴账号连接测试成功")
    } catch (error: Exception) {
        app.showNotice(error.message ?: "钢琴账号连接失败")
        // Any exception empties the token, dropping one left from an earlier successful test.
        pianoConnectionToken.value = ""
    } finally {
        pianoTesting.value = false
    }
}
