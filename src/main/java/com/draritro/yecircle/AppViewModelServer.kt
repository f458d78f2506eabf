/*
 * Fetches the server directory in the background and switches the API to a chosen server.
 */
package com.draritro.yecircle

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

public fun AppViewModel.loadServerDirectory() {
    // The loading flag blocks overlapping fetches, and the finally block clears it even when the
    // fetch throws.
    if (serverDirectoryLoading.value) return
    serverDirectoryLoading.value = true
    viewModelScope.launch {
        try {
            availableServers.value = V4ServerDirectory.fetch()
        } finally {
            serverDirectoryLoading.value = false
        }
    }
}

public fun AppViewModel.selectServer(server: V4ServerDefinition) {
    runCatching {
        api.switchServer(server)
        // The session is dropped so the user signs in to the new server.
        invalidateSession(false)
        // distinctBy keeps the first entry for each apiBaseUrl, so a server already in the list is
        // not added twice.
        availableServers.value = (availableServers.value + server).distinctBy { it.apiBaseUrl }
        showNotice("已切换到${server.name}，请使用该服务器的账号登录")
    }.onFailure { showNotice(it.message ?: "服务器切换失败") }
}
