/*
 * Holds one serializable message: a required type string, plus optional fields that take their
 * null or false defaults when absent from input.
 */
package com.brivodex.tv

import kotlinx.serialization.Serializable

@Serializable
data class ClientMsg(
    val type: String,
    val token: String? = null,
    val name: String? = null,
    val wantLegalTurns: Boolean = false,
    val code: String? = null,
    val power: String? = null,
    val turn: List<Action>? = null,
    val action: Action? = null,
)
