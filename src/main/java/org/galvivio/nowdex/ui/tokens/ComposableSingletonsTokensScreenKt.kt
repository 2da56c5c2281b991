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
object `ComposableSingletons$TokensScreenKt` {
  internal val `lambda$_2033116963`: @Composable () -> Unit =
    { Text(text = stringResource(R.string.tokens_tab)) }

  /**
   * Overflow menu trigger; it shows no text, so it carries the description that screen readers
   * announce.
   */
  internal val `lambda$1029093289`: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_more_vert),
        contentDescription = stringResource(R.string.tokens_profile_actions)) }

  internal val `lambda$_1212331694`: @Composable () -> Unit =
    { Text(text = stringResource(R.string.tokens_open_on_site)) }

  /**
   * Decorative next to its menu label, which already gives the meaning, so the description is
   * null.
   */
  internal val `lambda$_546596651`: @Composable () -> Unit =
    { Icon(painter = painterResource(R.drawable.ic_open_in_new),
        contentDescription = null) }

  /**
   * Unlink is destructive, so its label and the delete icon below both use the error colour.
   */
  internal val `lambda$_849528439`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.tokens_unlink), color =
          MaterialTheme.colorScheme.error) }

  internal val `lambda$_1028279220`: @Composable () -> Unit =
    { Icon(painter = painterResource(R.drawable.ic_delete), contentDescription =
          null, tint = MaterialTheme.colorScheme.error) }

  internal val `lambda$_539218710`: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_settings),
        contentDescription = stringResource(R.string.settings)) }

  internal val `lambda$_2065228874`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_try_again)) }

  /**
   * Button form of the unlink label, also in the error colour so the destructive action looks the
   * same in the menu and in buttons.
   */
  internal val `lambda$_912165501`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_unlink), color =
          MaterialTheme.colorScheme.error) }

  internal val `lambda$_598651327`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.demo_exit_short)) }

  /**
   * Today label padded 12dp by 6dp inside its container and set in labelLarge.
   */
  internal val `lambda$_546832643`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.today), modifier = Modifier.padding(horizontal =
          12.dp, vertical = 6.dp), style =
          MaterialTheme.typography.labelLarge) }

  /**
   * Icon-only filter button; the description is its sole accessible label.
   */
  internal val `lambda$_941566932`: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_filter_list),
        contentDescription = stringResource(R.string.tokens_chart_options)) }

  internal val `lambda$697456425`: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_check), contentDescription =
          null, modifier = Modifier.size(18.dp)) }

  /**
   * Text comes first and the chevron follows, so the arrow sits to the right of "show all" in the
   * row.
   */
  internal val `lambda$1829156882`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_show_all))
      Icon(painter = painterResource(R.drawable.ic_chevron_right),
        contentDescription = null,
        modifier = Modifier.size(18.dp)) }

  /**
   * Empty-list placeholder shown as a lazy item, muted with onSurfaceVariant.
   */
  internal val `lambda$1233660025`: @Composable LazyItemScope.() -> Unit = {
      Text(text = stringResource(R.string.tokens_nothing_today), color =
          MaterialTheme.colorScheme.onSurfaceVariant) }

  /**
   * Recommended badge: tight 8dp by 2dp padding, semibold labelMedium.
   */
  internal val `lambda$_35717308`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.tokens_recommended), modifier =
          Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelMedium) }
}
