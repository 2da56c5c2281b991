/*
 * Maps client ids to labels for display. The lookup is an exact-match map read, so an id must
 * match a key character for character, with no trimming or case folding.
 */
package org.galvivio.nowdex.data.tokens

object TokensClientName {
    /**
     * Keys are raw client ids and values are the shown labels. Similar ids need their own entries,
     * since "kilocode" gives "Kilo" while "kilo" gives "Kilo CLI".
     */
    private val names =
        mapOf(
            "opencode" to "OpenCode",
            "claude" to "Claude Code",
            "codex" to "Codex CLI",
            "copilot" to "Copilot",
            "gemini" to "Gemini CLI",
            "cursor" to "Cursor",
            "amp" to "Amp",
            "codebuff" to "Codebuff",
            "freebuff" to "Freebuff",
            "droid" to "Droid",
            "openclaw" to "OpenClaw",
            "hermes" to "Hermes Agent",
            "pi" to "Pi",
            "kimi" to "Kimi",
            "qwen" to "Qwen",
            "roocode" to "Roo Code",
            "kilocode" to "Kilo",
            "kilo" to "Kilo CLI",
            "mux" to "Mux",
            "kiro" to "Kiro",
            "crush" to "Crush",
            "goose" to "Goose",
            "antigravity" to "Antigravity",
            "antigravity-cli" to "Antigravity CLI",
            "zed" to "Zed Agent",
            "trae" to "Trae",
            "warp" to "Warp",
            "cline" to "Cline",
            "synthetic" to "Synthetic",
            "gjc" to "Gajae Code",
            "9router" to "9Router",
            "grok" to "Grok Build",
            "jcode" to "Jcode",
            "commandcode" to "Command Code",
            "micode" to "MiMo Code",
            "junie" to "Junie",
            "zcode" to "ZCode",
            "opencodereview" to "OpenCodeReview",
            "codebuddy" to "CodeBuddy",
            "workbuddy" to "WorkBuddy",
            "devin-cli" to "Devin CLI",
            "devin-desktop" to "Devin Desktop",
            "reasonix" to "Reasonix",
            "fx" to "Fx",
            "senpi" to "Senpi (OmO Native)",
            "augment" to "Augment Code",
            "kimchi" to "Kimchi",
            "prime-agent" to "Prime Agent",
            "cherrystudio" to "Cherry Studio",
            "dsh" to "DeepSeek Harness",
            "mcode" to "MiniMax Code",
            "omp" to "Oh My Pi",
            "lmstudio" to "LM Studio",
            "unsloth" to "Unsloth",
            "hindsight" to "Hindsight",
            "craft-agent" to "Craft Agent",
        )

    /**
     * Returns the mapped label, or the id itself when there is no entry, so an unknown id such as
     * "foo" shows as "foo" and the result is never null.
     */
    fun displayName(id: String): String =
        names[id] ?: id
}
