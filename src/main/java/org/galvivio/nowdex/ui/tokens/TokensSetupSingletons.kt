/*
 * Holds the fixed pieces of the tokens setup flow: a two-entry list built with Place, button and
 * link labels, a sample badge, form field labels and a placeholder, and navigation and help icons.
 * Two lambdas take an AnimatedContentScope receiver and a Boolean, matching AnimatedContent's
 * content signature, so a change in state can animate between their two forms. The visibility tile
 * picks a drawable for IconTile from its Boolean, and the link button content swaps between a
 * progress row and a plain label while submitting. Strings, colours and spacing are read from
 * resources and MaterialTheme during composition, so they follow the current locale and theme.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.galvivio.nowdex.R
import org.galvivio.nowdex.ui.theme.spacing
import java.util.Locale

/** Capture-free composable lambdas of TokensSetup.kt, held as singletons. */
object TokensSetupSingletons {
  /**
   * The Column stacks its two Place calls top to bottom in code order, aligned to the start. Each
   * call passes a number, a drawable and a title and detail string.
   */
  internal val places: @Composable () -> Unit = {
      Column(modifier = Modifier.padding(vertical = MaterialTheme.spacing.s), verticalArrangement
          = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Place(1, R.drawable.ic_terminal, stringResource(R.string.tokens_on_computer),
            stringResource(R.string.tokens_on_computer_detail))
        Place(2, R.drawable.ic_content_paste, stringResource(R.string.tokens_on_phone),
            stringResource(R.string.tokens_on_phone_detail))
      } }

  /**
   * The text style comes from ButtonDefaults.textStyleFor at the default minimum button height, so
   * the label's text size matches what ButtonDefaults pairs with that height.
   */
  internal val setUpLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_set_up), style =
          ButtonDefaults.textStyleFor(ButtonDefaults.MinHeight)) }

  internal val exploreDemoLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.demo_explore)) }

  /**
   * The string is localised, but it is upper-cased with Locale.ROOT so the casing rules do not
   * depend on the device locale. For example, the lowercase i is never turned into a dotted
   * capital as Turkish casing would. It is recomputed on each composition.
   */
  internal val sampleBadge: @Composable () -> Unit = {
      val sample: String = stringResource(R.string.tokens_sample).uppercase(Locale.ROOT)
      Text(text = sample, modifier = Modifier.padding(horizontal = MaterialTheme.spacing.s,
          vertical = MaterialTheme.spacing.xxs), style = MaterialTheme.typography.labelMedium) }

  /**
   * The Spacer sets the gap between icon and text explicitly, so the gap does not rely on the
   * horizontal arrangement of the caller's Row.
   */
  internal val installedBeforeLabel: @Composable RowScope.() -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_help), contentDescription = null,
          modifier = Modifier.size(18.dp))
      Spacer(modifier = Modifier.width(MaterialTheme.spacing.s))
      Text(text = stringResource(R.string.tokens_installed_before)) }

  /**
   * The label uses the titleSmall style.
   */
  internal val signedInLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_signed_in), style =
          MaterialTheme.typography.titleSmall) }

  /**
   * It follows the same icon, spacer and text order as installedBeforeLabel, with the send
   * drawable.
   */
  internal val sendStepsLabel: @Composable RowScope.() -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_send), contentDescription = null,
          modifier = Modifier.size(18.dp))
      Spacer(modifier = Modifier.width(MaterialTheme.spacing.s))
      Text(text = stringResource(R.string.tokens_send_steps)) }

  internal val doneLabel: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(R.string.done)) }

  /**
   * The contentDescription is null, so screen readers skip the icon.
   */
  internal val helpIcon: @Composable () -> Unit =
    { Icon(painter = painterResource(R.drawable.ic_help), contentDescription =
          null) }

  /**
   * It uses the same string as installedBeforeLabel, but as plain text without the icon, for a
   * non-row slot.
   */
  internal val installedBeforeTitle: @Composable () -> Unit =
    { Text(text = stringResource(R.string.tokens_installed_before)) }

  /**
   * Only the drawable depends on the Boolean: true gives the lock drawable and false the public
   * one. Both states pass primaryContainer and onPrimaryContainer to IconTile.
   */
  internal val visibilityTile: @Composable AnimatedContentScope.(Boolean) -> Unit = {
      visibility ->
      IconTile(if (visibility) {
            R.drawable.ic_lock
          } else {
            R.drawable.ic_public
          }, MaterialTheme.colorScheme.primaryContainer,
          MaterialTheme.colorScheme.onPrimaryContainer) }

  /**
   * The content is identical to selectedCheck in TokensScreenSingletons.
   */
  internal val selectedCheck: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_check), contentDescription =
          null, modifier = Modifier.size(18.dp)) }

  internal val pasteLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.paste)) }

  internal val usernameLabel: @Composable () -> Unit =
    { Text(text = stringResource(R.string.tokens_username)) }

  internal val readTokenLabel: @Composable () -> Unit =
    { Text(text = stringResource(R.string.tokens_read_token)) }

  /**
   * The placeholder is a literal rather than a string resource, so it is not translated. It is
   * shown in a monospace font.
   */
  internal val readTokenPlaceholder: @Composable () -> Unit =
    { Text(text = "tkr_…", fontFamily = FontFamily.Monospace) }

  /**
   * The order is reversed from the other row labels: text first, an xs gap, then a decorative
   * 16.dp open-in-new icon at the end.
   */
  internal val lostTokenLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_lost_token), style =
          MaterialTheme.typography.bodyMedium)
      Spacer(modifier = Modifier.width(MaterialTheme.spacing.xs))
      Icon(painter = painterResource(R.drawable.ic_open_in_new), contentDescription =
          null, modifier = Modifier.size(16.dp)) }

  /**
   * This icon has no text beside it in the lambda, so the back string is passed as its
   * contentDescription.
   */
  internal val backIcon: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_arrow_back), contentDescription =
          stringResource(R.string.back)) }

  /**
   * While the Boolean is true, the content is a row of a 24.dp spinner and loading text spaced by
   * spacing.s. While false, it is the link label alone. Both texts use titleSmall, so the text
   * style does not change between states.
   */
  internal val linkButtonContent: @Composable AnimatedContentScope.(Boolean) -> Unit = {
      submitting ->
      if (submitting) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
            Arrangement.spacedBy(MaterialTheme.spacing.s)) {
          CircularProgressIndicator(modifier = Modifier.size(24.dp), color =
              MaterialTheme.colorScheme.onSurfaceVariant)
          Text(text = stringResource(R.string.tokens_loading), style =
              MaterialTheme.typography.titleSmall)
        }
      } else {
        Text(text = stringResource(R.string.tokens_link_button), style =
            MaterialTheme.typography.titleSmall)
      } }
}
