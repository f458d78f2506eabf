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

// Shared, non-capturing composable contents used by the update dialogs and the login screen in MainActivity.kt.
object `ComposableSingletons$MainActivityKt` {
    /**
     * These hold no captured state, so each value is one shared instance that never changes
     * between recompositions. Anything that needs runtime data must be passed as a parameter, not
     * read from outside.
     */
    internal val `lambda$-337077838`: @Composable RowScope.() -> Unit = {
        Text("立即更新")
    }
    internal val `lambda$1652184643`: @Composable RowScope.() -> Unit = {
        Text("今日不再提醒")
    }
    internal val `lambda$-1103156450`: @Composable () -> Unit = {
        Text("发现新版本", fontWeight = FontWeight.Bold)
    }
    /**
     * Draws nothing. Passing it fills a composable slot while leaving that area empty.
     */
    internal val `lambda$491825419`: @Composable () -> Unit = {}
    internal val `lambda$200630663`: @Composable () -> Unit = {
        Text("正在下载更新", fontWeight = FontWeight.Bold)
    }
    internal val `lambda$-682061318`: @Composable RowScope.() -> Unit = {
        Text("去设置")
    }
    /**
     * Same text as the other "今日不再提醒" buttons, but a separate instance for a different dialog.
     * Changing one does not change the others.
     */
    internal val `lambda$-261263797`: @Composable RowScope.() -> Unit = {
        Text("今日不再提醒")
    }
    internal val `lambda$1850767462`: @Composable () -> Unit = {
        Text("需要安装权限", fontWeight = FontWeight.Bold)
    }
    /**
     * Body text uses yeMuted with a fixed 19.sp line height, so the two-sentence message wraps
     * with even spacing.
     */
    internal val `lambda$704226949`: @Composable () -> Unit = {
        Text(
            "请允许叶小圈成长计划安装本次更新。返回 App 后会自动打开系统安装界面。",
            color = yeMuted,
            lineHeight = 19.sp
        )
    }
    /**
     * Draws nothing, like the other empty content value above.
     */
    internal val `lambda$-502868279`: @Composable () -> Unit = {}
    internal val `lambda$-794063035`: @Composable () -> Unit = {
        Text("正在打开安装程序", fontWeight = FontWeight.Bold)
    }
    internal val `lambda$-1940603548`: @Composable () -> Unit = {
        Text("请在系统安装界面确认更新。", color = yeMuted)
    }
    internal val `lambda$-1676755016`: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
    internal val `lambda$-1255957495`: @Composable RowScope.() -> Unit = {
        Text("今日不再提醒")
    }
    internal val `lambda$856073764`: @Composable () -> Unit = {
        Text("更新失败", fontWeight = FontWeight.Bold)
    }
    // Two-digit counter shown inside AnimatedContent for the current target value
    internal val `lambda$-231412585`: @Composable AnimatedContentScope.(Int) -> Unit = { value ->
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
     * yeBrandDeep with bold marks this as the primary text action, unlike the muted clear-login
     * action below.
     */
    internal val `lambda$-2100188715`: @Composable RowScope.() -> Unit = {
        Text("忘记密码？通过邮件找回", color = yeBrandDeep, fontWeight = FontWeight.Bold)
    }
    internal val `lambda$1157662004`: @Composable RowScope.() -> Unit = {
        Text("清除本机已保存登录信息", color = yeMuted, fontWeight = FontWeight.Medium)
    }
}
