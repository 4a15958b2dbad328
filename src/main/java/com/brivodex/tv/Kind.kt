/*
 * String constants for three kinds: build, move and place.
 */
package com.brivodex.tv

object Kind {
    const val BUILD = "build"
    const val MOVE = "move"
    const val PLACE = "place"
}
