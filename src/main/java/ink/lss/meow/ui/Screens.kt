/*
 * Builds three Compose screens over a MeowDao: a grid of favourite kaomoji, a keyword search, and
 * a settings hub. Favourites come from a DAO flow collected as state, while search results are a
 * plain list that is refilled whenever the query changes or an item in it is touched. Both grids
 * keep the picked item in local state and open a KaomojiDetailSheet for it, sending copy,
 * favourite and tag actions to suspend calls run in the screen's coroutine scope. Settings swaps
 * its whole content for a sub screen, chosen by a SettingsSub value held in local state. The
 * internal helpers at the end read or write state holders passed in by the caller.
 */
package ink.lss.meow.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MojiItemEntity
import kotlinx.coroutines.launch

// ============ 收藏页 ============

@Composable
fun FavoritesScreen(dao: MeowDao) {
    val c = pixelColors()
    val fonts = rememberPixelFonts()
    val scope = rememberCoroutineScope()
    // Until the flow's first emission this is the empty initial list, so the empty-state branch
    // can show briefly even when favourites exist.
    val favorites by dao.observeFavorites().collectAsState(initial = emptyList())
    // Holds the item whose detail sheet is open; null means no sheet, and the sheet's onDismiss
    // resets it to null.
    var selected by remember { mutableStateOf<MojiItemEntity?>(null) }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 标题
        Column(modifier = Modifier.padding(top = 12.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(text = "收藏", color = c.text, fontSize = 24.sp, fontFamily = fonts.cn)
            Text(text = "FAVORITES", color = c.accent, fontSize = 9.sp, fontFamily = fonts.en)
        }
        // 副标题条
        Row(
            modifier = Modifier.fillMaxWidth().pixelCard(c.card2, c.border).padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(30.dp).pixelCard(c.tagPalette[5], c.border, false), contentAlignment = Alignment.Center) {
                Text(text = "♥", color = c.text, fontSize = 13.sp, fontFamily = fonts.kaomoji)
            }
            Text(text = "已收藏", color = c.text, fontSize = 14.sp, fontFamily = fonts.cn)
            // Follows the size of the collected list, so the count changes with every emission
            // from observeFavorites.
            Text(text = favorites.size.toString(), color = c.accent, fontSize = 13.sp, fontFamily = fonts.en)
            Text(text = "个颜文字", color = c.text, fontSize = 14.sp, fontFamily = fonts.cn)
        }
        Spacer(Modifier.height(14.dp))
        if (favorites.isEmpty()) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = "(´･ω･`)", color = c.textDim, fontSize = 26.sp, fontFamily = fonts.kaomoji)
                Text(text = "在图鉴或键盘里收藏颜文字", color = c.textDim, fontSize = 12.sp, fontFamily = fonts.cn)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(end = 3.dp, bottom = 3.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys are item ids, so a card keeps its identity when the list reorders;
                // LazyVerticalGrid requires these keys to be unique.
                items(favorites, key = { it.id }) { item ->
                    KaomojiCard(item, c, fonts) { selected = item }
                }
            }
        }
    }
    selected?.let { item ->
        val liveState = remember(item.id) { dao.observeItem(item.id) }.collectAsState(item)
        val live by liveState
        // If the observed item comes back null, the sheet falls back to the snapshot taken at
        // selection. The three action callbacks always receive that snapshot `item`, not `live`.
        KaomojiDetailSheet(live ?: item, c, fonts, onCopy = { scope.launch { dao.touch(item) } },
            onToggleFavorite = { scope.launch { toggleFavoriteItem(dao, item) } },
            onTagsChanged = { tags -> scope.launch { updateFavoriteTags(dao, item, tags, liveState) } },
            onDismiss = { selected = null })
    }
}

// ============ 搜索页 ============

@Composable
fun SearchScreen(dao: MeowDao, onBack: () -> Unit) {
    val c = pixelColors()
    val fonts = rememberPixelFonts()
    val scope = rememberCoroutineScope()
    // The query and results are kept as MutableState objects, not only as delegates, so they can
    // be handed to the helper calls below.
    val queryState = remember { mutableStateOf("") }
    val resultsState = remember { mutableStateOf<List<MojiItemEntity>>(emptyList()) }
    var query by queryState
    var results by resultsState
    var selected by remember { mutableStateOf<MojiItemEntity?>(null) }

    // The effect is keyed on query, so each edit cancels a search still running for the old text
    // and only the latest query sets results. A blank query clears results without a DAO call;
    // otherwise edge spaces are trimmed, so " 猫 " searches "猫".
    LaunchedEffect(query) {
        results = if (query.isBlank()) emptyList() else dao.search(query.trim())
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 搜索栏
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(44.dp).pixelCard(c.card, c.border).pixelClickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, modifier = Modifier.size(20.dp), tint = c.text)
            }
            Box(modifier = Modifier.weight(1f).height(44.dp).pixelCard(c.card, c.border).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only for an empty string; a query of spaces hides it but
                // gives no results and no count line.
                if (query.isEmpty()) Text(text = "搜索关键词, 如: 开心 猫 …", color = c.textDim, fontSize = 14.sp, fontFamily = fonts.cn)
                BasicTextField(value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = c.text, fontSize = 14.sp, fontFamily = fonts.cn),
                    singleLine = true)
            }
        }
        // The count line uses the same blank test as the search effect, so it appears exactly when
        // a search was run.
        if (query.isNotBlank()) {
            Text(text = "RESULTS  ${results.size}", color = c.accent, fontSize = 9.sp, fontFamily = fonts.en, modifier = Modifier.padding(bottom = 10.dp))
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(end = 3.dp, bottom = 3.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(results, key = { it.id }) { item ->
                KaomojiCard(item, c, fonts) { selected = item }
            }
        }
    }
    selected?.let { picked ->
        // Prefer the refreshed copy from the current results
        val item = results.firstOrNull { it.id == picked.id } ?: picked
        KaomojiDetailSheet(item, c, fonts, onCopy = {
            scope.launch {
                dao.touch(item)
                // Runs the search again after touch so that the visible list reflects what touch
                // changed. It uses the query as it stands when the coroutine runs.
                results = dao.search(query.trim())
            }
        },
            onToggleFavorite = { scope.launch { toggleFavoriteAndSearch(dao, item, queryState, resultsState) } },
            onTagsChanged = { tags -> scope.launch { updateTagsAndSearch(dao, item, tags, queryState, resultsState) } },
            onDismiss = { selected = null })
    }
}

// ============ 设置页 ============

@Composable
fun SettingsScreen(dao: MeowDao) {
    val c = pixelColors()
    val fonts = rememberPixelFonts()
    val context = LocalContext.current
    // Any value other than NONE replaces the whole settings list with that sub screen, and each
    // sub screen's onBack resets this to NONE.
    var sub by remember { mutableStateOf(SettingsSub.NONE) }
    var showAppearance by remember { mutableStateOf(false) }

    when (sub) {
        SettingsSub.BACKUP -> BackupScreen(dao, onBack = { sub = SettingsSub.NONE })
        SettingsSub.PACKS -> KeyboardPacksScreen(dao, onBack = { sub = SettingsSub.NONE })
        SettingsSub.PRIVACY -> PrivacyScreen(onBack = { sub = SettingsSub.NONE })
        SettingsSub.NONE -> {
            // Collected only while the list branch is composed, so opening a sub screen stops the
            // collection and returning starts it again.
            val packs by dao.observePacks().collectAsState(initial = emptyList())
            // Read once per composition of this branch; a null versionName or any thrown error
            // gives "?".
            val version = remember { try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?" } catch (_: Throwable) { "?" } }
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                        Text(text = "SETTINGS", color = c.text, fontSize = 16.sp, fontFamily = fonts.en)
                        Text(text = "设 置", color = c.textDim, fontSize = 13.sp, fontFamily = fonts.cn)
                    }
                    Spacer(Modifier.weight(1f))
                    Box(
                        modifier = Modifier.pixelCard(c.accent, c.border).padding(horizontal = 10.dp, vertical = 6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(text = "v$version", color = c.accentText, fontSize = 9.sp, fontFamily = fonts.en)
                    }
                }

                SettingsSection("APPEARANCE", "外观", c, fonts) {
                    SettingsRow("外观主题", AppearanceStore.mode.displayName, c, fonts) { showAppearance = true }
                }

                SettingsSection("KEYBOARD", "键盘", c, fonts) {
                    // Opens the system input-method settings screen so the user can enable the
                    // keyboard.
                    SettingsRow("键盘扩展", "系统输入法设置", c, fonts) { context.startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS)) }
                    SettingsDivider(c)
                    // Shows enabled packs over all packs; for example, 3 enabled out of 5 gives
                    // "3/5".
                    SettingsRow("键盘显示的分组", "${packs.count { it.isEnabled }}/${packs.size}", c, fonts) { sub = SettingsSub.PACKS }
                }

                SettingsSection("DATA", "数据", c, fonts) {
                    SettingsRow("备份与恢复", ".meowbackup", c, fonts) { sub = SettingsSub.BACKUP }
                }

                SettingsSection("ABOUT", "关于", c, fonts) {
                    SettingsRow("隐私政策", "", c, fonts) { sub = SettingsSub.PRIVACY }
                    SettingsDivider(c)
                    SettingsRow("给我们评分", "", c, fonts) {
                        // runCatching discards the ActivityNotFoundException that startActivity
                        // throws when nothing handles the market: URI, so the tap then does
                        // nothing.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))) }
                    }
                    SettingsDivider(c)
                    // The click handler is empty, so this row only displays the version.
                    SettingsRow("版本", "v$version", c, fonts) {}
                }
            }
            // The appearance sheet belongs to the list branch only; its dismiss callback clears
            // the flag.
            if (showAppearance) AppearanceSheet { showAppearance = false }
        }
    }
}

@Composable
private fun SettingsDivider(c: PixelColors) {
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
}

@Composable
private fun SettingsSection(title: String, subtitle: String, c: PixelColors, fonts: PixelFonts, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = title, color = c.text, fontSize = 10.sp, fontFamily = fonts.en)
            Text(text = subtitle, color = c.textDim, fontSize = 12.sp, fontFamily = fonts.cn)
        }
        Column(
            modifier = Modifier.fillMaxWidth().pixelCard(c.card, c.border),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content
        )
    }
}

@Composable
private fun SettingsRow(title: String, value: String, c: PixelColors, fonts: PixelFonts, onClick: () -> Unit) {
    // The clickable modifier comes before the padding, so the touch area includes the 12 and 13 dp
    // padding around the text.
    Row(
        modifier = Modifier.fillMaxWidth().pixelClickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = c.text, fontSize = 14.sp, fontFamily = fonts.cn)
        Spacer(Modifier.weight(1f))
        // The Spacer's weight pushes this value text to the row's end; an empty string leaves the
        // right side blank.
        Text(text = value, color = c.textDim, fontSize = 12.sp, fontFamily = fonts.cn)
    }
}

/**
 * Assigns the holder's value; as with any MutableState write, composables that read it are
 * recomposed.
 */
internal fun setFavoritesDetail(state: MutableState<MojiItemEntity?>, value: MojiItemEntity?) {
    state.value = value
}

/**
 * Returns the holder's current value; reading it inside a composable subscribes that composable to
 * later changes.
 */
internal fun readFavoritesCurrent(state: State<MojiItemEntity?>) = state.value

internal fun setSearchDetail(state: MutableState<MojiItemEntity?>, value: MojiItemEntity?) {
    state.value = value
}

/**
 * Returns the raw query, untrimmed, including any surrounding spaces.
 */
internal fun searchScreenQuery(state: MutableState<String>) = state.value

/**
 * Replaces the whole results list in one assignment rather than changing items one by one.
 */
internal fun setSearchResults(state: MutableState<List<MojiItemEntity>>, value: List<MojiItemEntity>) {
    state.value = value
}
