package org.galvivio.nowdex.data

import org.galvivio.nowdex.R

/**
 * The sign-in settings of the providers that connect by signing in. Grok, WorkBuddy and Muse Code
 * publish no sign-in endpoints: theirs are taken on the provider's own sign-in host. A client id left
 * empty is not known.
 */
internal object SignIns {
    val codex = SignIn(
        R.string.codex_sign_in_body,
        authorizeUrl = "https://auth.openai.com/oauth/authorize",
        tokenUrl = "https://auth.openai.com/oauth/token",
        clientId = "app_EMoamEEZ73f0CkXaXp7hrann",
        scope = "openid profile email offline_access",
    )
    val claude = SignIn(
        R.string.claude_sign_in_body,
        authorizeUrl = "https://claude.ai/oauth/authorize",
        tokenUrl = "https://console.anthropic.com/v1/oauth/token",
        clientId = "9d1c250a-e61b-44d9-88ed-5944d1962f5e",
        scope = "user:profile user:inference",
    )
    val grok = SignIn(R.string.grok_sign_in_body, "https://auth.x.ai/oauth2/authorize", "https://auth.x.ai/oauth2/token", "")
    val kimi = SignIn(
        R.string.kimi_sign_in_body,
        authorizeUrl = "https://www.kimi.com/code/authorize_device",
        tokenUrl = "https://auth.kimi.com/api/oauth/token",
        clientId = "17e5f671-d194-4dfb-9706-5516cb48c098",
        deviceUrl = "https://auth.kimi.com/api/oauth/device_authorization",
    )
    val antigravity = SignIn(
        R.string.antigravity_sign_in_body,
        authorizeUrl = "https://accounts.google.com/o/oauth2/v2/auth",
        tokenUrl = "https://oauth2.googleapis.com/token",
        clientId = "",
    )
    val workBuddy = SignIn(R.string.workbuddy_sign_in_body, "https://www.codebuddy.cn/oauth/authorize", "https://www.codebuddy.cn/oauth/token", "")
    val museCode = SignIn(R.string.musecode_sign_in_body, "https://www.meta.ai/oauth/authorize", "https://www.meta.ai/oauth/token", "")
}
