package app.welbeno.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshSingletons()).around(compose)

    @Test
    fun opensOnTheConnectScreen() {
        compose.onNodeWithText("Searching…").assertIsDisplayed()
        compose.onNodeWithText("Try the demo").assertIsDisplayed()
    }
}
