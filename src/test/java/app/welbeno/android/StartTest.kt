/*
 * Checks that a fresh start shows the connect screen: the Searching status and the demo button.
 */
package app.welbeno.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test
    fun opensOnTheConnectScreen() {
        compose.onNodeWithText("Searching…").assertIsDisplayed()
        compose.onNodeWithText("Try the demo").assertIsDisplayed()
    }
}
