/*
 * Renders a compact row naming the current server, with a button that opens a scrollable dialog
 * listing app.availableServers. Tapping an entry passes that server to app.selectServer. The row's
 * label is found by matching the API's current base URL against that list, so it follows whatever
 * the view model reports on each recomposition.
 */
package com.draritro.yecircle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ServerPickerCard(app: AppViewModel) {
    // Dialog visibility is held only in this composition and starts closed whenever the card
    // enters the composition again.
    var open by remember { mutableStateOf(false) }
    // An unlisted current server is shown as the fallback definition only when it is the default server
    val current = app.availableServers.value.firstOrNull { it.apiBaseUrl == app.api.currentServer.apiBaseUrl }
        ?: V4ServerDirectory.fallback.takeIf { app.api.currentServer.apiBaseUrl == "https://app-us.example/api/yev4" }
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // When no listed server matches and the fallback does not apply, current is null and a
        // generic label replaces the name.
        Text("当前服务器 · ${current?.name ?: "已配置服务器"}", modifier = Modifier.weight(1f), color = yeMuted, fontSize = 12.sp)
        TextButton(onClick = { open = true }) { Text("切换", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = yeAccent) }
    }
    if (open) {
        // confirmButton is empty, so the dialog is left only through the dismiss button, an
        // outside dismiss request, or picking a server.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { open = false }) { Text("关闭", color = yeAccent) } },
            title = { Text("服务器") },
            text = {
                Column(Modifier.fillMaxWidth().heightIn(max = 430.dp).verticalScroll(rememberScrollState())) {
                    // With an empty list, only this notice appears, because the forEach below
                    // draws nothing.
                    if (app.availableServers.value.isEmpty()) {
                        Text("暂无可用服务器，请联系管理员。", color = yeMuted, modifier = Modifier.padding(vertical = 12.dp))
                    }
                    // Each entry sets open to false before calling selectServer, so choosing a
                    // server also closes the dialog.
                    app.availableServers.value.forEach { server ->
                        TextButton(onClick = { open = false; app.selectServer(server) }, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth()) {
                                Text(server.name, color = yeInk, fontWeight = FontWeight.Bold)
                                // The subtitle joins the region with a label chosen by
                                // independentData, which tells a separate database apart from a
                                // shared data space.
                                Text("${server.region} · ${if (server.independentData) "独立数据库" else "共享数据空间"}", color = yeMuted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            },
        )
    }
}
