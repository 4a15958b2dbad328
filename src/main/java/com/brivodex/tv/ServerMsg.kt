/*
 * Serializable server message whose fields except type default to null, or to -2 for seat, when
 * absent.
 */
package com.brivodex.tv

import kotlinx.serialization.Serializable

/**
 * When decoding, missing keys take these default values.
 */
@Serializable
data class ServerMsg(
    val type: String,
    val token: String? = null,
    val code: String? = null,
    val seat: Int = -2,   // -2 when the message carries no seat
    val state: GameView? = null,
    val error: String? = null,
    val reason: String? = null,
    val peer: String? = null,
)
