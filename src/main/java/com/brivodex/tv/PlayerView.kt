/*
 * Serializable per-player record with a name, power and picked/connected flags, all defaulted.
 */
package com.brivodex.tv

import kotlinx.serialization.Serializable

@Serializable
data class PlayerView(
    val name: String = "",
    val power: String = "",
    val picked: Boolean = false,
    val connected: Boolean = false,
)
