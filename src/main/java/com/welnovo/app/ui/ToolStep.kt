/*
 * Holds a named step with a text body and a done flag.
 */
package com.welnovo.app.ui

data class ToolStep(
    val name: String,
    val body: String,
    val done: Boolean,
)
