/*
 * Renders the settings sub-pages: a keyboard-pack toggle list, a privacy text page and an
 * appearance picker in a bottom sheet. The pack list comes from a DAO flow, and each tap writes a
 * flipped copy of that pack back through the DAO. The privacy page turns one multi-line string
 * into headings, bullets and paragraphs line by line. The appearance sheet saves the tapped mode
 * to AppearanceStore and then closes. Each screen gets its colors and fonts once and passes them
 * to the shared title bar and switch, and routes system back to the same onBack as the on-screen
 * arrow.
 */
package ink.lss.meow.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.MeowDao
import kotlinx.coroutines.launch

// 三个二级页(键盘分组 / 隐私政策 / 外观主题)。

@Composable
fun SubPageTitleBar(cn: String, en: String, colors: PixelColors, fonts: PixelFonts, onBack: () -> Unit) {
    // Title row: a 44dp back tile on the left, and the Chinese title stacked over a small
    // accent-colored English subtitle.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    ) {
        // The tile calls the same onBack the screens give to BackHandler, so the arrow and system
        // back leave the page the same way.
        Box(
            modifier = Modifier
                .size(44.dp)
                .pixelCard(colors.card, colors.border)
                .pixelClickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = colors.text, modifier = Modifier.size(20.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(cn, color = colors.text, fontFamily = fonts.cn, fontSize = 20.sp)
            Text(en, color = colors.accent, fontFamily = fonts.en, fontSize = 8.sp)
        }
    }
}

/**
 * Display-only switch with no click handler; the parent row flips the value. The 3dp padding
 * leaves a 40x20dp inner area, so the 18dp thumb sits at the start when off and at the end when
 * on.
 */
@Composable
fun PixelSwitch(checked: Boolean, colors: PixelColors) {
    // The track is filled with grass when on and card2 when off; the thumb always uses the card
    // color.
    val trackColor = if (checked) colors.grass else colors.card2
    Box(
        modifier = Modifier
            .size(width = 46.dp, height = 26.dp)
            .background(trackColor, RoundedCornerShape(4.dp))
            .border(2.dp, colors.border, RoundedCornerShape(4.dp))
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(colors.card, RoundedCornerShape(2.dp))
                .border(2.dp, colors.border, RoundedCornerShape(2.dp))
        )
    }
}

/**
 * Lists every pack from the DAO with its enabled flag. There is no local toggle state: a tap
 * writes to the DAO, and the row changes only when observePacks emits the updated list.
 */
@Composable
fun KeyboardPacksScreen(dao: MeowDao, onBack: () -> Unit) {
    val colors = pixelColors()
    val fonts = rememberPixelFonts()
    val scope = rememberCoroutineScope()
    // Until the flow first emits, the list is empty, so the header reads 0/0 and no rows are
    // drawn.
    val packList by dao.observePacks().collectAsState(initial = emptyList())
    // 已启用的分组数
    val enabledCount = packList.count { it.isEnabled }
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Example: with 3 packs of which 2 are enabled, the subtitle reads "KEYBOARD  2/3 ON".
        SubPageTitleBar("键盘分组", "KEYBOARD  $enabledCount/${packList.size} ON", colors, fonts, onBack)
        // 说明开关语义的提示文字
        Text(
            "打开的分组会出现在键盘里, 可随时切换。",
            color = colors.textDim,
            fontFamily = fonts.cn,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 2.dp)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pixelCard(colors.card, colors.border)
            ) {
                // A 1dp divider goes before every row but the first, so n packs give n-1 dividers
                // inside one card.
                packList.forEachIndexed { i, pack ->
                    if (i > 0) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))
                    }
                    // The whole row is the tap target. It copies the pack with isEnabled negated
                    // and saves it in a coroutine from rememberCoroutineScope, which is cancelled
                    // once this screen leaves composition.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .pixelClickable { scope.launch { dao.updatePack(pack.copy(isEnabled = !pack.isEnabled)) } }
                            .padding(horizontal = 12.dp, vertical = 11.dp)
                    ) {
                        // The row label is the pack's packageName field, shown as stored.
                        Text(pack.packageName, color = colors.text, fontFamily = fonts.cn, fontSize = 14.sp)
                        Spacer(Modifier.weight(1f))
                        // The switch mirrors the stored flag of this emission, not a pending
                        // change.
                        PixelSwitch(pack.isEnabled, colors)
                    }
                }
            }
        }
    }
}

/**
 * Built once when the file is first loaded. trimIndent strips the shared leading whitespace and
 * lines() splits the text into a list. The "## " and "- " markers stay in the strings for
 * PrivacyScreen to read.
 */
private val PRIVACY_LINES = """
最后更新:2026年7月

## 概述
Meow 是一款颜文字收藏与输入工具,包含主应用和自定义键盘。我们高度重视您的隐私——本应用的全部数据都仅保存在您的设备上。

## 我们不收集的数据
- 不收集任何个人身份信息
- 不收集或上传您的键盘输入内容
- 不收集您的位置信息
- 不收集您的联系人信息
- 不访问您的相机、相册或麦克风
- 不包含任何分析、广告或第三方追踪 SDK

## 本地存储的数据
为了让本应用正常工作,以下数据仅保存在您设备本地的数据库中,并在主应用与 Meow 键盘之间共享:
- 您收藏、新建或拼装的颜文字
- 表情包及其显示设置
- 最近使用、收藏标记、使用次数等本地统计
- 外观主题等偏好设置
这些数据不会离开您的设备,我们也无法访问。

## 键盘
Meow 键盘不申请网络权限,在技术上无法将您输入或选择的内容发送到任何服务器。键盘仅从设备本地读取您的颜文字数据,用于展示与输入。

## 网络
当前版本不进行任何网络请求,不向任何服务器发送数据。

## 第三方
本应用不集成任何第三方分析、广告或数据共享服务。

## 儿童隐私
本应用不收集任何人的个人信息,也不面向 13 岁以下儿童收集任何个人信息。

## 数据删除
所有数据都存储在设备本地。删除 Meow 应用即会一并删除其全部本地数据。备份文件由您自行保管,删除应用不会删除您导出的备份。

## 政策更新
若未来新增功能涉及数据离开设备,我们会更新本政策,并在应用内予以说明。

## 联系我们
如对本隐私政策有任何疑问,请邮件联系:contact@app.example
""".trimIndent().lines()

@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    val colors = pixelColors()
    val fonts = rememberPixelFonts()
    // System back leaves the page the same way as the title bar's arrow.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SubPageTitleBar("隐私政策", "PRIVACY", colors, fonts, onBack)
        // Only this inner column scrolls, so the title bar stays fixed while the policy text moves
        // under it.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pixelCard(colors.card, colors.border)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each line is matched in this order: heading, bullet, blank, plain paragraph. A
                // line "## X" becomes heading X with an accent bar, a line "- Y" becomes a dot
                // followed by Y, and any other non-blank line becomes dim body text.
                PRIVACY_LINES.forEach { line ->
                    when {
                        // The 6dp top padding adds to the card's 10dp item spacing, so headings
                        // stand further from the text above them.
                        line.startsWith("## ") -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.padding(top = 6.dp)
                        ) {
                            Box(Modifier.size(width = 4.dp, height = 16.dp).background(colors.accent))
                            Text(line.removePrefix("## "), color = colors.text, fontFamily = fonts.cn, fontSize = 16.sp)
                        }
                        // Top alignment keeps the dot on the first line when a long bullet wraps.
                        line.startsWith("- ") -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            Text("·", color = colors.accent, fontFamily = fonts.cn, fontSize = 13.sp)
                            Text(line.removePrefix("- "), color = colors.textDim, fontFamily = fonts.cn, fontSize = 13.sp, lineHeight = 20.sp)
                        }
                        // Blank lines emit nothing, so the gaps between blocks come only from
                        // spacedBy(10.dp) and the heading padding.
                        line.isBlank() -> Unit
                        else -> Text(line, color = colors.textDim, fontFamily = fonts.cn, fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
            }
        }
    }
}

// 外观主题底部抽屉:选中一项后保存并关闭。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceSheet(onDismiss: () -> Unit) {
    val colors = pixelColors()
    val fonts = rememberPixelFonts()
    // The context is read here during composition because CompositionLocal values can't be read
    // inside the click lambda, and AppearanceStore.set needs it.
    val ctx = LocalContext.current
    // onDismissRequest covers swipe-down and taps outside the sheet; choosing a row calls the same
    // onDismiss after saving.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.bg
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("外观主题", color = colors.text, fontFamily = fonts.cn, fontSize = 20.sp)
                Text("APPEARANCE", color = colors.accent, fontFamily = fonts.en, fontSize = 8.sp)
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pixelCard(colors.card, colors.border)
            ) {
                // Rows follow the order in AppearanceMode.ordered, with the same
                // first-row-excluded divider rule as the pack list.
                AppearanceMode.ordered.forEachIndexed { i, mode ->
                    if (i > 0) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))
                    }
                    // The check mark shows only on the row whose mode equals AppearanceStore.mode
                    // at composition time.
                    val selected = AppearanceStore.mode == mode
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .pixelClickable {
                                // The mode is saved before onDismiss, so the choice is stored even
                                // if dismissing removes this sheet right away. Tapping the current
                                // mode saves it again and closes the sheet.
                                AppearanceStore.set(ctx, mode)
                                onDismiss()
                            }
                            .padding(horizontal = 12.dp, vertical = 13.dp)
                    ) {
                        Text(mode.displayName, color = colors.text, fontFamily = fonts.cn, fontSize = 14.sp)
                        Spacer(Modifier.weight(1f))
                        if (selected) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = null,
                                tint = colors.accent,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
