/*
 * Holds one shared composable-lambda instance for each piece of fixed detail-screen content:
 * icons, section headers, footnotes, a spacer, and button or field labels. Each field is built
 * once, when the object is first used, by calling composableLambdaInstance with an integer key, a
 * false tracked flag and a body that captures no outside values. Callers can therefore pass the
 * same object on every recomposition instead of allocating a new lambda. Resource lookups and
 * theme reads run inside the bodies, so they are evaluated each time a lambda is invoked during
 * composition, not at initialization. The parameter types decide where a lambda fits: no receiver
 * for plain slots, LazyItemScope for lazy-list items and RowScope for button content.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import org.galvivio.nowdex.R
import org.galvivio.nowdex.ui.SectionHeader
import org.galvivio.nowdex.ui.theme.spacing

/**
 * Static (non-capturing) composable lambdas of the detail screen. Each one is wrapped once in
 * [androidx.compose.runtime.internal.ComposableLambdaImpl] via
 * [androidx.compose.runtime.internal.composableLambdaInstance], so the same instance is reused
 * on every recomposition.
 */
internal object `ComposableSingletons$DetailScreenKt` {

    // ═══════════════════════════════════════════════════════════════════════
    // ── Icons ───────────────────────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    internal val `lambda$_908284885`: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -908284885,
        false,
    ) @Composable {
        // The back icon's description is looked up from resources on each composition, so a locale
        // change shows up without rebuilding the shared instance.
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_arrow_back),
            contentDescription = androidx.compose.ui.res.stringResource(id = R.string.back),
        )
    } as (Composer, Int) -> Unit

    /**
     * The key -113308200 is the same number as in the field name, whose leading underscore stands
     * for the minus sign; every field in this object follows that pattern.
     */
    internal val `lambda$_113308200`: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -113308200,
        false,
    ) @Composable {
        // The refresh icon has a localized description, so unlike the decorative icon further down
        // it is announced by accessibility services.
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_refresh),
            contentDescription = androidx.compose.ui.res.stringResource(id = R.string.refresh),
        )
    } as (Composer, Int) -> Unit

    // ═══════════════════════════════════════════════════════════════════════
    // ── Section Headers ─────────────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    internal val `lambda$697735299`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        697735299,
        false,
    ) @Composable { _: LazyItemScope ->
        SectionHeader(
            title = androidx.compose.ui.res.stringResource(id = R.string.section_usage),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * The LazyItemScope receiver is bound to _ and never used; its only role is to give the value
     * the type a lazy list item's content expects, and the other section headers work the same
     * way.
     */
    internal val `lambda$_1244373756`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -1244373756,
        false,
    ) @Composable { _: LazyItemScope ->
        SectionHeader(
            title = androidx.compose.ui.res.stringResource(id = R.string.forecast_section),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * Like its neighbours, this header differs only in its string resource id. Because the body
     * captures nothing, adding a section means adding a new field with its own key rather than
     * passing a parameter.
     */
    internal val `lambda$668845160`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        668845160,
        false,
    ) @Composable { _: LazyItemScope ->
        SectionHeader(
            title = androidx.compose.ui.res.stringResource(id = R.string.section_account),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This is the header for the show-on-home section; its footnote is a separate singleton
     * further down, with its own key.
     */
    internal val `lambda$1108484485`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        1108484485,
        false,
    ) @Composable { _: LazyItemScope ->
        SectionHeader(
            title = androidx.compose.ui.res.stringResource(id = R.string.section_show_on_home),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$_833624570`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -833624570,
        false,
    ) @Composable { _: LazyItemScope ->
        SectionHeader(
            title = androidx.compose.ui.res.stringResource(id = R.string.section_balance),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This is the last of the six header singletons; all of them call SectionHeader with only a
     * title string.
     */
    internal val `lambda$_1949719024`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -1949719024,
        false,
    ) @Composable { _: LazyItemScope ->
        SectionHeader(
            title = androidx.compose.ui.res.stringResource(id = R.string.section_actions),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    // ═══════════════════════════════════════════════════════════════════════
    // ── List Items & Footnotes ──────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    internal val `lambda$_353217221`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -353217221,
        false,
    ) @Composable { _: LazyItemScope ->
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = R.string.forecast_footnote),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = androidx.compose.ui.Modifier.padding(
                horizontal = androidx.compose.material3.MaterialTheme
                    .spacing.l,
            ),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * stringResource gets 3 as its only format argument, so show_on_home_footnote must hold a
     * placeholder that accepts an integer. Since the body captures no state, the only way to
     * change the number is to edit this literal. The padding uses spacing.l at both sides and
     * spacing.s on top, with none below.
     */
    internal val `lambda$284042429`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        284042429,
        false,
    ) @Composable { _: LazyItemScope ->
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = R.string.show_on_home_footnote, 3),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = androidx.compose.ui.Modifier.padding(
                start = androidx.compose.material3.MaterialTheme
                    .spacing.l,
                end = androidx.compose.material3.MaterialTheme
                    .spacing.l,
                top = androidx.compose.material3.MaterialTheme
                    .spacing.s,
            ),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * fillMaxWidth gives the text the whole item width, which TextAlign.Center needs in order to
     * centre it across the row. spacing.xl on top separates the notice from the content above.
     */
    internal val `lambda$1519233671`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        1519233671,
        false,
    ) @Composable { _: LazyItemScope ->
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = R.string.demo_sample_data),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(
                top = androidx.compose.material3.MaterialTheme
                    .spacing.xl,
            ),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This item draws nothing and only adds vertical space of spacing.l, which is read from the
     * theme when it is composed.
     */
    internal val `lambda$163387208`: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        163387208,
        false,
    ) @Composable { _: LazyItemScope ->
        androidx.compose.foundation.layout.Spacer(
            androidx.compose.ui.Modifier.height(androidx.compose.material3.MaterialTheme.spacing.l),
        )
    } as (LazyItemScope, Composer, Int) -> Unit

    // ═══════════════════════════════════════════════════════════════════════
    // ── Buttons & Labels ────────────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    internal val `lambda$325558402`: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        325558402,
        false,
    ) @Composable {
        // This rename title has no receiver, so it fits a plain composable slot, unlike the
        // RowScope labels that follow.
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = R.string.rename_title),
        )
    } as (Composer, Int) -> Unit

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, which place their
     * content in a Row. The scope itself is ignored.
     */
    internal val `lambda$_1102856599`: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -1102856599,
        false,
    ) @Composable { _: RowScope ->
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = R.string.save),
        )
    } as (RowScope, Composer, Int) -> Unit

    /**
     * This is a cancel label; a second cancel label with a different key appears at the end, so
     * the two call sites hold distinct instances.
     */
    internal val `lambda$_934108608`: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -934108608,
        false,
    ) @Composable { _: RowScope ->
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = R.string.cancel),
        )
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$_962266361`: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -962266361,
        false,
    ) @Composable {
        // This account-name text takes no receiver and no arguments, so it can fill any slot typed
        // as a plain composable, such as a label.
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = R.string.account_name),
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$_1063476977`: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -1063476977,
        false,
    ) @Composable {
        // contentDescription = null marks the icon as decorative, so accessibility services skip
        // it; any meaning has to come from nearby text.
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_open_in_new),
            contentDescription = null,
        )
    } as (Composer, Int) -> Unit

    /**
     * This has the same text and receiver type as the earlier cancel label but is a separate
     * instance with key -814037209, so either one can be used wherever RowScope content is
     * expected.
     */
    internal val `lambda$_814037209`: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -814037209,
        false,
    ) @Composable { _: RowScope ->
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = R.string.cancel),
        )
    } as (RowScope, Composer, Int) -> Unit
}
