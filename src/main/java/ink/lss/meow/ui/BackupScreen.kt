/*
 * Renders the backup and restore screen. The import mode lives in Compose state and is set by each
 * import button just before the shared document picker opens. The picker's callback reads that
 * mode when a file comes back. Export and import both run on the composition's coroutine scope,
 * and each writes its outcome into one status string shown at the bottom. The BackupManager is
 * created once per composition, and the database handle comes from the caller.
 */
package ink.lss.meow.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import ink.lss.meow.data.BackupCodec
import ink.lss.meow.data.BackupManager
import ink.lss.meow.data.MeowDao
import kotlinx.coroutines.launch

// 备份与恢复: 导出 .meowbackup 并分享; 从文件合并或覆盖导入, 之后显示摘要或错误信息。
@Composable
fun BackupScreen(dao: MeowDao, onBack: () -> Unit) {
    val colors = pixelColors()
    val fonts = rememberPixelFonts()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one manager instead of building a new one each time.
    val manager = remember { BackupManager(context) }
    // Starts as MERGE, but each import button overwrites it right before launching the picker, so
    // the callback sees the mode of the button that was tapped.
    var mode by remember { mutableStateOf(BackupManager.Mode.MERGE) }
    // An empty string means nothing has run yet, and it hides the status line.
    var status by remember { mutableStateOf("") }
    // OpenDocument gives a null uri when the user leaves the picker without choosing a file; the
    // callback then does nothing and the status is left as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // The try is an expression: either the summary line or the error message becomes the
            // status. Only BackupCodec.BackupException is turned into text here.
            status = try {
                val s = manager.import_(uri, mode, dao)
                "导入完成: 新建分组 ${s.packsCreated} · 新增 ${s.itemsInserted} · 合并 ${s.itemsMerged} · 跳过 ${s.itemsSkipped}"
            } catch (e: BackupCodec.BackupException) {
                // Used when the exception carries no message.
                e.message ?: "导入失败"
            }
        }
    }
    // Routes the system back gesture to the same callback as the title bar.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SubPageTitleBar("备份与恢复", "BACKUP", colors, fonts, onBack)
        BackupButton("导出备份", colors, fonts) {
            scope.launch {
                // exportToCache is a suspend call, so the share intent is built only after the
                // file has been written.
                val file = manager.exportToCache(dao)
                // The authority "<packageName>.fileprovider" must match a FileProvider declared
                // for this package, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                val send = Intent(Intent.ACTION_SEND).setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Set before the chooser starts, so the file name is already on screen when the
                // user returns.
                status = "已导出: ${file.name}"
                context.startActivity(Intent.createChooser(send, "分享备份"))
            }
        }
        BackupButton("合并导入", colors, fonts) { mode = BackupManager.Mode.MERGE; picker.launch(arrayOf("*/*")) }
        BackupButton("覆盖导入", colors, fonts) { mode = BackupManager.Mode.REPLACE; picker.launch(arrayOf("*/*")) }
        Text("合并: 保留现有内容, 补上备份里没有的; 覆盖: 清空后换成备份的内容。", color = colors.textDim, fontFamily = fonts.cn, fontSize = 12.sp)
        if (status.isNotEmpty()) Text(status, color = colors.text, fontFamily = fonts.cn, fontSize = 13.sp)
    }
}

/**
 * A full-width, 48dp-tall clickable pixel card with its label centred; used by the screen's three
 * action buttons.
 */
@Composable
private fun BackupButton(text: String, colors: PixelColors, fonts: PixelFonts, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(48.dp).pixelCard(colors.card, colors.border).pixelClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colors.text, fontFamily = fonts.cn, fontSize = 14.sp)
    }
}
