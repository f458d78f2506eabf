package com.draritro.yecircle

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.TimeZone

/** True inside PadRootShell: pages drop the phone insets and widen. */
val LocalYePadLayout = staticCompositionLocalOf { false }

/**
 * On pad the phone insets are dropped and the side padding widens from 18 to 28 dp.
 */
@Composable
fun ScreenFrame(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val pad = LocalYePadLayout.current
    // The background is drawn before the inset padding, so it still fills behind the system bars.
    // The caller's modifier sits inside the insets but outside the side padding.
    Column(
        Modifier
            .fillMaxSize()
            .background(YeBackground)
            .then(if (pad) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing))
            .then(modifier)
            .padding(horizontal = if (pad) 28.dp else 18.dp),
        content = content
    )
}

/**
 * subtitle defaults to now and is shown only when not blank, so leaving both empty shows nothing
 * at the end of the row.
 */
@Composable
fun PageHeader(
    title: String,
    eyebrow: String,
    icon: String,
    now: String = "",
    onBack: (() -> Unit)? = null,
    subtitle: String = now,
    onParentClick: (() -> Unit)? = null
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            Text(
                "‹",
                color = yeBrandDeep,
                fontSize = 30.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(end = 10.dp)
            )
        }
        // The icon tile is clickable only when onParentClick is given.
        Box(
            Modifier.size(42.dp).background(yeLayer, RoundedCornerShape(12.dp))
                .then(if (onParentClick != null) Modifier.clickable(onClick = onParentClick) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            Text(icon, color = yeBrandDeep, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(eyebrow.uppercase(), color = yeMuted, fontSize = 10.sp, letterSpacing = 1.5.sp)
            Text(title, color = yeInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        if (subtitle.isNotBlank()) Text(subtitle, color = yeMuted, fontSize = 12.sp)
    }
}

@Composable
fun SectionTitle(label: String, title: String, trailing: String? = null) {
    Row(
        Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Column(Modifier.weight(1f)) {
            Text(label.uppercase(), color = yeMuted, fontSize = 10.sp, letterSpacing = 1.5.sp)
            Text(title, color = yeInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        if (trailing != null) Text(trailing, color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun YeCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The outer vertical padding comes before the background, so it acts as a 5 dp gap between
    // stacked cards. The 16 dp after the border is the inner spacing.
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .background(yePaper, RoundedCornerShape(20.dp))
            .border(1.dp, yeBorder, RoundedCornerShape(20.dp))
            .padding(16.dp),
        content = content
    )
}

@Composable
fun EmptyCard(text: String) {
    YeCard { Text(text, color = yeMuted, fontSize = 13.sp) }
}

/**
 * The page's closing line: a guidance message for this page that differs from the one shown last
 * time, else the given text.
 */
@Composable
fun PageFooter(app: AppViewModel, text: String, pageKey: String, audience: GuidanceAudience) {
    // Reading guidanceRevision here subscribes the footer to it. As a remember key it forces a new
    // pick after a bump even when the message list is unchanged.
    val revision = app.guidanceRevision.value
    val messages = if (audience == GuidanceAudience.PARENT) app.parentGuidanceMessages.value else app.childGuidanceMessages.value
    // pickGuidance updates the shown-history, so it must run only when a key changes. Calling it
    // on every recomposition would move to the next message each time.
    val message = remember(revision, pageKey, audience, messages) { app.pickGuidance(messages, pageKey, audience) }
    Text(
        message?.content ?: text,
        color = yeMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp)
    )
}

/**
 * Candidates are this page's messages plus those with a blank pageKey, which count for every page.
 * The used set is kept per audience across all pages, and the last pick per audience and page.
 * Picks follow list order. Returns null when nothing matches, and the caller then falls back to
 * its own text.
 */
internal fun AppViewModel.pickGuidance(messages: List<GuidanceMessage>, pageKey: String, audience: GuidanceAudience): GuidanceMessage? {
    val candidates = messages.filter { it.pageKey == pageKey || it.pageKey.isBlank() }
    if (candidates.isEmpty()) return null
    val used = guidanceUsedIds.getOrPut(audience) { mutableSetOf() }
    val last = guidanceLastMessageIds.getOrPut(audience) { mutableMapOf() }
    // Unused messages first; once all were shown, start over but never repeat the last one.
    val fresh = candidates.filter { it.id !in used }.ifEmpty {
        // Only this page's candidates are cleared, so ids used on other pages stay used. For
        // example, with candidates A, B and C all used and C picked last, the set loses A, B and
        // C, fresh is [A, B], and A is picked. A single candidate simply repeats.
        used.removeAll(candidates.map { it.id }.toSet())
        candidates.filter { it.id != last[pageKey] }.ifEmpty { candidates }
    }
    val picked = fresh.first()
    used += picked.id
    last[pageKey] = picked.id
    return picked
}

/**
 * loading also disables the button, so taps while the spinner shows do not reach onClick.
 */
@Composable
fun OliveButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    outline: Boolean = false,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = shape,
        border = if (outline) BorderStroke(1.dp, yeBrandDeep) else null,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (outline) Color.Transparent else yeBrandDeep,
            contentColor = if (outline) yeBrandDeep else Color.White,
            disabledContainerColor = if (outline) Color.Transparent else yeWeak,
            disabledContentColor = if (outline) yeWeak else Color.White
        ),
        modifier = modifier.pressScale()
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * This positional overload fixes loading and outline to false.
 */
@Composable
fun OliveButton(text: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) =
    OliveButton(text, modifier, enabled, loading = false, outline = false, onClick = onClick)

@Composable
fun SoftButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = yeLayer, contentColor = yeBrandDeep),
        modifier = modifier
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/**
 * fillMaxWidth comes after the caller's modifier, so any width the caller sets still bounds it.
 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    OliveButton(text, modifier.fillMaxWidth(), enabled, onClick = onClick)

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, yeBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = yeBrandDeep, disabledContentColor = yeWeak),
        modifier = modifier
    ) { Text(text) }
}

/**
 * Always full width. The icon is decorative and has no content description.
 */
@Composable
fun SecondaryYeButton(text: String, icon: ImageVector? = null, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, yeBrandDeep),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = yeBrandDeep),
        modifier = Modifier.fillMaxWidth()
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun WideUtilityButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = modifier.fillMaxWidth()) {
        Text(text, color = yeMuted, fontWeight = FontWeight.Bold)
    }
}

/**
 * Back or a tap outside calls onDismiss, the same as the cancel button. Confirming does not hide
 * the dialog: it stays until the caller stops composing it.
 */
@Composable
fun ConfirmDialog(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = yeInk, fontWeight = FontWeight.Bold) },
        text = { Text(message, color = yeMuted) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定", color = yeDanger, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = yeMuted) } }
    )
}

@Composable
fun FullWidthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // Masking follows keyboardType, and only Password hides the text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = yePaper,
            unfocusedContainerColor = yePaper,
            focusedBorderColor = yeBrandDeep,
            unfocusedBorderColor = yeBorder
        ),
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

/**
 * Options share the width equally. An index outside the list selects none, and long labels are cut
 * to one line with an ellipsis.
 */
@Composable
fun SegmentRow(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            Box(
                Modifier
                    .weight(1f)
                    .background(if (selected) yeBrandDeep else yeLayer, RoundedCornerShape(50))
                    .clickable { onSelect(index) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(option, color = if (selected) Color.White else yeBrandDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun CareerIconBadge(icon: String) {
    Box(Modifier.size(42.dp).background(yeLayer, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
        Text(icon, color = yeBrandDeep, fontWeight = FontWeight.Bold, fontSize = 17.sp)
    }
}

@Composable
fun AccountActivityCard(item: AccountActivityItem, zone: TimeZone) {
    YeCard {
        when (item) {
            is AccountActivityItem.Points -> {
                val record = item.record
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(record.activityTitle, color = yeInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Zero counts as a gain and uses the brand colour.
                    Text(record.amountLabel, color = if (record.amount >= 0) yeBrandDeep else yeDanger, fontWeight = FontWeight.Bold)
                }
                Text("积分 ${record.balanceLabel}", color = yeMuted, fontSize = 12.sp)
                Text(formatV4Timestamp(record.createdAt, zone), color = yeWeak, fontSize = 11.sp)
            }
            is AccountActivityItem.SavingsTransfer -> {
                val record = item.record
                // Any direction other than "deposit" is shown as a withdrawal.
                val deposit = record.direction == "deposit"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (deposit) "存入成长储蓄" else "取出到可用积分", color = yeInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(AccountSnapshot.number(record.amount), color = yeBrandDeep, fontWeight = FontWeight.Bold)
                }
                Text(
                    "积分 ${AccountSnapshot.number(record.previousPoints)} → ${AccountSnapshot.number(record.currentPoints)} · 储蓄 ${AccountSnapshot.number(record.previousSavings)} → ${AccountSnapshot.number(record.currentSavings)}",
                    color = yeMuted,
                    fontSize = 12.sp
                )
                Text(formatV4Timestamp(record.changedAt, zone), color = yeWeak, fontSize = 11.sp)
            }
        }
    }
}

/** Shrinks the element a little while it is pressed, without taking the press from it. */
fun Modifier.pressScale(): Modifier = composed {
    var pressed by remember { mutableStateOf(false) }
    // pressed is read inside the layer block, so a change redraws only the layer rather than
    // recomposing.
    graphicsLayer {
        val scale = if (pressed) 0.96f else 1f
        scaleX = scale
        scaleY = scale
    }.pointerInput(Unit) {
        awaitEachGesture {
            // The Initial pass sees the down before the child button does, and requireUnconsumed =
            // false still reacts if the down was already taken. Nothing here consumes the event,
            // so the button's click still fires.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            pressed = true
            // Both an up and a cancellation end this wait, so the scale always returns to 1.
            waitForUpOrCancellation(PointerEventPass.Initial)
            pressed = false
        }
    }
}
