/*
 * Lists every supported service as one enum entry, carrying its stored id, display name, logo,
 * brand colour and the way an account connects to it: a key kind, any regions, a sign-in flow, a
 * base URL or an access token. fromId turns a stored id back into an entry, and service hands each
 * entry to serviceOf to get the code that reads its usage. Account keeps a Provider and falls back
 * to its displayName when there is no site name.
 */
package org.galvivio.nowdex.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.providers.serviceOf

/** One endpoint choice of a provider, e.g. its global or China site. */
data class Region(val id: String, @StringRes val title: Int)

/**
 * Shared by the providers that offer the same global and China endpoints; GLM lists its own
 * regions, whose titles differ.
 */
private val GLOBAL_OR_CHINA = listOf(
    Region("global", R.string.region_global),
    Region("china", R.string.region_china),
)

/**
 * Every service the app reads usage from. [id] is stored with each account, so it never changes.
 * A provider with [signIn] connects through a browser sign-in; the others take a key (and, for a
 * gateway, a base URL).
 */
enum class Provider(
    val id: String,
    val displayName: String,
    @DrawableRes val icon: Int,
    /** ARGB; null draws the logo in the surrounding content colour. */
    val brandColor: Long? = null,
    val keyKind: KeyKind = KeyKind.ApiKey,
    val regions: List<Region> = emptyList(),
    val signIn: SignIn? = null,
    val needsBaseUrl: Boolean = false,
    val supportsAccessToken: Boolean = false,
    @StringRes val keyNotice: Int? = null,
    @StringRes val keyHint: Int? = null,
    @StringRes val getKeyTitle: Int = R.string.get_api_key,
) {
    /**
     * Every entry here with KeyKind.SignIn also sets signIn, and the rest take a key. The brand
     * colours have FF in their top byte, so they are fully opaque. Ids are unique across the
     * entries, and their order is the order in which fromId searches.
     */
    Codex(
        "codex", "Codex", R.drawable.ic_provider_codex,
        keyKind = KeyKind.SignIn, signIn = SignIns.codex,
    ),
    Claude(
        "claude", "Claude", R.drawable.ic_provider_claude, 0xFFD97757,
        keyKind = KeyKind.SignIn, signIn = SignIns.claude,
    ),
    Cursor("cursor", "Cursor", R.drawable.ic_provider_cursor),
    Grok(
        "grok", "Grok", R.drawable.ic_provider_grok,
        keyKind = KeyKind.SignIn, signIn = SignIns.grok,
    ),
    Kimi(
        "kimi", "Kimi", R.drawable.ic_provider_kimi, 0xFF1783FF,
        keyKind = KeyKind.SignIn, signIn = SignIns.kimi,
    ),
    GLM(
        "glm", "GLM", R.drawable.ic_provider_glm, 0xFF3366D9,
        regions = listOf(
            Region("global", R.string.region_glm_global),
            Region("china", R.string.region_glm_china),
        ),
    ),
    MiniMax(
        "minimax", "MiniMax", R.drawable.ic_provider_minimax, 0xFFE73562,
        keyKind = KeyKind.TokenPlan, regions = GLOBAL_OR_CHINA, getKeyTitle = R.string.get_token_plan_key,
    ),
    DeepSeek(
        "deepseek", "DeepSeek", R.drawable.ic_deepseek, 0xFF4D6BFF,
        keyHint = R.string.hint_balance_query,
    ),
    Qoder("qoder", "Qoder", R.drawable.ic_provider_qoder, keyKind = KeyKind.Pat, getKeyTitle = R.string.get_pat),
    Cline("cline", "Cline", R.drawable.ic_provider_cline, 0xFF5487C8),
    Antigravity(
        "antigravity", "Antigravity", R.drawable.ic_provider_antigravity, 0xFF4285F4,
        keyKind = KeyKind.SignIn, signIn = SignIns.antigravity,
    ),
    WorkBuddy(
        "workbuddy", "WorkBuddy", R.drawable.ic_provider_workbuddy, 0xFF0DC8A6,
        keyKind = KeyKind.SignIn, signIn = SignIns.workBuddy,
    ),
    MuseCode(
        "musecode", "MuseCode", R.drawable.ic_provider_musecode,
        keyKind = KeyKind.SignIn, signIn = SignIns.museCode,
    ),
    Ollama("ollama", "Ollama", R.drawable.ic_provider_ollama),
    Droid("droid", "Droid", R.drawable.ic_provider_droid),
    CommandCode("commandcode", "Command Code", R.drawable.ic_provider_commandcode),
    OpenCodeGo("opencode-go", "OpenCode Go", R.drawable.ic_provider_opencode_go),
    OpenRouter(
        "openrouter", "OpenRouter", R.drawable.ic_provider_openrouter,
        keyKind = KeyKind.Manage, keyNotice = R.string.notice_openrouter, getKeyTitle = R.string.get_management_key,
    ),
    NewAPI(
        "newapi", "New API", R.drawable.ic_provider_newapi,
        needsBaseUrl = true, supportsAccessToken = true,
    ),
    Sub2API("sub2api", "Sub2API", R.drawable.ic_provider_sub2api, needsBaseUrl = true),
    AICodeMirror("aicodemirror", "AICodeMirror", R.drawable.ic_provider_aicodemirror),
    AIHubMix("aihubmix", "AIHubMix", R.drawable.ic_provider_aihubmix, keyNotice = R.string.notice_aihubmix),
    PackyAPI("packyapi", "PackyAPI", R.drawable.ic_provider_packyapi, supportsAccessToken = true),
    ;

    /** The region a new account starts with: the first one, or "" when there is no choice. */
    val defaultRegion: String get() = regions.firstOrNull()?.id ?: ""

    /**
     * A getter, so serviceOf is called on each read rather than once per entry.
     */
    val service: UsageService get() = serviceOf(this)

    companion object {
        // Ids are compared exactly, with case, and null comes back for an id that no entry has.
        fun fromId(id: String): Provider? = entries.firstOrNull { it.id == id }
    }
}
