package com.brivodex.tv

import kotlinx.serialization.Serializable

/**
 * A single gameplay action. Integer fields default to -1 when not set.
 */
@Serializable
data class Action(
    val kind: String,
    val worker: Int = -1,
    val from: Int = -1,
    val to: Int = -1,
    val push: Int = -1,
    val dome: Boolean = false,
)
