/*
 * Drives DetailScreen's rename flow with the account state held in a mutableStateOf. The onRename
 * callback records each name and writes it back as the account's customName, so the screen
 * recomposes with the new title. The test scrolls to the rename entry, opens the dialog, types
 * into the dialog's field and taps the dialog's save button.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.galvivio.nowdex.data.Account
import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.ui.theme.NowdexTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Renaming from the detail screen. On its own rather than in [ScreensTest]: under Robolectric, a
 * text field in a dialog over the whole app keeps the dialog window re-laying out, so the app never
 * idles there.
 */
@RunWith(RobolectricTestRunner::class)
class DetailRenameTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theTypedNameIsSavedAndBecomesTheTitle() {
        val state = mutableStateOf(AccountState(Account("a", Provider.Ollama, Credentials("ol-key"))))
        val names = mutableListOf<String>()
        compose.setContent {
            NowdexTheme(dynamicColor = false) {
                DetailScreen(
                    state = state.value,
                    onBack = {}, onRefresh = {}, onReplaceKey = {},
                    onRename = { name ->
                        names += name
                        state.value = state.value.copy(account = state.value.account.copy(customName = name))
                    },
                    onShowWindow = { _, _ -> }, onDisconnect = {}, onShowError = {},
                )
            }
        }
        // Labels come from resources instead of literals, so the test matches whatever text the
        // current resources give.
        val rename = RuntimeEnvironment.getApplication().getString(org.galvivio.nowdex.R.string.rename)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(rename))
        compose.onNodeWithText(rename).performClick()
        // Limiting the match to nodes inside the dialog keeps a field or button with the same text
        // on the screen behind it from being chosen.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Work")
        compose.onNode(hasText(RuntimeEnvironment.getApplication().getString(org.galvivio.nowdex.R.string.save)) and hasAnyAncestor(isDialog())).performClick()
        // "Work" can only appear if the callback's state write recomposed the screen.
        compose.onNodeWithText("Work").assertExists()
        // The callback must have run exactly once, with the typed text.
        assertEquals(listOf("Work"), names)
    }
}
