/*
 * Maps each target OS to the CLI command lists the app shows, where each TokensCommand pairs a
 * shell line with a string resource label. The lists are built anew on each property read. The
 * tool getter picks the plain tokens binary on macOS and Linux and the npx form on Windows, and
 * publicLogin and privateLogin prefix their commands with it. setup orders install, login and
 * background start on macOS and Linux, while Windows has no install step and ends with a submit.
 */
package org.galvivio.nowdex.data.tokens

import org.galvivio.nowdex.R

/**
 * A target OS, which decides the commands we show.
 *
 * Windows runs the CLI through `npx tokens-cli@latest`.
 */
enum class TokensPlatform(val title: String) {
    MacOS("macOS"),
    Linux("Linux"),
    Windows("Windows");

    /** The local CLI command. Windows runs it through npx. */
    private val tool: String
        get() = if (this == Windows) "npx tokens-cli@latest" else "tokens"

    /**
     * Kept private, so outside code reaches it only through setup(false).
     */
    private val publicLogin: TokensCommand
        get() = TokensCommand("$tool login", R.string.tokens_cmd_login)

    /**
     * Unlike publicLogin, this one is readable outside setup.
     */
    val privateLogin: TokensCommand
        get() = TokensCommand("$tool login --private", R.string.tokens_cmd_login_private)

    /** Full first-time setup, in order. Unix installs and then logs in. */
    fun setup(isPrivate: Boolean): List<TokensCommand> {
        val login = if (isPrivate) privateLogin else publicLogin
        return when (this) {
            MacOS -> listOf(
                TokensCommand("brew install owo-network/brew/tokens", R.string.tokens_cmd_install),
                login,
                TokensCommand("brew services start tokens", R.string.tokens_cmd_background),
            )
            Linux -> listOf(
                TokensCommand("curl -fsSL https://tokens.ci/install.sh | sh", R.string.tokens_cmd_install),
                login,
                TokensCommand("tokens serve", R.string.tokens_cmd_background),
            )
            // Windows gets two steps instead of three: login, then a one-off submit in place of a
            // background service.
            Windows -> listOf(
                login,
                TokensCommand("npx tokens-cli@latest submit", R.string.tokens_cmd_submit),
            )
        }
    }

    /** Update in place; null on Windows. */
    val update: List<TokensCommand>?
        get() = when (this) {
            MacOS -> listOf(
                TokensCommand("brew upgrade tokens", R.string.tokens_cmd_upgrade),
                TokensCommand("brew services restart tokens", R.string.tokens_cmd_restart),
            )
            Linux -> listOf(
                TokensCommand("curl -fsSL https://tokens.ci/install.sh | sh", R.string.tokens_cmd_reinstall),
                TokensCommand("systemctl --user restart tokens", R.string.tokens_cmd_restart),
            )
            // Windows offers no update list, so readers must handle null.
            Windows -> null
        }

    /** The background service that keeps collecting hands-free. */
    val automatic: List<TokensCommand>
        get() = when (this) {
            MacOS -> listOf(TokensCommand("brew services start tokens", R.string.tokens_cmd_background))
            Linux -> listOf(TokensCommand("tokens serve", R.string.tokens_cmd_serve))
            // Windows reuses its submit command here, labelled with the schedule string rather
            // than a service start.
            Windows -> listOf(
                TokensCommand("npx tokens-cli@latest submit", R.string.tokens_cmd_schedule),
            )
        }

    /** Manual submit commands. */
    val manual: List<TokensCommand>
        get() = when (this) {
            // macOS and Linux share the installed tokens binary, so one list serves both.
            MacOS, Linux -> listOf(
                TokensCommand("tokens submit", R.string.tokens_cmd_submit),
                TokensCommand("tokens status", R.string.tokens_cmd_status),
            )
            Windows -> listOf(
                TokensCommand("npx tokens-cli@latest submit", R.string.tokens_cmd_submit),
            )
        }
}
