/*
 * Turns one day's client rows into per-client totals for display. clients folds rows by client id,
 * summing tokens, cost and messages, and merges the models that clientModels builds for each row
 * by model id. It then fills zero totals from the model sums and sorts the result. messageCount
 * falls back to that output when the day's own message total is not positive, and negative costs
 * and message counts are clamped to zero throughout.
 */
package org.galvivio.nowdex.data.tokens

import kotlin.math.max

/** Groups a day's client rows into per-client details with per-model breakdowns. */
object TokensDayDetails {
    fun clients(day: TokensProfile.Day): List<DayClientDetail> {
        // Keyed by client id, so repeated rows for one client fold into a single entry.
        val clients = LinkedHashMap<String, DayClientDetail>()

        day.clients.forEach { row ->
            val current = clients[row.client]
            val tokens = (current?.tokens ?: TokenParts.zero) + row.tokens
            val modelsById =
                (current?.models.orEmpty())
                    .associateBy { it.modelId }
                    .toMutableMap()

            // A model whose id is already present is summed field by field. For example, two rows
            // that both report model "m", at cost 0.2 and 0.3, leave one "m" at 0.5.
            clientModels(row).forEach { detail ->
                modelsById[detail.modelId] =
                    modelsById[detail.modelId]?.let { existing ->
                        existing.copy(
                            tokens = existing.tokens + detail.tokens,
                            totalTokens = existing.totalTokens + detail.totalTokens,
                            cost = existing.cost + detail.cost,
                            messages = existing.messages + detail.messages,
                        )
                    } ?: detail
            }

            // Row cost and messages are clamped before they are added, so rows costing 0.5 and
            // -0.2 give a client cost of 0.5.
            clients[row.client] =
                DayClientDetail(
                    client = row.client,
                    tokens = tokens,
                    totalTokens = tokens.total,
                    cost = (current?.cost ?: 0.0) + max(0.0, row.cost),
                    messages = (current?.messages ?: 0.0) + max(0.0, row.messages),
                    models = modelsById.values.sortedWith(ModelDetailOrder),
                )
        }

        // A zero client total falls back to the sum over its models, so messages of 0 with models
        // of 3 and 2 gives 5. Ties in cost and tokens are broken by client id.
        return clients
            .values
            .map { detail ->
                val clientMessages =
                    detail.messages.takeIf { it != 0.0 }
                        ?: detail.models.sumOf { it.messages }
                val clientTokens =
                    detail.totalTokens.takeIf { it != 0.0 }
                        ?: detail.models.sumOf { it.totalTokens }
                detail.copy(totalTokens = clientTokens, messages = clientMessages)
            }.sortedWith(
                compareByDescending<DayClientDetail> { it.cost }
                    .thenByDescending { it.totalTokens }
                    .thenBy { it.client },
            )
    }

    fun messageCount(day: TokensProfile.Day, clients: List<DayClientDetail>): Double =
        day.totals.messages.takeIf { it > 0.0 }
            ?: clients.sumOf { it.messages }

    /**
     * With a models map, this builds one entry per model, using model.tokens when positive and the
     * breakdown total otherwise. Without one, it builds a single model from the trimmed row model
     * id, or returns none when that id is blank.
     */
    private fun clientModels(row: TokensProfile.Client): List<DayClientDetail.Model> =
        if (row.models.isNotEmpty()) {
            row.models.map { (modelId, model) ->
                DayClientDetail.Model(
                    modelId = modelId,
                    tokens = model.tokenBreakdown,
                    totalTokens = model.tokens.takeIf { it > 0.0 } ?: model.tokenBreakdown.total,
                    cost = max(0.0, model.cost),
                    messages = max(0.0, model.messages),
                )
            }
        } else {
            row.modelId
                .trim()
                .takeIf(String::isNotEmpty)
                ?.let { modelId ->
                    listOf(
                        DayClientDetail.Model(
                            modelId = modelId,
                            tokens = row.tokens,
                            totalTokens = row.tokens.total,
                            cost = max(0.0, row.cost),
                            messages = max(0.0, row.messages),
                        ),
                    )
                }.orEmpty()
        }

    private val ModelDetailOrder =
        compareByDescending<DayClientDetail.Model> { it.cost }
            .thenByDescending { it.totalTokens }
            .thenBy { it.modelId }
}
