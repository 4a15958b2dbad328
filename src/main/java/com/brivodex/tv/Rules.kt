package com.brivodex.tv

import android.util.Log
import com.brivodex.mobile.Game
import com.brivodex.mobile.Mobile
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Evaluates turns locally with the native engine, falling back to the turns
 * the server sent when the engine can't be used.
 *
 * Positions are handed to the engine through [Mobile.loadGame] as the
 * JSON form of [StateDto].
 */
object Rules {

    private const val TAG = "Rules"

    /** Whether the native engine is available. When it isn't, callers fall back
     *  to the server-provided turn list. Probed once, lazily. */
    private var nativeAvailable: Boolean? = null
    /**
     * The result, including false, is cached, so a failed probe is never retried. Throwable is
     * caught because a failed native load is an Error, not an Exception.
     */
    fun nativeReady(): Boolean =
        nativeAvailable ?: try {
            // Any call into the engine shows whether it can be loaded.
            Mobile.powerNames()
            true
        } catch (t: Throwable) {
            Log.w(TAG, "native engine unavailable, falling back to server-sent turns", t)
            false
        }.also { nativeAvailable = it }

    /** An empty entry followed by the engine's power names; only the empty
     *  entry when the names can't be read. */
    fun powerNames(): List<String> =
        listOf("") + try {
            // Any failure, native or parsing, leaves just the leading empty entry instead of
            // throwing.
            json.decodeFromString<List<String>>(Mobile.powerNames())
        } catch (t: Throwable) {
            emptyList()
        }

    /**
     * Every legal turn from [view]. Falls back to the server's own list when the
     * native engine is unavailable, the position can't be loaded or the engine's
     * answer can't be read.
     */
    fun legalTurns(view: GameView): List<List<Action>> {
        if (!nativeReady()) return view.legalTurns
        // A position the engine rejects also falls back to the server's list.
        val game = load(view) ?: return view.legalTurns
        return try {
            json.decodeFromString(game.legalTurnsJSON())
        } catch (t: Throwable) {
            Log.e(TAG, "could not read legal turns", t)
            view.legalTurns
        }
    }

    /**
     * Returns null on any encoding or loading failure so callers fall back instead of throwing.
     */
    private fun load(view: GameView): Game? = try {
        // Powers are listed in player order, one per player.
        val state = json.encodeToString(
            StateDto(
                board = view.board,
                workers = view.workers,
                turn = view.turn,
                powers = view.players.map { it.power },
                winner = view.winner,
                noClimb = view.noClimb,
            ),
        )
        Mobile.loadGame(state)
    } catch (t: Throwable) {
        Log.e(TAG, "could not load position into the engine", t)
        null
    }

    /**
     * A position in the JSON form the engine loads; every field is required.
     */
    @Serializable
    private data class StateDto(
        val board: List<Int>,
        val workers: List<List<Int>>,
        val turn: Int,
        val powers: List<String>,
        val winner: Int,
        val noClimb: List<Boolean>,
    )
}
