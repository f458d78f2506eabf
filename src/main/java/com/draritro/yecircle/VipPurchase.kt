/*
 * Draws the parent-only VIP purchase page from the current values of the view model's VIP catalog
 * and VIP status. The membership card comes first. Next is either a notice, when buying is off or
 * no products are set, or one card per product with a button for each domestic payment channel
 * that is turned on. Each payment button passes the activity, the product and a channel string
 * ("wechat" or "alipay") to app.startDomesticVipPurchase. The refresh button calls
 * app.loadVipPurchaseDataInBackground. The two private helpers draw a notice box and a legal link;
 * a legal link opens its catalog URL through the Compose UriHandler and is hidden when that URL is
 * blank.
 */
package com.draritro.yecircle

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VipPurchaseScreen(app: AppViewModel) {
    // LocalActivity.current is nullable, and every payment button below is disabled while no
    // Activity is available, because the purchase call needs one.
    val activity = LocalActivity.current
    val catalog = app.vipCatalog.value
    val status = app.vipStatus.value
    val uriHandler = LocalUriHandler.current
    // Turned into a set so the "wechat" and "alipay" checks are membership tests; duplicate
    // channel entries collapse into one.
    val domesticChannels = catalog.domesticChannels.toSet()
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(8.dp))
        // remember(app) keeps the same click lambda across recompositions until app changes, so
        // the header is not handed a new callback each time.
        PageHeader("VIP 会员", "MEMBERSHIP", "VIP", now = app.currentTime(), onParentClick = remember(app) { { app.openParentProfile() } })
        SectionTitle("PARENT ONLY", "把更多成长工具留给家庭")
        Text(
            "VIP 只能由家长购买。已绑定管理员家长的孩子，会自动使用家长的有效 VIP 资格。",
            color = yeMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(15.dp))
        YeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge shows a check mark while app.vipIsActive is true and a star otherwise.
                Text(
                    if (app.vipIsActive) "✓" else "✦",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = yeBrandDeep,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(yeLayer)
                        .padding(8.dp),
                    textAlign = TextAlign.Center
                )
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(
                        if (app.vipIsActive) "VIP 已生效" else "当前未开通 VIP",
                        color = yeInk,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // sourceLabel is shown as is, so the status object decides where the VIP right
                    // comes from, for example the parent's own purchase.
                    Text(status.sourceLabel, color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    // A null expiry label drops this line. The exact value "长期有效" is printed
                    // unchanged; any other value X becomes "有效期至 X".
                    app.vipExpiryLabel?.let { expiry ->
                        Text(
                            if (expiry == "长期有效") expiry else "有效期至 $expiry",
                            color = yeBrandDeep,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                }
            }
        }

        // The checks run in order: a disabled catalog shows its notice even if products exist, and
        // products are listed only when the catalog is enabled and the product list is not empty.
        if (!catalog.enabled) {
            VipNoticeCard("VIP 购买暂未开放，请稍后再试。")
        } else if (catalog.products.isEmpty()) {
            VipNoticeCard("VIP 商品暂未配置，请联系管理员。")
        } else {
            Spacer(Modifier.height(12.dp))
            // Catalog order is kept; each product gets its own card followed by a 10 dp gap.
            catalog.products.forEach { product ->
                YeCard {
                    Text(product.title, color = yeInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(
                        product.description,
                        color = yeMuted,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier.padding(top = 5.dp)
                    )
                    // The length shown depends only on the key. A subscription whose key is
                    // exactly "annual" shows 365 days, any other subscription key shows 30 days,
                    // and a non-subscription shows a one-time, permanent purchase.
                    Text(
                        if (product.isSubscription) {
                            "手动续费 · ${if (product.key == "annual") "365 天" else "30 天"}"
                        } else {
                            "一次购买 · 长期有效"
                        },
                        color = yeBrandDeep,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 7.dp)
                    )
                    Row(
                        Modifier.fillMaxWidth().padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // priceCny is displayed as given, with no formatting, and its weight of 1
                        // pushes the payment buttons to the right edge.
                        Text(
                            product.priceCny,
                            color = yeBrandDeep,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // A channel button appears only when domestic payment is on for the
                        // catalog, the product allows it, and the channel is in the set. The
                        // lambda is remembered per activity, app and product, so each card's
                        // button keeps its own product.
                        if (catalog.domesticEnabled && product.domesticAvailable && "wechat" in domesticChannels) {
                            OliveButton(
                                "微信支付",
                                Modifier.width(92.dp),
                                enabled = activity != null,
                                onClick = remember(activity, app, product) {
                                    { activity?.let { app.startDomesticVipPurchase(it, product, "wechat") } }
                                }
                            )
                        }
                        if (catalog.domesticEnabled && product.domesticAvailable && "alipay" in domesticChannels) {
                            OliveButton(
                                "支付宝",
                                Modifier.width(92.dp),
                                enabled = activity != null,
                                onClick = remember(activity, app, product) {
                                    { activity?.let { app.startDomesticVipPurchase(it, product, "alipay") } }
                                }
                            )
                        }
                    }
                    // The warning appears when any of the three domestic conditions fails, so an
                    // enabled product with an empty channel list shows no buttons and this
                    // message.
                    if (!catalog.domesticEnabled || !product.domesticAvailable || domesticChannels.isEmpty()) {
                        Text(
                            "国内支付尚未配置，暂不能购买",
                            color = yeMuted,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }

        // Loading runs in the background, so new catalog or status data shows only after this
        // screen recomposes with the new values.
        SoftButton("↻  刷新 VIP 权益", Modifier.fillMaxWidth(), onClick = remember(app) { { app.loadVipPurchaseDataInBackground() } })

        Spacer(Modifier.height(14.dp))
        YeCard {
            Text("购买说明", color = yeInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                "Android 国内 APK 使用微信支付或支付宝 App 支付。月度和年度为手动续费，不会自动扣款；永久 VIP 为一次性支付。客户端支付返回只用于提示，服务端完成支付回调校验后才开通权益。",
                color = yeMuted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each link returns early when its URL is blank, so this row can hold zero to
                // three links.
                VipLegalLink("服务条款", catalog.termsUrl, uriHandler)
                VipLegalLink("隐私政策", catalog.privacyUrl, uriHandler)
                VipLegalLink("客服支持", catalog.supportUrl, uriHandler)
            }
        }
        PageFooter(app, "月度和年度 VIP 需要在到期前手动再次购买。", "parent.vip", GuidanceAudience.PARENT)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun VipNoticeCard(message: String) {
    // Modifier order matters here: the first padding sits outside the clip as a top margin, and
    // the last padding sits inside the rounded background as inner spacing.
    Text(
        message,
        color = yeMuted,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(yeLayer)
            .padding(14.dp)
    )
}

@Composable
private fun VipLegalLink(label: String, url: String, uriHandler: UriHandler) {
    // Links without a configured URL are not shown.
    if (url.isBlank()) return
    // remember is keyed on both the handler and the URL, so a changed URL gives a click lambda
    // that opens the new address.
    Text(
        label,
        color = yeBrandDeep,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clickable(onClick = remember(uriHandler, url) { { uriHandler.openUri(url) } })
    )
}
