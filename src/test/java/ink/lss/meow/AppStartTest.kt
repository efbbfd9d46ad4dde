/*
 * Launches MainActivity on a fresh install, checks that the four bottom-bar labels exist, then
 * waits for the seed import to fill the dex.
 */
package ink.lss.meow

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshInstall()).around(rule)

    @Test
    fun startShowsTheBottomBarAndRunsTheSeedImport() {
        listOf("图鉴", "DIY", "收藏", "设置").forEach { rule.onNodeWithText(it).assertExists() }
        rule.awaitSeed()
    }
}
