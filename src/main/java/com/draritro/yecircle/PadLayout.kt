/*
 * Lays out the tablet shell: a role-aware navigation sidebar on the left and a rounded, bordered
 * content pane on the right, with a route-to-screen dispatcher for that pane. PadRootShell sets
 * LocalYePadLayout to true for everything inside it, then places PadSidebar beside the caller's
 * content. PadSidebar builds its list of PadNavItem from the view model's role, selected child,
 * route and workspace tab. Each item pairs a predicate over that state, which PadSidebarItem
 * evaluates to pick highlight colours, with a lambda that calls a view-model navigation method.
 * YeCircleRouteContent reads the same route value and renders exactly one screen for it.
 */
package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wraps the caller's content in the two-pane layout; content is composed inside the right-hand
 * box, so it fills the remaining 65% weight and is clipped to that box's rounded corners.
 */
@Composable
fun PadRootShell(
    app: AppViewModel,
    content: @Composable () -> Unit
) {
    // Every composable below this point, sidebar and content alike, sees LocalYePadLayout as true,
    // so it can tell it is being drawn inside this tablet shell.
    CompositionLocalProvider(LocalYePadLayout provides true) {
        // Safe-drawing insets are applied before the padding, so the 24dp and 20dp margins are
        // added inside the system bars and cutouts rather than overlapping them.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(YeBackground)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Row weights share out the width left after padding and the 24dp gap. With 1072dp
            // remaining, the sidebar gets 0.35 × 1072 = 375.2dp and the content pane 696.8dp.
            PadSidebar(
                model = app,
                modifier = Modifier.weight(0.35f).fillMaxHeight()
            )
            // Clipping comes before the background, so the fill follows the 26dp corners, and the
            // border is drawn on the same shape so outline and fill line up.
            Box(
                modifier = Modifier
                    .weight(0.65f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(26.dp))
                    .background(YeBackground)
                    .border(1.dp, YeBorder, RoundedCornerShape(26.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                content()
            }
        }
    }
}

@Composable
private fun PadSidebar(
    model: AppViewModel,
    modifier: Modifier = Modifier
) {
    // A child id above zero is taken to mean a child has been selected; the same test later
    // decides the parent subtitle text.
    val child = model.selectedChild.value
    val isParent = model.role.value == UserRole.PARENT
    val items = if (isParent) {
        buildList {
            add(PadNavItem("家", "家长总览", "管理孩子与账号", { model.route.value == AppRoute.PARENT_HOME }) { model.openParent() })
            // Child-specific entries only appear once a child has been selected
            if (child.id > 0) {
                val spaceTitle = "${child.name}的空间"
                // This entry is active on any workspace tab and opens the TODAY tab. While the
                // workspace is shown, it is therefore highlighted together with whichever tab
                // entry matches, for example on TASKS both this row and the task-plan row light
                // up.
                add(PadNavItem("亲", spaceTitle, "今日、任务、足迹与设置", { model.route.value == AppRoute.CHILD_WORKSPACE }) { model.openChildTab(WorkspaceTab.TODAY) })
                add(PadNavItem("今", "今日", "完成率与积分", { model.route.value == AppRoute.CHILD_WORKSPACE && model.workspaceTab.value == WorkspaceTab.TODAY }) { model.openChildTab(WorkspaceTab.TODAY) })
                // Because && binds tighter than ||, this row is active for the workspace on the
                // TASKS tab, or for the TASK_CATALOG or TASK_PLAN routes whatever the tab value
                // is.
                add(PadNavItem("任", "任务计划", "计划与完成记录", { model.route.value == AppRoute.CHILD_WORKSPACE && model.workspaceTab.value == WorkspaceTab.TASKS || model.route.value == AppRoute.TASK_CATALOG || model.route.value == AppRoute.TASK_PLAN }) { model.openChildTab(WorkspaceTab.TASKS) })
                add(PadNavItem("迹", "足迹", "在线、访问和 App 使用", { model.route.value == AppRoute.CHILD_WORKSPACE && model.workspaceTab.value == WorkspaceTab.FOOTPRINT }) { model.openChildTab(WorkspaceTab.FOOTPRINT) })
                add(PadNavItem("生", "生涯", "长期成长数据", { model.route.value == AppRoute.CHILD_WORKSPACE && model.workspaceTab.value == WorkspaceTab.CAREER }) { model.openChildTab(WorkspaceTab.CAREER) })
                add(PadNavItem("设", "设置", "睡眠、规则与愿望", { model.route.value == AppRoute.CHILD_WORKSPACE && model.workspaceTab.value == WorkspaceTab.SETTINGS }) { model.openChildTab(WorkspaceTab.SETTINGS) })
            }
            // These entries follow the child block, so they keep their place at the bottom of the
            // list whether or not a child is selected.
            add(PadNavItem("信", "消息列表", "系统提醒与状态", { model.route.value == AppRoute.PARENT_MESSAGES }) { model.openParentMessages() })
            add(PadNavItem("建", "用户建议", "查看与提交反馈", { model.route.value == AppRoute.USER_SUGGESTIONS || model.route.value == AppRoute.USER_SUGGESTION_DETAIL }) { model.openUserSuggestions() })
            add(PadNavItem("我", "账号管理", "个人信息与安全", { model.route.value == AppRoute.PARENT_PROFILE || model.route.value == AppRoute.PARENT_ACCOUNT_MANAGEMENT }) { model.openParentProfile() })
        }
    } else {
        // The child role always gets the same seven entries. The growth entry is also active on
        // PHONE_PERMISSIONS and ABOUT_UPDATE, so on those routes it is highlighted next to the
        // dedicated permission or update entry.
        listOf(
            PadNavItem("数", "今日数据", "完成率、积分与成长", { model.route.value == AppRoute.CHILD_DATA }) { model.openChildTabFromBottom(AppRoute.CHILD_DATA) },
            PadNavItem("任", "任务", "今天要完成的事", { model.route.value == AppRoute.CHILD_TASKS || model.route.value == AppRoute.TASK_EXECUTION }) { model.openChildTabFromBottom(AppRoute.CHILD_TASKS) },
            PadNavItem("愿", "愿望", "努力之后的愿望", { model.route.value == AppRoute.CHILD_WISH }) { model.openChildTabFromBottom(AppRoute.CHILD_WISH) },
            PadNavItem("我", "我的成长", "权限、更新与账号", { model.route.value == AppRoute.CHILD_PROFILE || model.route.value == AppRoute.PHONE_PERMISSIONS || model.route.value == AppRoute.ABOUT_UPDATE }) { model.openChildProfile() },
            PadNavItem("建", "用户建议", "提交问题和新功能建议", { model.route.value == AppRoute.USER_SUGGESTIONS || model.route.value == AppRoute.USER_SUGGESTION_DETAIL }) { model.openUserSuggestions() },
            PadNavItem("权", "手机权限", "查看并开启系统权限", { model.route.value == AppRoute.PHONE_PERMISSIONS }) { model.openPhonePermissions() },
            PadNavItem("更", "关于与更新", "版本和更新说明", { model.route.value == AppRoute.ABOUT_UPDATE }) { model.openAboutUpdate() }
        )
    }

    // The outer column keeps the dark rounded panel fixed at full height, while the inner column
    // scrolls, so a long list scrolls inside the panel instead of stretching it.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(26.dp))
            .background(YeBrandDark)
            .padding(horizontal = 20.dp, vertical = 22.dp)
    ) {
        // Scrollable inner column holding the sidebar content
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(
                text = "叶小圈",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "成长计划 · Pad 空间",
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.68f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(22.dp))

            // ifBlank substitutes a generic role label when the stored name is empty or only
            // whitespace, so the header line never renders empty.
            val roleTitle = if (isParent) model.userName.value.ifBlank { "家长" } else model.childName.value.ifBlank { "孩子" }
            Text(
                text = roleTitle,
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // For a parent it shows the selected child's name or a "no child chosen" placeholder
            // when the id is not positive. For a child it shows the timezone of selectedChild, not
            // of childName.
            Text(
                text = if (isParent) "家长端 · ${if (child.id > 0) child.name else "尚未选择孩子"}" else "孩子端 · ${child.timezone}",
                modifier = Modifier.padding(top = 5.dp),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(18.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color.White.copy(alpha = 0.14f))
            )
            Spacer(Modifier.height(14.dp))

            // Every item, including the last, is followed by an 8dp spacer, so 20dp in total
            // separates the final item from the footer text.
            items.forEach { nav ->
                PadSidebarItem(nav)
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(12.dp))
            Text(
                text = "V4 API · 数据与手机端共用",
                color = Color.White.copy(alpha = 0.58f),
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
            Text(
                text = "左右布局适配 iPad 与 Android Pad",
                modifier = Modifier.padding(top = 3.dp),
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 10.sp,
                lineHeight = 15.sp
            )
        }
    }
}

@Composable
private fun PadSidebarItem(item: PadNavItem) {
    // The predicate is evaluated once each time this item composes and drives four colour choices
    // below: row background, badge background, text and chevron tint.
    val active = item.active()
    // clickable sits after clip, so the press ripple stays inside the 16dp rounded shape, and
    // before padding, so the whole padded row is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (active) YeLayer else Color.Transparent)
            .clickable(onClick = item.action)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 34dp square holds the one-character badge, so icons line up vertically whatever
        // the title length.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(if (active) YeBrandDeep else Color.White.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                item.icon,
                color = if (active) Color.White else Color.White.copy(alpha = 0.88f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // weight(1f) gives the text column all width not taken by the badge and chevron, which
        // lets the ellipsis settings take effect on long titles and details.
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                color = if (active) YeInk else Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                item.detail,
                modifier = Modifier.padding(top = 2.dp),
                color = if (active) YeMuted else Color.White.copy(alpha = 0.62f),
                fontSize = 10.sp,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // contentDescription is null because the chevron is decorative; the row's text already
        // describes the destination.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (active) YeBrandDeep else Color.White.copy(alpha = 0.56f)
        )
    }
}

/**
 * Maps the current route to exactly one screen, each given the same view model, so any navigation
 * call that changes route.value changes both the screen shown here and the sidebar highlights.
 */
@Composable
fun YeCircleRouteContent(app: AppViewModel) {
    when (app.route.value) {
        AppRoute.LOGIN -> LoginScreen(app)
        AppRoute.REGISTER -> RegisterScreen(app)
        AppRoute.PARENT_HOME -> ParentHomeScreen(app)
        AppRoute.PARENT_PROFILE -> ParentProfileScreen(app)
        AppRoute.PARENT_PUSH_SETTINGS -> ParentPushSettingsScreen(app)
        AppRoute.PARENT_MESSAGES -> ParentMessagesScreen(app)
        AppRoute.USER_SUGGESTIONS -> UserSuggestionsScreen(app)
        AppRoute.USER_SUGGESTION_DETAIL -> UserSuggestionDetailScreen(app)
        AppRoute.PARENT_ACCOUNT_MANAGEMENT -> ParentAccountManagementScreen(app)
        AppRoute.PASSWORD_RESET -> PasswordResetScreen(app)
        AppRoute.PHONE_PERMISSIONS -> PhonePermissionsScreen(app)
        AppRoute.ABOUT_UPDATE -> AboutUpdateScreen(app)
        AppRoute.PARENT_WISHES -> ParentWishManagementScreen(app)
        AppRoute.ADD_CHILD -> AddChildScreen(app)
        AppRoute.CHILD_SETUP -> ChildSetupScreen(app)
        AppRoute.CHILD_TASKS -> ChildTasksScreen(app)
        AppRoute.CHILD_DATA -> ChildDataScreen(app)
        AppRoute.CHILD_WISH -> ChildWishScreen(app)
        AppRoute.CHILD_PROFILE -> ChildProfileScreen(app)
        AppRoute.CHILD_WORKSPACE -> ChildWorkspaceScreen(app)
        AppRoute.PARENT_CAREER_TASK_RECORDS -> CareerTaskRecordsScreen(app)
        AppRoute.TASK_CATALOG -> TaskCatalogScreen(app)
        AppRoute.TASK_PLAN -> TaskPlanScreen(app)
        AppRoute.TASK_EXECUTION -> TaskExecutionScreen(app)
        AppRoute.VIP_PURCHASE -> VipPurchaseScreen(app)
    }
}
