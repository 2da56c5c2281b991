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
    val `lambda$_2128400097`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.back)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$_1898475393`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$1759758179`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val `lambda$417174857`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.pro_title)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$_2082711707`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pro_settings_free)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$4800442`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pro_unlock_plain)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val `lambda$632767863`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.demo_mode)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$_1861248621`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.demo_settings_body)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$_1049211032`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.demo_exit)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val `lambda$_545124187`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.section_display)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$490188746`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dynamic_color_body)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$1893550943`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dynamic_color)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val `lambda$663777245`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.section_widgets)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val `lambda$1560008415`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.feedback_section_help)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$1429648040`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_vibration),
            contentDescription = null
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$454914304`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.feedback_shake_setting)
        )
    }

    // Function3<LazyItemScope, Composer, Int, Unit>
    val `lambda$_1838727711`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            stringResource(R.string.section_about)
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$818478282`: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(
                MaterialTheme.spacing.xl
            )
        )
    }

    // Function2<Composer, Int, Unit>
    val `lambda$1293819363`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_open_in_new),
            contentDescription = null
        )
    }

    // Function3<RowScope, Composer, Int, Unit>
    val `lambda$_1445511960`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }
}
