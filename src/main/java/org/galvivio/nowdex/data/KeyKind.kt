package org.galvivio.nowdex.data

import androidx.annotation.StringRes
import org.galvivio.nowdex.R

/** What the user pastes to connect: the field's label, its placeholder, and the noun used in messages. */
enum class KeyKind(
    @StringRes val label: Int,
    @StringRes val placeholder: Int,
    @StringRes val noun: Int,
) {
    ApiKey(R.string.key_api_key, R.string.key_api_key_placeholder, R.string.key_api_key_noun),
    /**
     * A management key rather than a model key; OpenRouter uses it, with its own get-key title.
     */
    Manage(R.string.key_manage, R.string.key_manage_placeholder, R.string.key_manage_noun),
    Pat(R.string.key_pat, R.string.key_pat_placeholder, R.string.key_pat_noun),
    /**
     * MiniMax's kind, paired with a get-key title of its own.
     */
    TokenPlan(R.string.key_token_plan, R.string.key_token_plan_placeholder, R.string.key_token_plan_noun),

    /** Connected by signing in; there is no key field, so the label stands in for the placeholder. */
    SignIn(R.string.key_sign_in, R.string.key_sign_in, R.string.key_sign_in_noun),
}
