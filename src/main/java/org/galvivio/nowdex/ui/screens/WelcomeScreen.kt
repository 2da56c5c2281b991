/*
 * Builds the first-run welcome screen in Compose as one scrolling column: a decorative hero, then
 * a title and body text, the provider list, and a text button into the demo. WelcomeScreen holds
 * no state of its own except the scroll position. It passes its two callbacks straight through:
 * onConnect goes to ProviderList as onPick, and onExploreDemo goes to the button. WelcomeHero
 * stacks two tinted Material shapes and two tilted cards in a fixed-height box. HeroCardHeader
 * gives the back card a provider mark next to that provider's display name.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.ui.ProviderList
import org.galvivio.nowdex.ui.ProviderMark
import org.galvivio.nowdex.ui.ProviderMarkSize
import org.galvivio.nowdex.ui.theme.Ink
import org.galvivio.nowdex.ui.theme.spacing

/**
 * First-run welcome: a greeting, a decorative hero and the list of providers
 * to connect, with a way into the demo.
 */
@Composable
fun WelcomeScreen(
    onConnect: (Provider) -> Unit,
    onExploreDemo: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The insets padding comes before verticalScroll in the chain, so the scrolling viewport
        // itself sits inside the system bars. rememberScrollState keeps the scroll position across
        // recompositions.
        Column(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.systemBars)
                .verticalScroll(rememberScrollState()),
        ) {
            // The hero sits outside the padded text column, so it spans the full width and scrolls
            // away with the rest of the content.
            WelcomeHero()

            // The text block is inset by xxl, while the provider list below uses l, so the title
            // and body start further in than the list.
            Column(
                modifier = Modifier.padding(horizontal = MaterialTheme.spacing.xxl),
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
            ) {
                Text(
                    text = stringResource(R.string.welcome_title),
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text = stringResource(R.string.welcome_body),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The outer Column sets no arrangement spacing, so this Spacer is the only gap between
            // the text block and the list.
            Spacer(Modifier.height(MaterialTheme.spacing.s))
            // Whatever Provider the list reports through onPick reaches the caller unchanged
            // through onConnect.
            ProviderList(onPick = onConnect, modifier = Modifier.padding(horizontal = MaterialTheme.spacing.l))

            // align here comes from ColumnScope and centres only this button; every other child
            // keeps the column's default start alignment.
            TextButton(
                onClick = onExploreDemo,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = MaterialTheme.spacing.m),
            ) {
                Text(stringResource(R.string.demo_explore))
            }
            // Leaves room below the button so it does not sit flush against the bottom inset when
            // scrolled to the end.
            Spacer(Modifier.height(MaterialTheme.spacing.xxl))
        }
    }
}

/** Decorative hero: two tinted shapes behind two tilted cards. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun WelcomeHero() {
    // Children draw in declaration order: the two shapes first, then the back card, then the front
    // card on top. Each child is placed by align and then shifted by its offset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Tinted shapes behind the cards.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = (-30).dp, y = 22.dp)
                .size(120.dp)
                .rotate(10f)
                .background(MaterialTheme.colorScheme.primaryContainer, MaterialShapes.Cookie9Sided.toShape()),
        )
        // The shape is anchored to CenterEnd and shifted 22dp right and 40dp up, so it sticks
        // partly out past the right edge of the box.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .offset(x = 22.dp, y = (-40).dp)
                .size(80.dp)
                .rotate(18f)
                .background(MaterialTheme.colorScheme.tertiaryContainer, MaterialShapes.Sunny.toShape()),
        )

        // The offset comes before rotate in the chain, so the card tilts -6 degrees around its own
        // centre after it has been moved.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = 28.dp, y = 28.dp)
                .rotate(-6f),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column(
                modifier = Modifier.padding(MaterialTheme.spacing.l),
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
            ) {
                HeroCardHeader(Provider.Claude)
            }
        }

        // This card is anchored to BottomStart and declared last, so it overlaps the lower left of
        // everything else. Its fixed 230dp width and 2dp shadow set it apart from the back card.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-24).dp, y = (-12).dp)
                .width(230.dp)
                .rotate(4f),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.primary,
            shadowElevation = 2.dp,
        ) {
            // The label is a literal, not a string resource, so it does not change with locale.
            // Ink.Base50 is drawn on the primary colour.
            Text(
                text = "● Nowdex",
                color = Ink.Base50,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = MaterialTheme.spacing.s),
            )
        }
    }
}

/**
 * Draws a provider's mark at the small size beside its displayName with titleMedium text. Only the
 * hero uses it.
 */
@Composable
private fun HeroCardHeader(provider: Provider) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
    ) {
        ProviderMark(provider = provider, size = ProviderMarkSize.small)
        Text(
            text = provider.displayName,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
