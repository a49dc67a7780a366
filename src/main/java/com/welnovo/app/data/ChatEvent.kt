/*
 * Models each event a chat stream can yield as one case of a sealed interface, so a `when` over
 * tokens, tool activity, blocks, budget, errors, input requests and Done can be exhaustive.
 */
package com.welnovo.app.data

sealed interface ChatEvent {
    data class Token(val content: String, val finalAnswer: Boolean = false, val replace: Boolean = false) : ChatEvent
    data class ToolCall(val name: String, val body: String) : ChatEvent
    data class ToolResult(val name: String, val body: String) : ChatEvent
    data class ToolProgress(val name: String, val body: String) : ChatEvent
    data class Blocks(val name: String, val blocks: List<VisualBlock>) : ChatEvent
    data class Budget(val total: Long, val cost: String) : ChatEvent
    data class Error(val message: String) : ChatEvent
    data class InputRequest(val requestId: String, val kind: String, val description: String, val url: String? = null) : ChatEvent
    /**
     * Done holds no data, so one shared instance serves every use.
     */
    data object Done : ChatEvent
}
