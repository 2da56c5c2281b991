/*
 * Provides the fixed text and icon pieces of the tokens screen: a title, action menu labels and
 * icons, button labels, a today chip, chart and show-all controls, an empty-day message and a
 * recommended badge. The receiver type of each lambda decides which slot it fits. RowScope lambdas
 * fit row content such as Material button content, LazyItemScope fits a lazy list item, and the
 * plain ones fit ordinary composable slots. Every string is resolved with stringResource during
 * composition, so a locale change is picked up on the next composition. Destructive entries take
 * the theme's error colour.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.galvivio.nowdex.R

/** Capture-free composable lambdas of TokensScreen.kt, held as singletons. */
object TokensScreenSingletons {
  internal val title: @Composable () -> Unit =
    { Text(text = stringResource(R.string.tokens_tab)) }

  /**
   * Because this icon stands alone, its contentDescription is what screen readers announce for the
   * profile actions control.
   */
  internal val profileActionsIcon: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_more_vert),
        contentDescription = stringResource(R.string.tokens_profile_actions)) }

  internal val openOnSiteLabel: @Composable () -> Unit =
    { Text(text = stringResource(R.string.tokens_open_on_site)) }

  /**
   * The contentDescription is null, so screen readers skip the icon.
   */
  internal val openOnSiteIcon: @Composable () -> Unit =
    { Icon(painter = painterResource(R.drawable.ic_open_in_new),
        contentDescription = null) }

  /**
   * The error colour marks unlinking as destructive, and the matching icon below uses the same
   * colour.
   */
  internal val unlinkLabel: @Composable () -> Unit = {
      Text(text = stringResource(R.string.tokens_unlink), color =
          MaterialTheme.colorScheme.error) }

  internal val unlinkIcon: @Composable () -> Unit =
    { Icon(painter = painterResource(R.drawable.ic_delete), contentDescription =
          null, tint = MaterialTheme.colorScheme.error) }

  /**
   * This icon has no text beside it in the lambda, so the settings string is passed as its
   * contentDescription.
   */
  internal val settingsIcon: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_settings),
        contentDescription = stringResource(R.string.settings)) }

  /**
   * The RowScope receiver lets it be passed straight as a button's row content.
   */
  internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_try_again)) }

  /**
   * It shows the same text and colour as unlinkLabel, but with a RowScope receiver, so it fits
   * button content where unlinkLabel fits a plain slot.
   */
  internal val unlinkButtonLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_unlink), color =
          MaterialTheme.colorScheme.error) }

  internal val exitDemoLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.demo_exit_short)) }

  /**
   * The padding uses fixed 12.dp and 6.dp values instead of theme spacing, so it does not follow
   * changes to MaterialTheme.spacing.
   */
  internal val todayLabel: @Composable () -> Unit = {
      Text(text = stringResource(R.string.today), modifier = Modifier.padding(horizontal =
          12.dp, vertical = 6.dp), style =
          MaterialTheme.typography.labelLarge) }

  internal val chartOptionsIcon: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_filter_list),
        contentDescription = stringResource(R.string.tokens_chart_options)) }

  /**
   * The content is identical to checkIcon in TokensComponentsSingletons and selectedCheck in
   * TokensSetupSingletons: a decorative 18.dp check.
   */
  internal val selectedCheck: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_check), contentDescription =
          null, modifier = Modifier.size(18.dp)) }

  /**
   * Both children are emitted into the caller's Row, text first, then a decorative 18.dp chevron
   * after it.
   */
  internal val showAllLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_show_all))
      Icon(painter = painterResource(R.drawable.ic_chevron_right),
        contentDescription = null,
        modifier = Modifier.size(18.dp)) }

  /**
   * The LazyItemScope receiver matches the item content of a lazy list, and the onSurfaceVariant
   * colour mutes the empty-day message.
   */
  internal val nothingTodayText: @Composable LazyItemScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_nothing_today), color =
          MaterialTheme.colorScheme.onSurfaceVariant) }

  /**
   * SemiBold overrides the weight of labelMedium while keeping its size, and the fixed 8.dp by
   * 2.dp padding sets the badge's inner margin.
   */
  internal val recommendedBadge: @Composable () -> Unit = {
      Text(text = stringResource(R.string.tokens_recommended), modifier =
          Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelMedium) }
}
