/*
 * Holds each label, title and text of the update dialogs and login screen as a composable lambda
 * stored in a val of one object. Each lambda is built once, so callers pass the same instance on
 * every recomposition. The counter lambda fills its box, centres its text horizontally and uses a
 * one-line monospace font, so digits keep one width and place as they change.
 */
package com.draritro.yecircle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared, non-capturing composable contents used by the update dialogs and the login screen of the activity's root (YeCircleRoot.kt).
object MainActivityContent {
    /**
     * The RowScope receiver fits button content slots, whose content lambda runs inside a Row.
     */
    internal val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text("立即更新")
    }
    internal val skipTodayLabel: @Composable RowScope.() -> Unit = {
        Text("今日不再提醒")
    }
    internal val updateAvailableTitle: @Composable () -> Unit = {
        Text("发现新版本", fontWeight = FontWeight.Bold)
    }
    /**
     * Draws nothing, so any slot given this lambda shows no button while a download runs.
     */
    internal val downloadingNoButton: @Composable () -> Unit = {}
    internal val downloadingTitle: @Composable () -> Unit = {
        Text("正在下载更新", fontWeight = FontWeight.Bold)
    }
    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("去设置")
    }
    /**
     * Same text as skipTodayLabel, kept as its own instance for the permission dialog.
     */
    internal val permissionSkipTodayLabel: @Composable RowScope.() -> Unit = {
        Text("今日不再提醒")
    }
    internal val installPermissionTitle: @Composable () -> Unit = {
        Text("需要安装权限", fontWeight = FontWeight.Bold)
    }
    /**
     * This is the only multi-line body here, so lineHeight is set to 19.sp to space its wrapped
     * lines.
     */
    internal val installPermissionText: @Composable () -> Unit = {
        Text(
            "请允许叶小圈成长计划安装本次更新。返回 App 后会自动打开系统安装界面。",
            color = yeMuted,
            lineHeight = 19.sp
        )
    }
    /**
     * Draws nothing, like downloadingNoButton, for the installing dialog.
     */
    internal val installingNoButton: @Composable () -> Unit = {}
    internal val installingTitle: @Composable () -> Unit = {
        Text("正在打开安装程序", fontWeight = FontWeight.Bold)
    }
    internal val installingText: @Composable () -> Unit = {
        Text("请在系统安装界面确认更新。", color = yeMuted)
    }
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
    /**
     * Same text as skipTodayLabel, kept as its own instance for the failure dialog.
     */
    internal val failedSkipTodayLabel: @Composable RowScope.() -> Unit = {
        Text("今日不再提醒")
    }
    internal val updateFailedTitle: @Composable () -> Unit = {
        Text("更新失败", fontWeight = FontWeight.Bold)
    }
    // Two-digit counter shown inside AnimatedContent for the current target value
    internal val sleepDigit: @Composable AnimatedContentScope.(Int) -> Unit = { value ->
        Text(
            twoDigit(value),
            modifier = Modifier.fillMaxSize().wrapContentWidth(Alignment.CenterHorizontally),
            color = Color(0xFFF1EBCB),
            fontSize = 46.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
    }
    /**
     * The brand colour and bold weight set this link apart from the muted clear-login label below.
     */
    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text("忘记密码？通过邮件找回", color = yeBrandDeep, fontWeight = FontWeight.Bold)
    }
    internal val clearSavedLoginLabel: @Composable RowScope.() -> Unit = {
        Text("清除本机已保存登录信息", color = yeMuted, fontWeight = FontWeight.Medium)
    }
}
