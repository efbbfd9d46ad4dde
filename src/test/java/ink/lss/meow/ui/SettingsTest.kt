/*
 * Drives the settings screen of MainActivity: the appearance theme, checked by reading a rendered
 * pixel, keyboard pack toggles, backup export and both import modes, and rows that leave for the
 * privacy page or for system and store pages. Robolectric shadows capture the started intents and
 * feed picker results back, so no real chooser or document picker runs. openSettings waits for the
 * seed and opens settings before each test, and FreshInstall wraps the compose rule. Store effects
 * are checked through appDao.
 */
package ink.lss.meow.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ink.lss.meow.FreshInstall
import ink.lss.meow.MainActivity
import ink.lss.meow.appDao
import ink.lss.meow.awaitSeed
import ink.lss.meow.shown
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class SettingsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshInstall()).around(rule)

    @Before
    fun openSettings() {
        rule.awaitSeed()
        rule.onNodeWithText("设置").performClick()
    }

    /**
     * Draws the whole window into a bitmap and reads the centre pixel with alpha masked off, so it
     * compares as 0xRRGGBB; real drawing needs the NATIVE graphics mode set on the test below.
     */
    private fun backgroundPixel(): Int {
        val decor = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        return bitmap.getPixel(decor.width / 2, decor.height / 2) and 0xFFFFFF
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkAppearanceAppliesAtOnceAndSurvivesARestart() {
        // Expected light background; the dark choice must change it without a restart.
        assertEquals(0xF3F0E7, backgroundPixel())
        rule.onNodeWithText("外观主题").performClick()
        rule.onNodeWithText("深色").performClick()
        rule.waitForIdle()
        assertEquals(0x2C2C40, backgroundPixel())

        // A new process reads the saved choice.
        AppearanceStore::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(AppearanceStore, false)
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("深色").assertExists()
        rule.onNodeWithText("外观主题").performClick()
        rule.onNodeWithText("浅色").performClick()
        rule.waitForIdle()
        assertEquals(0xF3F0E7, backgroundPixel())
    }

    @Test
    fun keyboardPacksSwitchAndTheCountersFollow() {
        // Enabled packs over total, 3 of 3 after seeding.
        rule.waitUntil(10_000) { rule.shown("3/3") }
        rule.onNodeWithText("键盘显示的分组").performClick()
        rule.waitUntil(10_000) { rule.shown("KEYBOARD  3/3 ON") }
        rule.onNodeWithText("猫猫").performClick()
        rule.waitUntil(10_000) { rule.shown("KEYBOARD  2/3 ON") }
        // Switching the chip off is stored as isEnabled false on the single pack with that name.
        assertEquals(listOf(false), runBlocking { appDao.allPacks() }.filter { it.packageName == "猫猫" }.map { it.isEnabled })
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitUntil(10_000) { rule.shown("2/3") }
    }

    /**
     * Stands in for the document picker: checks that the button asked for ACTION_OPEN_DOCUMENT,
     * then replies RESULT_OK with the file's uri.
     */
    private fun pickFile(button: String, file: File) {
        rule.onNodeWithText(button).performClick()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun backupExportsSharesAndImportsInBothModes() {
        rule.onNodeWithText("备份与恢复").performClick()
        rule.onNodeWithText("导出备份").performClick()
        var started: Intent? = null
        // Export runs asynchronously, so this polls until an activity has been started.
        rule.waitUntil(10_000) { started = shadowOf(rule.activity).nextStartedActivity; started != null }
        val chooser = started!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("ink.lss.meow.fileprovider", uri.authority)
        // Maps the content uri's last segment back to the file in the cache "backups" directory.
        val file = File(File(rule.activity.cacheDir, "backups"), uri.lastPathSegment!!)
        assertTrue(file.name.startsWith("Meow-backup-") && file.exists())
        rule.onNodeWithText("已导出: ${file.name}").assertExists()

        pickFile("合并导入", file)
        // Merging the unchanged export adds nothing and skips all 12 items.
        rule.waitUntil(10_000) { rule.shown("导入完成: 新建分组 0 · 新增 0 · 合并 0 · 跳过 12") }

        val gone = runBlocking { appDao.allItems() }.first()
        runBlocking { appDao.deleteItem(gone.id) }
        // After one item is deleted, the overwrite import rebuilds 3 packs and 12 items, restoring
        // the deleted id.
        pickFile("覆盖导入", file)
        rule.waitUntil(10_000) { rule.shown("导入完成: 新建分组 3 · 新增 12 · 合并 0 · 跳过 0") }
        assertTrue(runBlocking { appDao.allItems() }.any { it.id == gone.id })

        val bad = File(rule.activity.cacheDir, "notes.txt").apply { writeText("hello") }
        // A file that is not a backup shows an error and leaves the count at 12.
        pickFile("覆盖导入", bad)
        rule.waitUntil(10_000) { rule.shown("无法读取备份文件") }
        assertEquals(12, runBlocking { appDao.itemCount() })
    }

    @Test
    fun otherRowsOpenPrivacyAndSystemPagesAndShowTheVersion() {
        // The version text appears in two places.
        rule.onAllNodesWithText("v1.0.0").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        rule.onNodeWithText("隐私政策").performClick()
        rule.onNodeWithText("PRIVACY").assertExists()
        rule.onNodeWithText("概述").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("SETTINGS").assertExists()

        rule.onNodeWithText("键盘扩展").performClick()
        // This row opens the system input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("给我们评分").performClick()
        val rate = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // Rating opens the app's store page through a market uri.
        assertEquals("market://details?id=ink.lss.meow", rate.dataString)
        rule.onNodeWithText("SETTINGS").assertExists()
    }
}
