package ink.lss.meow

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import ink.lss.meow.data.MeowDao
import ink.lss.meow.data.MeowDatabase
import ink.lss.meow.ui.AppearanceMode
import ink.lss.meow.ui.AppearanceStore
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * MeowDatabase and AppearanceStore are process singletons, and Robolectric keeps them from one
 * test to the next while it gives each test a fresh app (files, preferences): start each test as
 * a fresh install.
 */
fun freshInstall() {
    val field = MeowDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as MeowDatabase?)?.close()
    field.set(null, null)
    AppearanceStore::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(AppearanceStore, false)
    @Suppress("UNCHECKED_CAST")
    val mode = AppearanceStore::class.java.getDeclaredField("mode\$delegate").apply { isAccessible = true }
        .get(AppearanceStore) as MutableState<AppearanceMode>
    mode.value = AppearanceMode.SYSTEM
}

/** Outer rule: a fresh install before the activity under test starts. */
class FreshInstall : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            freshInstall()
            base.evaluate()
        }
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

val appDao: MeowDao get() = MeowDatabase.get(appContext).dao()

/** Whether a node with exactly this text is on screen now. */
fun SemanticsNodeInteractionsProvider.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

typealias AppRule = androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>

/** Waits until the seed import that MainActivity started has filled the dex. */
fun AppRule.awaitSeed() {
    waitUntil(10_000) { shown("KAOMOJI DEX  No.012") }
}

/** The header's two square buttons carry no text: the first clickable is Tune, the second search. */
fun AppRule.headerButton(index: Int) = onAllNodes(hasClickAction())[index]

/**
 * Under Robolectric a bottom sheet's dialog now and then shows a state change only after its next
 * input event: each try that times out types into the sheet's last text field and clears it.
 */
fun AppRule.awaitInSheet(text: String) {
    repeat(5) {
        if (runCatching { waitUntil(2_000) { shown(text) } }.isSuccess) return
        onAllNodes(hasSetTextAction()).onLast().performTextInput(" ")
        onAllNodes(hasSetTextAction()).onLast().performTextClearance()
    }
    onNodeWithText(text).assertExists()
}
