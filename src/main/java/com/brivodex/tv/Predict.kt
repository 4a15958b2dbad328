/*
 * Builds a predicted GameView by replaying actions on copies of the base board and worker lists,
 * so the inputs are never changed. applyAll feeds each result into the next call, so after the
 * first action the turn used for placement comes from meta.
 */
package com.brivodex.tv

// Applies Actions to a snapshot's board and workers. Everything else in the
// result is taken from `meta`.
object Predict {
    const val DOME = 4

    fun apply(base: GameView, action: Action, meta: GameView): GameView {
        val board = base.board.toMutableList()
        val workers = base.workers.map { it.toMutableList() }.toMutableList()
        when (action.kind) {
            "move" -> {
                // The pushed worker at `to` moves to `push` first; otherwise two workers would
                // share `to` and this search could hit the mover.
                if (action.push >= 0) moveWorkerAt(workers, action.to, action.push)
                moveWorkerAt(workers, action.from, action.to)
            }
            "build" -> {
                val b = action.to
                if (b in board.indices) {
                    // Height rises by one, capped at DOME: 3 becomes 4, 4 stays 4.
                    board[b] = if (action.dome) DOME else minOf(board[b] + 1, DOME)
                }
            }
            "place" -> {
                workers.getOrNull(base.turn)?.let { mine ->
                    if (action.worker in mine.indices) mine[action.worker] = action.to
                }
            }
            else -> { /* other kinds leave board and workers unchanged */ }
        }
        return meta.copy(board = board, workers = workers.map { it.toList() })
    }

    fun applyAll(base: GameView, turn: List<Action>, meta: GameView): GameView {
        var v = base
        for (a in turn) v = apply(v, a, meta)
        return v
    }

    private fun moveWorkerAt(workers: List<MutableList<Int>>, from: Int, to: Int) {
        for (player in workers) {
            // Only the first worker found on `from` moves; a missing square is ignored.
            val i = player.indexOf(from)
            if (i >= 0) {
                player[i] = to
                return
            }
        }
    }
}
