/*
 * Returns the demo account list whenever settings.demoMode is set, otherwise the real list.
 */
package org.galvivio.nowdex.ui

import org.galvivio.nowdex.data.AccountState
import org.galvivio.nowdex.data.Settings

internal fun selectAccounts(real: List<AccountState>, settings: Settings, demo: List<AccountState>): List<AccountState> =
    if (settings.demoMode) demo else real
