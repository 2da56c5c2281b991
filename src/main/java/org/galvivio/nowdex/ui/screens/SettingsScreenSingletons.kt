package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import org.galvivio.nowdex.R
import org.galvivio.nowdex.ui.SectionHeader
import org.galvivio.nowdex.ui.theme.spacing

/**
 * ComposableSingletons - Cached composable lambdas for stable recomposition
 */
internal object SettingsScreenSingletons {
    // Function2<Composer, Int, Unit>
    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.back)
        )
    }

    // Function2<Composer, Int, Unit>
    val title: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings)
        )
    }

    // Function2<Composer, Int, Unit>
    val chevron: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val proHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.pro_title)
        )
    }

    // Function2<Composer, Int, Unit>
    val proFreeText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pro_settings_free)
        )
    }

    // Function2<Composer, Int, Unit>
    val proUnlockLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pro_unlock_plain)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val demoHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.demo_mode)
        )
    }

    // Function2<Composer, Int, Unit>
    val demoBody: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.demo_settings_body)
        )
    }

    // Function2<Composer, Int, Unit>
    val demoExitLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.demo_exit)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val displayHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.section_display)
        )
    }

    // Function2<Composer, Int, Unit>
    val dynamicColorBody: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dynamic_color_body)
        )
    }

    // Function2<Composer, Int, Unit>
    val dynamicColorTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dynamic_color)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val widgetsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.section_widgets)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val helpHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.feedback_section_help)
        )
    }

    // Function2<Composer, Int, Unit>
    val shakeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_vibration),
            contentDescription = null
        )
    }

    // Function2<Composer, Int, Unit>
    val shakeTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.feedback_shake_setting)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val aboutHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.section_about)
        )
    }

    // Function2<Composer, Int, Unit>
    val checkingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(
                MaterialTheme.spacing.xl
            )
        )
    }

    // Function2<Composer, Int, Unit>
    val openIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_open_in_new),
            contentDescription = null
        )
    }

    // Function3<RowScope, Composer, Int, Unit>
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }
}
