package com.brivodex.tv

import androidx.annotation.DrawableRes

/**
 * Bundled artwork and rule text for the friend-bear cards.
 *
 * Each friend has four drawables:
 *
 *   • card      → the full roster card
 *   • thumb     → a small thumbnail
 *   • icon      → a seat icon
 *   • portrait  → the bare portrait image
 */
object FriendArt {
    /** Key for the base game (no friend). */
    const val NONE = ""

    /** Drawable resource ids for one friend. */
    data class Art(
        @DrawableRes val card: Int,
        @DrawableRes val thumb: Int,
        @DrawableRes val icon: Int,
        @DrawableRes val portrait: Int,
    )

    /**
     * Keys must match the names in rules exactly, including case, because lookup is a plain map
     * get. A friend listed in rules but missing here makes get return null. NONE has a rules entry
     * but no artwork entry, so get(NONE) returns null and callers must handle that case. All four
     * Art arguments are plain Int ids, so swapping their order still compiles and only shows up as
     * the wrong image on screen. The order is card, thumb, icon, then the *_art drawable, which
     * fills the portrait slot.
     */
    private val byName: Map<String, Art> = mapOf(
        "Raccoon" to Art(R.drawable.friend_raccoon_card, R.drawable.friend_raccoon_thumb, R.drawable.friend_raccoon_icon, R.drawable.friend_raccoon_art),
        "Hare" to Art(R.drawable.friend_hare_card, R.drawable.friend_hare_thumb, R.drawable.friend_hare_icon, R.drawable.friend_hare_art),
        "Heron" to Art(R.drawable.friend_heron_card, R.drawable.friend_heron_thumb, R.drawable.friend_heron_icon, R.drawable.friend_heron_art),
        "Bee" to Art(R.drawable.friend_bee_card, R.drawable.friend_bee_thumb, R.drawable.friend_bee_icon, R.drawable.friend_bee_art),
        "Squirrel" to Art(R.drawable.friend_squirrel_card, R.drawable.friend_squirrel_thumb, R.drawable.friend_squirrel_icon, R.drawable.friend_squirrel_art),
        "Beaver" to Art(R.drawable.friend_beaver_card, R.drawable.friend_beaver_thumb, R.drawable.friend_beaver_icon, R.drawable.friend_beaver_art),
        "Crow" to Art(R.drawable.friend_crow_card, R.drawable.friend_crow_thumb, R.drawable.friend_crow_icon, R.drawable.friend_crow_art),
        "Moose" to Art(R.drawable.friend_moose_card, R.drawable.friend_moose_thumb, R.drawable.friend_moose_icon, R.drawable.friend_moose_art),
        "Otter" to Art(R.drawable.friend_otter_card, R.drawable.friend_otter_thumb, R.drawable.friend_otter_icon, R.drawable.friend_otter_art),
        "Badger" to Art(R.drawable.friend_badger_card, R.drawable.friend_badger_thumb, R.drawable.friend_badger_icon, R.drawable.friend_badger_art),
    )

    /** Artwork for [name], or null if there is none bundled. */
    fun get(name: String): Art? = byName[name]

    /** Display name, with the base game shown as "No friend" rather than an
     *  empty string. */
    fun displayName(name: String): String = if (name == NONE) "No friend" else name

    /** One-line description of each friend's power, keyed by friend name. */
    val rules: Map<String, String> = mapOf(
        NONE to "The base game, with no special ability. Move one bear, then build.",
        "Raccoon" to "Your bear may move into a space occupied by an opponent's bear, swapping places with it.",
        "Hare" to "Your bear may move one additional time, but not back to the space it started on.",
        "Heron" to "If one of your bears moved up this turn, opponent bears cannot move up next turn.",
        "Bee" to "Your bear may place honey on any stack height, sealing the pan immediately.",
        "Squirrel" to "Your bear may build one additional time, but not on the same pan.",
        "Beaver" to "Your bear may build one additional pancake on the same pan, but may not seal it with honey.",
        "Crow" to "If your bears do not change height, they may each move any number of times, then build.",
        "Moose" to "Your bear may move into an opponent's space, shoving that bear one pan further in the same direction, if that pan is free.",
        "Otter" to "You also win if your bear moves down two or more levels.",
        "Badger" to "If your bear does not move up, it may build both before and after moving.",
    )
}
