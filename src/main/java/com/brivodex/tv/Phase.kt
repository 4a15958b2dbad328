/*
 * Five string constants, declared in order from waiting to over.
 */
package com.brivodex.tv

/** Room phases. */
object Phase {
    const val WAITING = "waiting"
    const val POWERS = "powers"
    const val PLACEMENT = "placement"
    const val PLAY = "play"
    const val OVER = "over"
}
