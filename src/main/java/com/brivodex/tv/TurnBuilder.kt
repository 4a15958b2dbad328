/*
 * Tracks one player's progress through a turn chosen from a list of legal turns, each turn being a
 * sequence of actions. The committed actions form a prefix. Every query is computed from the
 * candidate turns that begin with that prefix: the next distinct actions, their source cells,
 * chained move runs and build targets. A source cell narrows these queries when next actions start
 * from several cells. choose, restore and back re-pick the source automatically.
 */
package com.brivodex.tv

class TurnBuilder(
    legalTurns: List<List<Action>> = emptyList(),
) {
    var legalTurns: List<List<Action>> = legalTurns
        private set
    var prefix: List<Action> = emptyList()
        private set
    var source: Int? = null
        private set

    enum class Stage { NOTHING, PICK_BEAR, PLACE, MOVE, BUILD, MOVE_OR_BUILD, DONE }
    sealed interface Choice {
        val actions: List<Action>
        data class Move(override val actions: List<Action>) : Choice
        data class Build(val action: Action) : Choice {
            override val actions: List<Action>
                get() = listOf(action)
        }
    }

    fun reset(turns: List<List<Action>> = legalTurns) {
        legalTurns = turns
        prefix = emptyList()
        source = null
    }

    fun restore(turns: List<List<Action>>, committed: List<Action>) {
        legalTurns = turns
        prefix = committed
        // The source is set only when every next action starts from the same cell. For example,
        // next actions 3→4 and 3→5 give 3, while 3→4 and 7→1 give null.
        source = nextActions().map { it.from }.distinct().singleOrNull()
    }

    /**
     * An empty prefix matches every turn, so at the start all legal turns are candidates.
     */
    private fun candidates() = legalTurns.filter { it.size >= prefix.size && it.subList(0, prefix.size) == prefix }
    fun nextActions() = candidates().filter { it.size > prefix.size }.map { it[prefix.size] }.distinct()
    fun sources() = nextActions().map { it.from }.distinct()

    // For each candidate turn, the chain of connected move/place actions that follows the prefix.
    private fun moveRuns(): List<List<Action>> {
        val selected = source
        return candidates().mapNotNull { turn ->
            if (turn.size <= prefix.size) return@mapNotNull null
            val run = buildList<Action> {
                var index = prefix.size
                // A run stops at the first action that is not a move or place, or that does not
                // start where the previous action ended. The first action has no predecessor, so
                // it is always accepted.
                while (
                    index < turn.size &&
                    (turn[index].kind == "move" || turn[index].kind == "place") &&
                    (lastOrNull()?.let { turn[index].from == it.to } != false)
                ) {
                    add(turn[index])
                    index++
                }
            }
            // Runs whose first action does not start at the selected source are dropped; with no
            // source selected, all runs are kept.
            run.takeIf { it.isNotEmpty() && (selected == null || it.first().from == selected) }
        }
    }

    fun choicesAt(cell: Int): List<Choice> {
        if (source == null && needsSource()) return emptyList()
        val choices = mutableListOf<Choice>()
        // Only the shortest run ending at the cell is offered, so a one-step move is preferred
        // over a longer chain reaching the same cell.
        moveRuns().filter { it.last().to == cell }.minByOrNull { it.size }?.let { choices += Choice.Move(it) }
        choices += nextActions()
            .filter { it.kind == "build" && it.to == cell && (source == null || it.from == source) }
            .map(Choice::Build)
        return choices
    }

    /**
     * all stops at the first action that choose rejects, and any earlier actions of the choice
     * stay committed.
     */
    fun take(choice: Choice) = choice.actions.all(::choose)
    fun targets() = source?.let { actionTargets(it) } ?: if (needsSource()) emptyList() else actionTargets(null)
    fun optionsAt(cell: Int): List<Action> = if (source == null && needsSource()) emptyList() else {
        val selected = source
        nextActions().filter { (selected == null || it.from == selected) && it.to == cell }
    }
    fun needsSource() = sources().size > 1

    private fun actionTargets(selected: Int?): List<Int> = nextActions()
        .filter { selected == null || it.from == selected }
        .map { it.to }
        .distinct()

    fun canFinish() = candidates().any { it.size == prefix.size }
    fun mustFinish() = canFinish() && nextActions().isEmpty()

    fun selectSource(cell: Int): Boolean {
        if (cell !in sources()) return false
        source = cell
        return true
    }

    fun choose(action: Action): Boolean {
        if (action !in nextActions()) return false
        prefix = prefix + action
        source = nextActions().map { it.from }.distinct().singleOrNull()
        return true
    }

    /**
     * Commits only when exactly one next action lands on the cell; otherwise it returns null and
     * changes nothing.
     */
    fun chooseAt(cell: Int): Action? = optionsAt(cell).singleOrNull()?.takeIf(::choose)

    fun back(): Boolean = when {
        prefix.isNotEmpty() -> {
            // The source is recomputed after dropping, so a manually selected source survives only
            // if it is still the sole one.
            prefix = prefix.dropLast(1)
            source = nextActions().map { it.from }.distinct().singleOrNull()
            true
        }
        source != null -> {
            source = null
            true
        }
        else -> false
    }

    fun completed(): List<Action>? = prefix.takeIf { canFinish() }

    fun stage(): Stage {
        if (legalTurns.isEmpty()) return Stage.NOTHING
        if (source == null && needsSource()) return Stage.PICK_BEAR
        val actions = nextActions()
        if (actions.isEmpty()) return Stage.DONE
        val move = moveTargets().isNotEmpty()
        val build = buildTargets().isNotEmpty()
        return when {
            // A pending place action takes precedence over move and build when naming the stage.
            actions.any { it.kind == "place" } -> Stage.PLACE
            move && build -> Stage.MOVE_OR_BUILD
            move -> Stage.MOVE
            else -> Stage.BUILD
        }
    }

    fun moveTargets(): Set<Int> = if (source == null && needsSource()) emptySet() else moveRuns().map { it.last().to }.toSet()
    fun buildTargets(): Set<Int> {
        if (source == null && needsSource()) return emptySet()
        val selected = source
        return nextActions()
            .filter { it.kind == "build" && (selected == null || it.from == selected) }
            .map { it.to }
            .toSet()
    }
}
