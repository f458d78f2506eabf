/*
 * Defines fixed Compose text snippets for the parent pages: button labels, dialog titles,
 * text-field labels and empty-state blocks. Each snippet is a lambda stored once as a val on an
 * object, so every caller gets the same instance on every recomposition. Every body runs the same
 * steps in the same order: read the current composer, record source information, run the skip
 * test, open a trace section if tracing is active, emit one or two Text calls, then close that
 * section. The lambdas share no state with each other beyond the composer they read, so they can
 * be called in any order.
 */
package com.draritro.yecircle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas without captured state used by the parent pages (ParentPages.kt).
// Each body runs as a plain @Composable lambda on the current composer, with no change bits
// (changed = 0), so its skip test always falls through to drawing the text.
internal object ParentScreensContent {
  /**
   * Bold "Save" label in the yeBrandDeep color, typed as a RowScope content slot. The skip test
   * masks 0x11 and compares with 16. With changed at 0, 0 and 0x11 is 0, which is not 16, so the
   * && short-circuits, it.skipping is never read, and the draw branch runs.
   */
  internal val profileSaveLabel: @Composable RowScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C229@11390L61:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      // The start and end trace calls are guarded separately, so a section opens and closes only
      // when tracing is active at both checks. Nothing is recorded when no trace is running.
      if (isTraceInProgress()) {
        traceEventStart(1489586858, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$1489586858.<anonymous> (ParentScreens.kt:229)")
      }
      // Only text, color and weight are given, so font size and line height come from the
      // surrounding theme.
      Text(
        text = "保存",
        color = yeBrandDeep,
        fontWeight = FontWeight.Bold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Plain "Cancel" label with the default color and weight. It pairs with profileSaveLabel, whose
   * brand color and bold weight make Save the stronger of the two actions.
   */
  internal val profileCancelLabel: @Composable RowScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C229@11522L10:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(1960943208, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$1960943208.<anonymous> (ParentScreens.kt:229)")
      }
      Text(
        text = "取消",
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Bold "Edit parent name" title with no receiver, so it fits plain () -> Unit slots. Its skip
   * test uses the mask 0x3 against 2 instead of 0x11 against 16. With changed at 0, 0 and 0x3 is
   * 0, which is not 2, so this body also always draws.
   */
  internal val profileNameTitle: @Composable () -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C229@11170L44:ParentScreens.kt#8lgh65")
    if ((changed and 0x3 == 2 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-794397885, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-794397885.<anonymous> (ParentScreens.kt:229)")
      }
      Text(
        text = "修改家长姓名",
        fontWeight = FontWeight.Bold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Bold "Choose parent time zone" title, built the same way as profileNameTitle.
   */
  internal val profileZoneTitle: @Composable () -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C234@11693L44:ParentScreens.kt#8lgh65")
    if ((changed and 0x3 == 2 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-2123693702, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-2123693702.<anonymous> (ParentScreens.kt:234)")
      }
      Text(
        text = "选择家长时区",
        fontWeight = FontWeight.Bold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Same text, color and weight as profileSaveLabel, but kept as its own value. Restyling one
   * label leaves the other unchanged.
   */
  internal val accountSaveLabel: @Composable RowScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C491@26930L61:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(1988073956, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$1988073956.<anonymous> (ParentScreens.kt:491)")
      }
      Text(
        text = "保存",
        color = yeBrandDeep,
        fontWeight = FontWeight.Bold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * "Cancel" counterpart of accountSaveLabel, identical in content to profileCancelLabel.
   */
  internal val accountCancelLabel: @Composable RowScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C491@27062L10:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-377961114, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-377961114.<anonymous> (ParentScreens.kt:491)")
      }
      Text(
        text = "取消",
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Bold "Edit parent name" title matching profileNameTitle. Because it is a separate value, the
   * two titles can drift apart if only one is edited.
   */
  internal val accountNameTitle: @Composable () -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C491@26710L44:ParentScreens.kt#8lgh65")
    if ((changed and 0x3 == 2 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(670498475, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$670498475.<anonymous> (ParentScreens.kt:491)")
      }
      Text(
        text = "修改家长姓名",
        fontWeight = FontWeight.Bold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Bold "Choose parent time zone" title matching profileZoneTitle.
   */
  internal val accountZoneTitle: @Composable () -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C494@27209L44:ParentScreens.kt#8lgh65")
    if ((changed and 0x3 == 2 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-782716652, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-782716652.<anonymous> (ParentScreens.kt:494)")
      }
      Text(
        text = "选择家长时区",
        fontWeight = FontWeight.Bold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Bold "Send email" label for a RowScope slot.
   */
  internal val sendEmailLabel: @Composable RowScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C567@30711L56:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-8647268, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-8647268.<anonymous> (ParentScreens.kt:567)")
      }
      // maxLines = 1 keeps this label on one line. In a narrow row, the text is cut off at the
      // line end rather than wrapping to a second line.
      Text(
        text = "发送邮件",
        fontWeight = FontWeight.Bold,
        maxLines = 1,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Bold "Start account deletion" label with the default color, so the caller's content color
   * applies.
   */
  internal val startDeletionLabel: @Composable RowScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C602@32790L44:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(445166283, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$445166283.<anonymous> (ParentScreens.kt:602)")
      }
      Text(
        text = "开始注销账户",
        fontWeight = FontWeight.Bold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Bold "Cancel deletion" label in yeMuted. It reads weaker than startDeletionLabel, which uses
   * the default color.
   */
  internal val cancelDeletionLabel: @Composable RowScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C621@33987L59:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-1020321823, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-1020321823.<anonymous> (ParentScreens.kt:621)")
      }
      Text(
        text = "取消注销",
        color = yeMuted,
        fontWeight = FontWeight.Bold,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Empty-state block for system notifications. The ColumnScope receiver means the two Text calls
   * stack vertically in the caller's column.
   */
  internal val noMessagesContent: @Composable ColumnScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C674@36966L79,675@37062L143:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(828642766, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$828642766.<anonymous> (ParentScreens.kt:674)")
      }
      // Bold 16.sp heading in yeInk saying there are no system notifications yet.
      Text(
        text = "暂时没有系统通知",
        color = yeInk,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
      )
      // 12.sp explanation in yeMuted. It says pushes about child activity, tasks, points, usage
      // time and VIP status will appear here. The 18.sp line height is 1.5 times the font size,
      // and the 7.dp top padding separates it from the heading.
      Text(
        text = "孩子动态、任务、积分、使用时长和 VIP 状态产生的 Push 会显示在这里。",
        color = yeMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(top = 7.dp),
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * "Suggestion title" label with default styling, for a () -> Unit slot.
   */
  internal val suggestionTitleLabel: @Composable () -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C731@39888L12:ParentScreens.kt#8lgh65")
    if ((changed and 0x3 == 2 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(820646084, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$820646084.<anonymous> (ParentScreens.kt:731)")
      }
      Text(
        text = "建议标题",
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * "Suggestion content" label, built the same way as suggestionTitleLabel.
   */
  internal val suggestionContentLabel: @Composable () -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C738@40165L12:ParentScreens.kt#8lgh65")
    if ((changed and 0x3 == 2 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(796267643, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$796267643.<anonymous> (ParentScreens.kt:738)")
      }
      Text(
        text = "建议内容",
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Placeholder asking the user to describe their idea, problem or requested change in detail. It
   * has no style arguments, so the receiving slot decides its look.
   */
  internal val suggestionContentPlaceholder: @Composable () -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C739@40213L28:ParentScreens.kt#8lgh65")
    if ((changed and 0x3 == 2 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-807736230, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-807736230.<anonymous> (ParentScreens.kt:739)")
      }
      Text(
        text = "请详细描述你的想法、问题或希望修改的地方",
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Empty-state block for the suggestion list, using the same layout as noMessagesContent. The
   * heading says there are no suggestion records yet. The detail line says submitted suggestions
   * and administrator replies will show here.
   */
  internal val noSuggestionsContent: @Composable ColumnScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C758@41326L79,759@41422L123:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-105088466, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-105088466.<anonymous> (ParentScreens.kt:758)")
      }
      // The heading size, weight and color match noMessagesContent, so the two empty states look
      // alike.
      Text(
        text = "暂时没有建议记录",
        color = yeInk,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
      )
      // Same 12.sp text, 18.sp line height and 7.dp gap as the notification empty state.
      Text(
        text = "提交后的建议和管理员回复会显示在这里。",
        color = yeMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(top = 7.dp),
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * Single muted 13.sp line saying the suggestion record does not exist or has been removed. It
   * sits in a ColumnScope slot like the other empty-state blocks.
   */
  internal val suggestionMissingContent: @Composable ColumnScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C795@43817L56:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(775878029, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$775878029.<anonymous> (ParentScreens.kt:795)")
      }
      Text(
        text = "建议记录不存在或已被移除。",
        color = yeMuted,
        fontSize = 13.sp,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }

  /**
   * "Edit" label in yeBrandDeep with the default weight. It is lighter than the bold save labels
   * that use the same color.
   */
  internal val editLabel: @Composable RowScope.() -> Unit = {
    val it = currentComposer
    val changed = 0
    sourceInformation(it, "C982@55686L31:ParentScreens.kt#8lgh65")
    if ((changed and 0x11 == 16 && it.skipping) == false) {
      if (isTraceInProgress()) {
        traceEventStart(-393693108, changed, -1,
            "com.draritro.yecircle.ComposableSingletons${'$'}ParentScreensKt.lambda$-393693108.<anonymous> (ParentScreens.kt:982)")
      }
      // Only text and color are set, so size and weight follow the caller's theme.
      Text(
        text = "编辑",
        color = yeBrandDeep,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  }
}
