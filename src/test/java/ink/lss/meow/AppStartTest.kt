package ink.lss.meow

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsBottomBar() {
        rule.onNodeWithText("图鉴").assertExists()
        rule.onNodeWithText("DIY").assertExists()
        rule.onNodeWithText("收藏").assertExists()
        rule.onNodeWithText("设置").assertExists()
    }
}
