package com.brivodex.tv.ui

/**
 * Board geometry, in pixels.
 */
internal object Spec {
    /** Bleed around each source cell. */
    const val BLEED = 16f

    /** Size of one source cell. */
    const val CANVAS = 192f

    /** Size of one pan. */
    const val TILE = 160f

    /** Edge length of the board. */
    const val BOARD = 848f

    /** Distance between neighbouring pans. */
    const val PITCH = 172f

    /** Horizontal position of the bear's feet within the tile. */
    const val FOOT_X = 80f

    /** Vertical position of the bear's feet within the tile. */
    const val FOOT_Y = 158f

    /** Vertical anchor of the bear's feet. */
    const val FOOT_ANCHOR_Y = 158f

    /** Vertical pixels per level. */
    const val LEVEL_RISE = 18f

    /**
     * Stand surface for each of the four levels a stack can reach.
     */
    val STAND_SURFACE = floatArrayOf(132f, 114f, 96f, 78f)

    /** Stand surface for the given level, clamped to 0..3. */
    fun standSurface(level: Int) = STAND_SURFACE[level.coerceIn(0, 3)]

    /** Bear draw size. */
    const val BEAR_W = 160f
    /**
     * At 176, a bear is 16 taller than a TILE, the same as BLEED. BEAR_W equals TILE, so only the
     * height exceeds a pan's size.
     */
    const val BEAR_H = 176f
}
