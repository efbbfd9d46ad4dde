/*
 * Drives MainActivity under Robolectric through the kaomoji dex: the full listing and its pack and
 * DIY filter chips, the item sheet's copy, favourite and tag actions, reorder-mode drags and
 * deletes, and search. Each test checks the Compose semantics tree and also reads the Room rows
 * back through appDao, so a UI action passes only once the stored data matches it. The RuleChain
 * puts FreshInstall outside the compose rule, and every test calls awaitSeed before it touches the
 * screen. Store writes reach the screen asynchronously, so most checks poll with waitUntil for up
 * to 10 seconds instead of asserting at once.
 */
package ink.lss.meow.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import ink.lss.meow.FreshInstall
import ink.lss.meow.MainActivity
import ink.lss.meow.appDao
import ink.lss.meow.awaitInSheet
import ink.lss.meow.awaitSeed
import ink.lss.meow.data.MojiItemEntity
import ink.lss.meow.headerButton
import ink.lss.meow.shown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class DexScreenTest {
    /**
     * Not annotated as a rule itself: it is applied only through chain, so FreshInstall wraps the
     * activity launch.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule's setup runs before the activity starts and its teardown after the activity
     * closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshInstall()).around(rule)

    /**
     * Blocks the test thread on the DAO read; single throws on zero or several matches, so the
     * lookup also checks that the text is unique.
     */
    private fun item(text: String) = runBlocking { appDao.allItems().single { it.text == text } }

    @Test
    fun dexShowsEveryKaomojiAndFiltersByPackAndDiy() {
        rule.awaitSeed()
        rule.onNodeWithText("KAOMOJI DEX  No.012").assertExists()
        // The !! makes an item with null text fail the test instead of being skipped.
        runBlocking { appDao.allItems() }.forEach { rule.onNodeWithText(it.text!!).assertExists() }
        // Before any DIY item exists there is one "DIY" node; inserting one below brings the count
        // to two.
        assertEquals(1, rule.onAllNodesWithText("DIY").fetchSemanticsNodes().size)

        rule.onNodeWithText("猫猫").performClick()
        rule.waitForIdle()
        assertTrue(rule.shown("ฅ^•ﻌ•^ฅ"))
        assertFalse(rule.shown("(＾▽＾)"))

        val cat = item("ฅ^•ﻌ•^ฅ")
        // Written straight to the DAO, bypassing the UI; 13 is the dex number after the header's
        // No.012.
        runBlocking { appDao.insertItem(MojiItemEntity(id = "diy", text = "(ᵔᴥᵔ)", isDiy = true, packId = cat.packId, dexNumber = 13)) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("DIY").fetchSemanticsNodes().size == 2 }
        // Clicking the first of the two "DIY" nodes narrows the grid to DIY items, as the next two
        // assertions check.
        rule.onAllNodesWithText("DIY")[0].performClick()
        rule.waitForIdle()
        assertTrue(rule.shown("(ᵔᴥᵔ)"))
        assertFalse(rule.shown("ฅ^•ﻌ•^ฅ"))
    }

    @Test
    fun theSheetCopiesFavouritesAndStoresChangedTags() {
        rule.awaitSeed()
        rule.onNodeWithText("(≧∇≦)ﾉ").performClick()
        // The sheet shows the dex number zero-padded to three digits, so a dex number of 7 would
        // read "KAOMOJI No.007".
        rule.onNodeWithText("KAOMOJI No.%03d".format(item("(≧∇≦)ﾉ").dexNumber)).assertExists()

        rule.onNodeWithText("复制").performClick()
        // Copying raises the stored use count from 0 to 1; waiting for that first means the
        // clipboard is read only after the copy ran.
        rule.waitUntil(10_000) { item("(≧∇≦)ﾉ").useCount == 1 }
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("(≧∇≦)ﾉ", clipboard.primaryClip!!.getItemAt(0).text)

        rule.onNodeWithText("加入收藏").performClick()
        rule.waitUntil(10_000) { item("(≧∇≦)ﾉ").isFavorite }
        // After favouriting, the same sheet button switches to its opposite label.
        rule.awaitInSheet("取消收藏")

        // onNode requires exactly one text field, so the sheet must have only the tag input.
        rule.onNode(hasSetTextAction()).performTextInput("喜欢")
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithText("完成").performClick()
        // Tags reach the store only when the sheet is closed, and the stored list must be exactly
        // the one added tag.
        rule.waitUntil(10_000) { item("(≧∇≦)ﾉ").tags == listOf("喜欢") }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("已收藏").fetchSemanticsNodes().size == 1 }

        // 收藏 lists it with the count; turning it off there removes it.
        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithText("已收藏").assertExists()
        // The count is looked up in the unmerged tree, where a label nested inside a merged
        // clickable node remains its own node.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("1", useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("(≧∇≦)ﾉ").performClick()
        rule.onNodeWithText("取消收藏").performClick()
        rule.waitUntil(10_000) { !item("(≧∇≦)ﾉ").isFavorite }
        rule.onNodeWithText("完成").performClick()
        // Unfavouriting from the favourites list drops the item from it and, on the next line,
        // brings the count back to 0.
        rule.waitUntil(10_000) { !rule.shown("(≧∇≦)ﾉ") }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("0", useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun reorderModeDragsAndDeletesWithConfirmation() {
        rule.awaitSeed()
        rule.onNodeWithText("难过").performClick()
        rule.headerButton(0).performClick()
        // Header button 0 toggles edit mode; the sad pack holds 3 items.
        rule.onNodeWithText("EDIT MODE  排序 · 3 项").assertExists()

        val sadPackId = item("(╥﹏╥)").packId
        // Long-press a row's handle (rows are 56 dp high) and drag it one row down.
        val list = rule.onNode(hasScrollToIndexAction())
        // Presses at 25 dp in from the left, at the centre of the given row (row 1 at 28 + 56 = 84
        // dp), holds for 1 s of the test clock to start the long press, then moves 10 × 7 = 70 dp:
        // past one 56 dp row but short of two.
        fun dragRowDown(row: Int) {
            list.performTouchInput { down(Offset(25.dp.toPx(), (28 + 56 * row).dp.toPx())) }
            rule.mainClock.advanceTimeBy(1_000)
            list.performTouchInput {
                repeat(10) { moveBy(Offset(0f, 7.dp.toPx())) }
                up()
            }
        }
        dragRowDown(0)
        // The first drag swaps the first two rows in the stored order.
        rule.waitUntil(10_000) { runBlocking { appDao.itemsForPack(sadPackId) }.map { it.text } == listOf("(´；ω；`)", "(╥﹏╥)", "(｡•́︿•̀｡)") }
        // Room hands the written order to the screen on its own thread: let it land first.
        Thread.sleep(500)
        rule.waitForIdle()
        // A second drag, of the row now second, starts from the new order, not the one its row first saw.
        dragRowDown(1)
        // The row that was second moves to last, and the orders stay contiguous from 0.
        rule.waitUntil(10_000) { runBlocking { appDao.itemsForPack(sadPackId) }.map { it.text to it.order } == listOf("(´；ω；`)" to 0, "(｡•́︿•̀｡)" to 1, "(╥﹏╥)" to 2) }

        // The new order stays after leaving the mode.
        rule.headerButton(0).performClick()
        // Outside edit mode the items sit side by side, so the first in stored order must have the
        // smaller left edge.
        rule.waitUntil(10_000) {
            val lefts = listOf("(´；ω；`)", "(｡•́︿•̀｡)").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
            lefts[0] < lefts[1]
        }

        rule.headerButton(0).performClick()
        // Delete icons are the clickable nodes inside the scrollable list; index 0 belongs to the
        // first row.
        val deleteIcons = hasClickAction() and hasAnyAncestor(hasScrollToIndexAction())
        rule.onAllNodes(deleteIcons)[0].performClick()
        rule.waitUntil(10_000) { rule.shown("删除颜文字?") }
        rule.onNodeWithText("取消").performClick()
        // Cancelling the confirmation leaves all 12 items stored.
        assertEquals(12, runBlocking { appDao.itemCount() })
        rule.onAllNodes(deleteIcons)[0].performClick()
        rule.onNodeWithText("删除").performClick()
        // Confirming deletes exactly one, taking the count from 12 to 11.
        rule.waitUntil(10_000) { runBlocking { appDao.itemCount() } == 11 }
        assertFalse(runBlocking { appDao.allItems() }.any { it.text == "(´；ω；`)" })
    }

    @Test
    fun searchFindsByTextAndTagAndReturns() {
        rule.awaitSeed()
        // Gives this item a tag directly in the store, so the search below can find it by tag
        // alone.
        runBlocking { appDao.updateItem(item("(^・ω・^ )").copy(tags = listOf("周末"))) }
        rule.headerButton(1).performClick()
        val field = rule.onNode(hasSetTextAction())
        // Text and keywords match; the query is trimmed.
        field.performTextInput("  ▽ ")
        // The surrounding spaces are trimmed, leaving a query that matches 2 items.
        rule.waitUntil(10_000) { rule.shown("RESULTS  2") && rule.shown("(*^▽^*)") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("猫")
        rule.waitUntil(10_000) { rule.shown("RESULTS  3") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("周末")
        // Only the item tagged at the start of this test matches its tag.
        rule.waitUntil(10_000) { rule.shown("RESULTS  1") && rule.shown("(^・ω・^ )") }

        // The sheet's actions run the search again: the star shows on the result.
        rule.onNodeWithText("(^・ω・^ )").performClick()
        rule.onNodeWithText("加入收藏").performClick()
        rule.onNodeWithText("完成").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("已收藏").fetchSemanticsNodes().size == 1 }

        rule.onNode(hasSetTextAction()).performTextClearance()
        // A query of only spaces trims to empty, which removes the results header entirely.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.waitForIdle()
        assertFalse(rule.onAllNodesWithText("RESULTS", substring = true).fetchSemanticsNodes().isNotEmpty())

        // Back leaves search and returns to the dex title.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("颜文字图鉴").assertExists()
    }
}
