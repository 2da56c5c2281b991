/*
 * Maps each Provider to the UsageService that reads its usage. The when has no else branch, so it
 * must name every Provider. Three providers share the NewAPISiteService type, and each gets its
 * own instance. Those instances are built once when the file loads and differ only in the site
 * they are given.
 */
package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.data.UsageService

private val packyApi = NewAPISiteService(GatewayUrls.PACKY_API)
/**
 * Built without a site, unlike the other two instances. Each call for Provider.NewAPI returns this
 * same instance.
 */
private val newApi = NewAPISiteService()
// AIHubMix runs on New API: its fixed site answers the New API token usage endpoint.
private val aiHubMix = NewAPISiteService("https://aihubmix.com")

/** The service that reads each provider's usage. */
internal fun serviceOf(provider: Provider): UsageService = when (provider) {
    Provider.Codex -> CodexService
    Provider.Claude -> ClaudeService
    Provider.Cursor -> CursorService
    Provider.Grok -> GrokService
    Provider.Kimi -> KimiService
    Provider.GLM -> GLMService
    Provider.MiniMax -> MiniMaxService
    Provider.DeepSeek -> DeepSeekService
    Provider.Qoder -> QoderService
    Provider.Cline -> ClineService
    Provider.Antigravity -> AntigravityService
    Provider.WorkBuddy -> WorkBuddyService
    Provider.MuseCode -> MuseCodeService
    Provider.Ollama -> OllamaService
    Provider.Droid -> DroidService
    Provider.CommandCode -> CommandCodeService
    Provider.OpenCodeGo -> OpenCodeGoService
    Provider.OpenRouter -> OpenRouterService
    // These three branches return the file-level NewAPISiteService instances above.
    Provider.NewAPI -> newApi
    Provider.Sub2API -> Sub2APIService
    Provider.AICodeMirror -> AICodeMirrorService
    Provider.AIHubMix -> aiHubMix
    Provider.PackyAPI -> packyApi
}
