/*
 * Keeps fixed Compose text fragments, such as headings, dialog titles, field labels, button labels
 * and notes, as stored composable lambda values, so screens can pass the same instances into slot
 * parameters. Each value's receiver type decides which slot it fits: ColumnScope for column
 * content, RowScope for row-style content such as button bodies, LazyItemScope for a lazy list
 * item, and none for plain title or label slots. The values hold no state, and their colors come
 * from the YeMuted, YeInk and YeBrandDeep values.
 */
package com.draritro.yecircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, non-capturing composable lambdas used by the workspace screens.
internal object WorkspaceScreensContent {

    /**
     * Three Text lines meant to stack in a Column: a small spaced uppercase tag, a heading 7.dp
     * below it, and a muted note saying the bound identity is an observer and that an admin parent
     * manages tasks and settings.
     */
    internal val adminOnlyContent: @Composable (ColumnScope.() -> Unit) = {
        Text("ADMIN ACCESS", color = YeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
        Text(text = "需要管理员家长才能访问", modifier = Modifier.padding(top = 7.dp), color = YeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(text = "当前绑定身份为观察者，任务和设置由管理员家长统一管理。", modifier = Modifier.padding(top = 8.dp), color = YeMuted, fontSize = 12.sp, lineHeight = 17.sp)
    }

    /**
     * Bold YeBrandDeep text sets the confirm action apart from the plain cancel label.
     */
    internal val confirmLoanLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "确认申请", color = YeBrandDeep, fontWeight = FontWeight.Bold)
    }

    internal val cancelLoanLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    internal val loanTitle: @Composable (() -> Unit) = {
        Text(text = "申请贷款", fontWeight = FontWeight.Bold)
    }

    internal val loanAmountLabel: @Composable (() -> Unit) = {
        Text("贷款金额（整数）")
    }

    internal val nextStepLabel: @Composable (RowScope.() -> Unit) = {
        Text("下一步")
    }

    internal val cancelTransferLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    /**
     * Setting softWrap to false and maxLines to 1 keeps the label on a single line even in a
     * narrow field.
     */
    internal val transferAmountLabel: @Composable (() -> Unit) = {
        Text(text = "操作金额", softWrap = false, maxLines = 1)
    }

    internal val confirmTransferLabel: @Composable (RowScope.() -> Unit) = {
        Text("确认")
    }

    internal val backLabel: @Composable (RowScope.() -> Unit) = {
        Text("返回")
    }

    internal val confirmTransferTitle: @Composable (() -> Unit) = {
        Text(text = "确认操作", fontWeight = FontWeight.Bold)
    }

    internal val doneLabel: @Composable (RowScope.() -> Unit) = {
        Text("完成")
    }

    internal val accountDetailsTitle: @Composable (() -> Unit) = {
        Text(text = "账户详情", fontWeight = FontWeight.Bold)
    }

    /**
     * The LazyItemScope receiver lets this be passed straight in as a list item, giving an
     * empty-history message with 8.dp of vertical padding.
     */
    internal val noActivityItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(text = "还没有积分或储蓄变动记录。", modifier = Modifier.padding(vertical = 8.dp), color = YeMuted, fontSize = 13.sp)
    }

    /**
     * Red bold text marks deletion as a destructive choice.
     */
    internal val deletePlanLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "删除", color = Color.Red, fontWeight = FontWeight.Bold)
    }

    internal val cancelDeletePlanLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    internal val deletePlanTitle: @Composable (() -> Unit) = {
        Text(text = "删除任务计划？", fontWeight = FontWeight.Bold)
    }

    /**
     * Tells the user that unfinished assignment records become locked and completed ones are kept.
     */
    internal val deletePlanText: @Composable (() -> Unit) = {
        Text("删除后未完成的分配记录会锁定，已完成记录会保留。")
    }

    /**
     * Muted 12.sp note saying usage footprints do not show typed input, private text or data that
     * was not shared.
     */
    internal val footprintPrivacyNote: @Composable (ColumnScope.() -> Unit) = {
        Text(text = "使用足迹只帮助家长理解节奏和发现异常，不展示输入内容、私密文字或未主动分享的数据。", color = YeMuted, fontSize = 12.sp)
    }
}
