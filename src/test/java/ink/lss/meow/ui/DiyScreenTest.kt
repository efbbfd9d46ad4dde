/*
 * Drives the DIY LAB screen of MainActivity: picking parts into slots, clearing a slot from its
 * tag, undo and redo, typed and symbol input, templates and random generation, and saving the
 * result into a new pack and then an existing one. FreshInstall wraps the compose rule, and
 * openDiy runs before every test, waiting for the seed and switching to the DIY tab. The helpers
 * locate nodes by text or by position among clickable nodes, so the tests depend on the screen's
 * layout order. Saved results are checked against the rows read back through appDao.
 */
package ink.lss.meow.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ink.lss.meow.FreshInstall
import ink.lss.meow.MainActivity
import ink.lss.meow.appDao
import ink.lss.meow.awaitInSheet
import ink.lss.meow.awaitSeed
import ink.lss.meow.shown
import ink.lss.meow.data.SlotKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class DiyScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshInstall()).around(rule)

    @Before
    fun openDiy() {
        rule.awaitSeed()
        rule.onNodeWithText("DIY").performClick()
        rule.onNodeWithText("DIY LAB").assertExists()
    }

    /**
     * Asserts only that some node shows the text.
     */
    private fun preview(text: String) = rule.onNodeWithText(text).assertExists()

    /** The parts grid comes after the slot tags: its chip is the last node with that text. */
    private fun pick(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /**
     * Undo and redo are the first two clickable nodes; the getters query again on each use, so
     * they follow recomposition.
     */
    private val undo get() = rule.onAllNodes(hasClickAction())[0]
    private val redo get() = rule.onAllNodes(hasClickAction())[1]

    @Test
    fun partsFillTheSlotsInTurnAndATagClearsItsSlot() {
        // An empty editor shows this placeholder, with save, undo and redo all disabled.
        rule.onNodeWithText("( ´ ω ` )").assertExists()
        rule.onAllNodesWithText("加入图鉴")[0].assertIsNotEnabled()
        undo.assertIsNotEnabled()
        redo.assertIsNotEnabled()
        // Each pick fills the next slot, so six parts build "(◕‿◕)ﾉ".
        listOf("(", "◕", "‿", "◕", ")", "ﾉ").forEach(::pick)
        preview("(◕‿◕)ﾉ")
        rule.onAllNodesWithText("加入图鉴")[0].assertIsEnabled()

        // The first "ﾉ" node is the slot tag; clicking it clears that slot.
        rule.onAllNodesWithText("ﾉ")[0].performClick()
        preview("(◕‿◕)")
        undo.performClick()
        preview("(◕‿◕)ﾉ")
        redo.performClick()
        preview("(◕‿◕)")
        redo.assertIsNotEnabled()
        // Seven undos cover the six picks plus the clear, emptying the history and bringing the
        // placeholder back.
        repeat(7) { undo.performClick() }
        undo.assertIsNotEnabled()
        rule.onNodeWithText("( ´ ω ` )").assertExists()
    }

    @Test
    fun typedTextAndSymbolsGoIntoTheSelectedSlot() {
        rule.onNodeWithText("键盘").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("ᕦ(")
        rule.onNodeWithText("设为").performClick()
        // Typed text moves on to the next slot; a symbol stays in the selected one.
        rule.onNodeWithText("符号").performClick()
        pick("★")
        pick("♪")
        // The second symbol replaces the first in the same slot, so only ♪ shows.
        preview("ᕦ(♪")
        // Selecting the mouth slot by its tag sends the next symbol there.
        rule.onNodeWithText(SlotKind.MOUTH.displayName).performClick()
        pick("✿")
        preview("ᕦ(♪✿")
    }

    @Test
    fun randomAndTemplatesFillTheEditor() {
        rule.onNodeWithText("小熊").performClick()
        preview("ʕ・ω・ʔ")
        rule.onNodeWithText("随机生成").performClick()
        val lib = ink.lss.meow.data.DiyLibrary(rule.activity)
        // Builds every string the random button could produce: each part of each slot kind except
        // ACCESSORY, joined in entry order, so two kinds with 3 and 4 parts would give 12
        // candidates.
        val possible = SlotKind.entries.filter { it != SlotKind.ACCESSORY }
            .fold(listOf("")) { acc, kind -> acc.flatMap { p -> lib.parts(kind).map { p + it.text } } }
        rule.waitForIdle()
        assertTrue(possible.any { rule.shown(it) })
    }

    @Test
    fun savingStoresTheKaomojiInANewPackThenInAnExistingOne() {
        rule.onNodeWithText("微笑").performClick()
        // The first button opens the save sheet; the sheet's own save button is the last node with
        // that text.
        rule.onAllNodesWithText("加入图鉴")[0].performClick()
        // No pack chosen and no name: the sheet's save does nothing.
        rule.onAllNodesWithText("加入图鉴").onLast().assertIsNotEnabled()
        // Field 0 takes the pack name and field 1 the keywords; the trailing full-width comma
        // yields no empty keyword.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("我的作品")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("微笑, 圆脸，")
        rule.onAllNodesWithText("加入图鉴").onLast().performClick()
        // 12 seeded items plus this one make 13, and the editor then returns to its placeholder.
        rule.waitUntil(10_000) { runBlocking { appDao.itemCount() } == 13 }
        rule.waitUntil(10_000) { rule.shown("( ´ ω ` )") }

        val dao = appDao
        val saved = runBlocking { dao.allItems() }.single { it.isDiy }
        val pack = runBlocking { dao.allPacks() }.single { it.id == saved.packId }
        assertEquals("我的作品", pack.packageName)
        assertEquals("user", pack.source)
        // The new pack follows the three seeded packs; the item is first in it and takes dex
        // number 13.
        assertEquals(3, pack.order)
        assertEquals("(◕‿◕)", saved.text)
        assertEquals(listOf("微笑", "圆脸"), saved.keywords)
        assertEquals(0, saved.order)
        assertEquals(13, saved.dexNumber)
        assertEquals(listOf(saved.id), runBlocking { dao.search("圆脸") }.map { it.id })

        // The dex shows the DIY chip and the new pack.
        rule.onNodeWithText("图鉴").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("DIY").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("我的作品").assertExists()

        // The last "DIY" node leads back to the lab, where a template is picked again.
        rule.onAllNodesWithText("DIY").onLast().performClick()
        rule.onNodeWithText("大哭").performClick()
        rule.onNodeWithText("加入图鉴").performClick()
        // Choosing the existing pack appends the second item with order 1 and dex number 14.
        rule.awaitInSheet("我的作品")
        rule.onNodeWithText("我的作品").performClick()
        rule.onAllNodesWithText("加入图鉴").onLast().performClick()
        rule.waitUntil(10_000) { runBlocking { dao.itemCount() } == 14 }
        val second = runBlocking { dao.itemsForPack(pack.id) }
        assertEquals(listOf("(◕‿◕)", "(╥﹏╥)"), second.map { it.text })
        assertEquals(listOf(0, 1), second.map { it.order })
        assertEquals(14, second[1].dexNumber)
    }
}
