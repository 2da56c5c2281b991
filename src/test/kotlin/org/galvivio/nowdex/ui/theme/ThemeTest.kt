/*
 * Checks under Robolectric, with native graphics, that NowdexTheme hands the app's Spacing and
 * typography out through MaterialTheme. The composable block copies both into local vars while it
 * draws a headline, and the assertions read those vars once setContent has composed.
 */
package org.galvivio.nowdex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun themeProvidesTheAppTypographyAndSpacing() {
        var spacing: Spacing? = null
        var headlineWeight: FontWeight? = null
        compose.setContent {
            NowdexTheme(dynamicColor = false) {
                spacing = MaterialTheme.spacing
                headlineWeight = MaterialTheme.typography.headlineLarge.fontWeight
                Text("Nowdex", style = MaterialTheme.typography.headlineLarge)
            }
        }
        compose.onNodeWithText("Nowdex").assertIsDisplayed()
        // Equality with a default-built Spacing shows that the theme supplies the defaults. The !!
        // works only because setContent ran the block before this line.
        assertEquals(Spacing(), spacing)
        assertEquals(16.dp, spacing!!.l)
        assertEquals(FontWeight.Medium, headlineWeight)
    }
}
