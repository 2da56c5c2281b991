/*
 * Shows a modal bottom sheet with a subtitle followed by five fixed entries, each an icon beside a
 * title and a body text. The private facts list holds only resource ids, and CredentialsGuideSheet
 * renders one Fact row per entry in list order. Fact turns those ids into a painter and strings
 * during composition, so the text follows the current locale. The sheet never removes itself; it
 * only calls onDismiss, and the caller decides whether to stop showing it.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import org.galvivio.nowdex.R
import org.galvivio.nowdex.ui.IconSizes
import org.galvivio.nowdex.ui.theme.spacing

/**
 * Entry order here is display order; each entry pairs a drawable id with a title string id and a
 * body string id.
 */
private val facts = listOf(
    CredentialFact(R.drawable.ic_lock, R.string.credentials_encrypted_title, R.string.credentials_encrypted_body),
    CredentialFact(R.drawable.ic_swap_horiz, R.string.credentials_direct_title, R.string.credentials_direct_body),
    CredentialFact(R.drawable.ic_cloud_off, R.string.credentials_backup_title, R.string.credentials_backup_body),
    CredentialFact(R.drawable.ic_visibility_off, R.string.credentials_tracking_title, R.string.credentials_tracking_body),
    CredentialFact(R.drawable.ic_delete, R.string.credentials_remove_title, R.string.credentials_remove_body),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CredentialsGuideSheet(onDismiss: () -> Unit) {
    // A swipe down or a tap on the scrim calls onDismiss; skipPartiallyExpanded = true opens the
    // sheet straight to full height, with no half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The s gap falls between the subtitle and each row and adds to each row's own vertical
        // padding of m.
        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s)) {
            Text(
                stringResource(R.string.credentials_subtitle),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(
                    horizontal = MaterialTheme.spacing.l,
                    vertical = MaterialTheme.spacing.s,
                ),
            )
            facts.forEach { Fact(it) }
        }
    }
}

@Composable
private fun Fact(fact: CredentialFact) {
    // Top alignment keeps the icon level with the title when the body wraps onto several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MaterialTheme.spacing.l, vertical = MaterialTheme.spacing.m),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no contentDescription, so accessibility services read only the texts; the
        // xxs top padding moves it down slightly, since the row aligns its children to the top.
        Icon(
            painter = painterResource(fact.icon),
            contentDescription = null,
            modifier = Modifier
                .padding(top = MaterialTheme.spacing.xxs)
                .size(IconSizes.medium),
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(fact.title),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(fact.body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
