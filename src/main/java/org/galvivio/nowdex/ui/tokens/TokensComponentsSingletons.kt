/*
 * Supplies ready-made composable slot content for the tokens components: a small check icon, an
 * attribution row and an icon that reflects a copied state. All strings, drawables, colours and
 * spacing are read from resources and MaterialTheme when the lambda is composed, so they follow
 * the caller's locale and theme. The copy icon's receiver and Boolean parameter match the content
 * signature of AnimatedContent with a Boolean target state, so a change in that state can animate
 * between the two icon forms.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.galvivio.nowdex.R
import org.galvivio.nowdex.ui.theme.spacing

/** Capture-free composable lambdas of TokensComponents.kt, held as singletons. */
object TokensComponentsSingletons {
  // Empty row content.
  internal val emptyRow: @Composable RowScope.() -> Unit = { }

  /**
   * The null contentDescription makes the icon decorative, so screen readers skip it, and its size
   * is fixed at 18.dp rather than taken from the theme.
   */
  internal val checkIcon: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_check),
        contentDescription = null,
        modifier = Modifier.size(18.dp)) }

  /**
   * Padding and the gap between icon and text use MaterialTheme.spacing (m horizontal, s vertical
   * and between items), so the row tracks the enclosing theme; only the text is read by
   * accessibility services.
   */
  internal val attribution: @Composable () -> Unit = {
      Row(modifier = Modifier.padding(horizontal = MaterialTheme.spacing.m, vertical =
          MaterialTheme.spacing.s), horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s), verticalAlignment =
          Alignment.CenterVertically) {
        Icon(painter = painterResource(R.drawable.ic_tokens_mark),
          contentDescription = null,
          modifier = Modifier.size(14.dp))
        Text(text = stringResource(R.string.tokens_attribution), style =
            MaterialTheme.typography.bodySmall)
      } }

  /**
   * The Boolean switches drawable, description and tint together: true gives the check drawable,
   * the copied text and the primary tint, and false gives the copy drawable, the copy-command text
   * and onSurfaceVariant.
   */
  internal val copyIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = {
      isCopied ->
      Icon(painter = painterResource(if (isCopied) {
            R.drawable.ic_check
          } else {
            R.drawable.ic_content_copy
          }), contentDescription =
          stringResource(if (isCopied) {
          R.string.tokens_copied
        } else {
          R.string.tokens_copy_command
        }), modifier = Modifier.size(18.dp), tint =
          if (isCopied) {
          MaterialTheme.colorScheme.primary
        } else {
          MaterialTheme.colorScheme.onSurfaceVariant
        }) }
}
