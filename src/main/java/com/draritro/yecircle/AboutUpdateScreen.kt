/*
 * Shows a scrollable screen that pairs the app's version and update controls with an "about us"
 * text block, all read from AppViewModel. When the screen first appears, one effect starts loading
 * the about content and an update check. The current appUpdateState then decides two things: the
 * action shown at the right of the version row, and an optional detail line below it. The heading
 * and body of the about section fall back to fixed text when the loaded values are blank.
 */
package com.draritro.yecircle

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AboutUpdateScreen(app: AppViewModel) {
    val content = app.aboutUpdateContent.value
    // Keyed on Unit, so this runs once when the screen enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) {
        app.loadAboutUpdate()
        app.checkForAppUpdate(true)
    }
    ScreenFrame(
        modifier = Modifier.verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(8.dp))
        // The time is read again on each recomposition and passed to the header.
        val now = app.currentTime()
        PageHeader("关于&更新", "ABOUT & UPDATE", "更", now, { app.closeAboutUpdate() })
        SectionTitle("VERSION", "版本与更新")
        YeCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("叶小圈成长计划", color = yeInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("当前版本 4.1.46", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
                // Available and Failed both call downloadAndInstallAppUpdate, so retrying starts
                // the same download path. PermissionRequired sends the user to the install
                // settings instead.
                when (val state = app.appUpdateState.value) {
                    is AppUpdateState.Available -> Button(
                        onClick = { app.downloadAndInstallAppUpdate() }
                    ) { Text("下载并安装", color = yeMint) }

                    is AppUpdateState.Downloading -> Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(Modifier.size(25.dp), strokeWidth = 2.dp)
                        // The percentage is shown exactly as stored, so a progressPercent of 42
                        // renders as "42%".
                        Text("${state.progressPercent}%", color = yeMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
                    }

                    is AppUpdateState.PermissionRequired -> Button(
                        onClick = { app.openAppInstallSettings() }
                    ) { Text("允许安装", color = yeMint) }

                    is AppUpdateState.Installing -> Text("正在安装…", color = yeMuted, fontSize = 12.sp)
                    is AppUpdateState.Failed -> Button(
                        onClick = { app.downloadAndInstallAppUpdate() }
                    ) { Text("重试", color = yeMint) }

                    // In the Idle state, the "checking" text depends on aboutUpdateLoading, not on
                    // a separate update-check flag.
                    AppUpdateState.Idle -> Text(
                        if (app.aboutUpdateLoading.value) "正在检查…" else "已是最新版本",
                        color = yeMuted, fontSize = 12.sp
                    )
                }
            }

            // The state is read a second time to add a detail line. Only Available and Failed add
            // text, and every other state adds nothing.
            when (val state = app.appUpdateState.value) {
                is AppUpdateState.Available -> {
                    Text("发现新版本 ${state.info.versionName}", color = yeBrandDeep, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                    // Blank release notes are skipped, so no empty text row is shown.
                    if (state.info.releaseNotes.isNotBlank()) {
                        Text(state.info.releaseNotes, color = yeMuted, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 5.dp))
                    }
                }
                is AppUpdateState.Failed -> Text(state.message, color = yeRed, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                else -> Unit
            }
        }
        SectionTitle("ABOUT US", content.title.ifBlank { "关于我们" })
        YeCard {
            Text(
                content.content.ifBlank { "关于我们内容暂未发布。" },
                color = yeInk,
                fontSize = 14.sp,
                lineHeight = 23.sp
            )
        }
        // Only the CHILD role gets child guidance, and every other role value maps to PARENT.
        PageFooter(
            app,
            "感谢你和我们一起，把每一次认真完成都好好记录下来。",
            "about.update",
            audience = if (app.role.value == UserRole.CHILD) GuidanceAudience.CHILD else GuidanceAudience.PARENT
        )
        // Leaves 112dp of empty space after the footer, so scrolling continues past it.
        Spacer(Modifier.height(112.dp))
    }
}
