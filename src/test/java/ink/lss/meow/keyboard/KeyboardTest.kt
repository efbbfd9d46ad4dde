/*
 * Drives MeowImeService's Compose input view inside a plain Robolectric activity, with an EditText
 * as the target editor. The start helper builds the service and attaches its view. It then binds
 * an input connection through the hidden doStartInput, calls onStartInputView, and waits for the
 * seed data to render. The bottom-row keys have no text, so the tests reach them by position from
 * the end of the clickable nodes. Each test begins from a fresh install with the seed imported.
 */
package ink.lss.meow.keyboard

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ink.lss.meow.appContext
import ink.lss.meow.appDao
import ink.lss.meow.data.SeedImporter
import ink.lss.meow.freshInstall
import ink.lss.meow.shown
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class KeyboardTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var service: MeowImeService
    private lateinit var edit: EditText
    private lateinit var keyboard: View

    @Before
    fun setUp() {
        // The seed must be in place before start waits for the first kaomoji to appear.
        freshInstall()
        runBlocking { SeedImporter(appContext).importIfNeeded(appDao) }
    }

    /** Creates the service as Robolectric does and shows its input view under an editor. */
    private fun start(imeOptions: Int = EditorInfo.IME_ACTION_UNSPECIFIED) {
        service = Robolectric.buildService(MeowImeService::class.java).create().get()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        edit = EditText(activity)
        keyboard = service.onCreateInputView()
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(edit)
            addView(keyboard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        // Binds the editor only after the input view is attached to the activity.
        startInput(imeOptions)
        // Reads the private kaomojiMaxLength field by reflection and waits until it is above zero,
        // then waits until the first seeded kaomoji is shown.
        rule.waitUntil(10_000) { ReflectionHelpers.getField<Int>(service, "kaomojiMaxLength") > 0 }
        rule.waitUntil(10_000) { rule.shown("(＾▽＾)") }
    }

    private fun startInput(imeOptions: Int) {
        val info = EditorInfo().also { it.imeOptions = imeOptions }
        // The connection is made with a separate blank EditorInfo, while the service receives info
        // with the requested imeOptions.
        val ic = edit.onCreateInputConnection(EditorInfo())
        // Calls InputMethodService's hidden doStartInput by reflection, so the service holds the
        // EditText's connection as it would when an editor gains focus.
        ReflectionHelpers.callInstanceMethod<Any>(
            service, "doStartInput",
            ClassParameter.from(InputConnection::class.java, ic),
            ClassParameter.from(EditorInfo::class.java, info),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
        )
        service.onStartInputView(info, false)
    }

    private fun type(text: String, selection: IntRange? = null) {
        edit.setText(text)
        // The range gives the selection start and end, so 1..3 on "hello" selects "el".
        if (selection == null) edit.setSelection(text.length) else edit.setSelection(selection.first, selection.last)
    }

    // The bottom row: collapse, delete, then 发送 last.
    private fun key(fromEnd: Int) = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().let { nodes ->
        rule.onAllNodes(hasClickAction())[nodes.size - 1 - fromEnd]
    }

    @Test
    fun tabsShowEnabledPacksAndAnEmptyRecentFallsToTheFirstPack() {
        // Disables one seeded pack before the keyboard starts, so its tab must be missing.
        runBlocking { appDao.allPacks().single { it.packageName == "猫猫" }.let { appDao.updatePack(it.copy(isEnabled = false)) } }
        start()
        assertTrue(rule.shown("开心"))
        assertTrue(rule.shown("难过"))
        assertFalse(rule.shown("猫猫"))
        // Recent is empty on fresh data, so the first pack is shown and a text from another pack
        // is absent.
        assertFalse(rule.shown("(╥﹏╥)"))
    }

    @Test
    fun aTapCommitsTheTextAndRecordsTheUse() {
        start()
        rule.waitUntil(10_000) { rule.shown("ヽ(・∀・)ﾉ") }
        rule.onNodeWithText("ヽ(・∀・)ﾉ").performClick()
        assertEquals("ヽ(・∀・)ﾉ", edit.text.toString())
        // Recording the use is asynchronous, so the test polls the database until useCount reaches
        // 1.
        rule.waitUntil(10_000) { runBlocking { appDao.allItems() }.single { it.text == "ヽ(・∀・)ﾉ" }.useCount == 1 }
        // Recent is the first tab.
        rule.onAllNodes(hasClickAction())[0].performClick()
        // The first pack's text disappearing shows the Recent tab is now selected.
        rule.waitUntil(10_000) { !rule.shown("(＾▽＾)") }
        // Takes the last node with this text, where more than one may match.
        rule.onAllNodesWithText("ヽ(・∀・)ﾉ").onLast().assertExists()
    }

    @Test
    fun deleteTakesAWholeKaomojiOrOneCharacterOrTheSelection() {
        start()
        type("ab(＾▽＾)")
        // With the cursor after a kaomoji, delete removes all of it: "ab(＾▽＾)" becomes "ab".
        key(1).performClick()
        assertEquals("ab", edit.text.toString())
        key(1).performClick()
        assertEquals("a", edit.text.toString())
        type("x😀")
        // An emoji made of a surrogate pair goes as one character.
        key(1).performClick()
        assertEquals("x", edit.text.toString())
        type("(＾▽＾)x")
        // Only the character before the cursor goes, even when a kaomoji comes before it.
        key(1).performClick()
        assertEquals("(＾▽＾)", edit.text.toString())
        type("hello", 1..3)
        // A selection is removed as a whole: "el" goes from "hello".
        key(1).performClick()
        assertEquals("hlo", edit.text.toString())
    }

    @Test
    fun sendRunsTheEditorsActionOrTypesANewline() {
        start(EditorInfo.IME_ACTION_SEARCH)
        val actions = mutableListOf<Int>()
        edit.setOnEditorActionListener { _, id, _ -> actions += id; true }
        rule.onNodeWithText("发送").performClick()
        assertEquals(listOf(EditorInfo.IME_ACTION_SEARCH), actions)
        // Running the editor's action inserts no text.
        assertEquals("", edit.text.toString())

        // With no action, or with IME_FLAG_NO_ENTER_ACTION set, send types a newline instead.
        for (options in listOf(EditorInfo.IME_ACTION_UNSPECIFIED, EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            type("")
            startInput(options)
            rule.onNodeWithText("发送").performClick()
            assertEquals("\n", edit.text.toString())
        }
        // Neither newline case fired an editor action.
        assertEquals(1, actions.size)
    }

    @Test
    fun theArrowHidesTheKeyboard() {
        start()
        val hides = mutableListOf<Int>()
        val opsClass = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations")
        // The proxy completes any CompletableFuture argument so waiting callers return, and it
        // records the flags argument of hideMySoftInput.
        val ops = Proxy.newProxyInstance(opsClass.classLoader, arrayOf(opsClass)) { _, method, args ->
            args?.filterIsInstance<CompletableFuture<Any?>>()?.forEach { it.complete(null) }
            if (method.name == "hideMySoftInput") hides += args!![1] as Int
            null
        }
        val privOps = ReflectionHelpers.getField<Any>(service, "mPrivOps")
        // Points the service's privileged-operations holder at the proxy, so the hide request
        // reaches it.
        ReflectionHelpers.callInstanceMethod<Any>(privOps, "set", ClassParameter.from(opsClass, ops))
        key(2).performClick()
        // One hide request, with flags 0.
        assertEquals(listOf(0), hides)
    }
}
