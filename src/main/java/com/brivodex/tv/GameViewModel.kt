package com.brivodex.tv

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivodex.tv.ui.BoardAnim
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Session state for the game screen.
 *
 * Holds two board copies:
 *  - [view]: what's on screen — the local prediction, a replay of the last
 *    turn, or whatever the server last said.
 *  - [authoritative]: the server's last word.
 *
 * The gap between them is read off the server's `pending` echo.
 */
class GameViewModel(app: Application) : AndroidViewModel(app) {

  var view by mutableStateOf<GameView?>(null)
    private set
  private var authoritative: GameView? = null
  var seat by mutableIntStateOf(-2)
    private set
  var roomCode by mutableStateOf<String?>(null)
    private set
  var error by mutableStateOf<String?>(null)
    private set
  var gameOverReason by mutableStateOf<String?>(null)
    private set
  var queued by mutableStateOf(false)
    private set

  /**
   * 12 is the centre square of the 5x5 board.
   */
  var cursor by mutableIntStateOf(12)
    private set
  var honeyDepths by mutableStateOf(mapOf<Int, Int>())
    private set
  var boardAnim by mutableStateOf<BoardAnim?>(null)
    internal set
  var paused by mutableStateOf(false)
    private set
  /** Non-null while the cell under the cursor offers several choices. */
  var pendingChoice by mutableStateOf<List<TurnBuilder.Choice>?>(null)
    private set

  val builder = TurnBuilder()
  private var animId = 0L
  private var replay: Job? = null

  data class TurnUi(
    val stage: TurnBuilder.Stage = TurnBuilder.Stage.NOTHING,
    val source: Int? = null,
    val targets: Set<Int> = emptySet(),
    val moveTargets: Set<Int> = emptySet(),
    val buildTargets: Set<Int> = emptySet(),
    val bears: Set<Int> = emptySet(),
    val canFinish: Boolean = false,
    val finishOn: Int? = null,
  )
  /** Snapshot of the builder for the UI, refreshed by [publish]. */
  var turn by mutableStateOf(TurnUi())
    private set

  private val prefs = app.getSharedPreferences("brivodex", Context.MODE_PRIVATE)
  /**
   * Created once and saved, so the same token is sent on every launch.
   */
  private val token: String = prefs.getString("token", null) ?: run {
    UUID.randomUUID().toString().also { prefs.edit { putString("token", it) } }
  }
  private val client = GameClient(
    serverUrl(), token, prefs.getString("name", null) ?: "Bear", !Rules.nativeReady(), viewModelScope,
  )
  val status: StateFlow<GameClient.Status> = client.status

  fun pause() { paused = true }
  fun resume() { paused = false }

  init {
    viewModelScope.launch { client.messages.collect(::onMessage) }
    client.connect()
  }

  private fun publish() {
    turn = TurnUi(
      stage = builder.stage(),
      source = builder.source,
      targets = builder.targets().toSet(),
      moveTargets = builder.moveTargets(),
      buildTargets = builder.buildTargets(),
      bears = builder.sources().filter { it >= 0 }.toSet(),
      canFinish = builder.canFinish(),
      finishOn = if (builder.canFinish() && !builder.mustFinish()) builder.source else null,
    )
  }

  private fun onMessage(msg: ServerMsg) {
    when (msg.type) {
      "queued" -> queued = true
      "room" -> { roomCode = msg.code; seat = msg.seat; queued = false }
      "error" -> error = msg.error
      "game_over" -> gameOverReason = msg.reason
      "state" -> msg.state?.let { onState(it) }
    }
  }

  private fun onState(next: GameView) {
    val prevAuth = authoritative
    authoritative = next
    error = null
    // Clears a stale reason once a new game leaves the "over" phase.
    if (next.phase != "over") gameOverReason = null

    // Stop any replay that is still animating.
    replay?.cancel()
    // Our own submitted actions that the server has not yet folded into a turn are replayed on top
    // of its state, so the board never jumps back to before them.
    val target = if (next.pending.isEmpty()) next else Predict.applyAll(next, next.pending, next)
    val shown = view
    if (shown == null) {
      view = target
      boardAnim = null     // first board: snap, no slide from nothing
    } else if (sameBoard(shown, target)) {
      view = target        // pending shrunk by submits landing, or phase-only change — nothing to animate
    } else if (next.pending.isEmpty() && next.lastTurn.isNotEmpty() && prevAuth != null) {
      // A completed turn arrived. Replay it as individual predicted sub-turns so
      // sliders and builds show up in sequence, not as one teleport.
      replayTurn(shown, target)   // sets view
    } else {
      boardAnim = diff(shown, target)
      view = target
    }
    rememberHoneyDepths(target)

    // Only sync the builder on authoritative changes, not our own echoes.
    if (prevAuth == null || prevAuth.seq != next.seq) {
      pendingChoice = null
      // Seat -2 means no seat; only seats 0 and 1 can build turns, and only in placement or play.
      val myTurn = seat in 0..1 && next.turn == seat && (next.phase == "placement" || next.phase == "play")
      // Restoring with the pending list lets a rejoining player carry on mid-turn.
      builder.restore(if (myTurn) Rules.legalTurns(next) else emptyList(), if (myTurn) next.pending else emptyList())
      if (myTurn) autoAdvance()
      publish()
    }
  }

  /** Animate the last turn's actions in sequence, then show the final authoritative state. */
  private fun replayTurn(from: GameView, target: GameView) {
    var prev = from
    // Kept so a newer state or leaving the room can cancel it mid-replay.
    replay = viewModelScope.launch {
      for (action in target.lastTurn) {
        val step = Predict.apply(prev, action, target)
        boardAnim = diff(prev, step)
        view = step
        delay(ACTION_MS)
        prev = step
      }
      // Settle against the authoritative snapshot so any prediction drift is corrected.
      boardAnim = diff(prev, target)
      view = target
    }
  }

  private fun sameBoard(a: GameView, b: GameView): Boolean =
    a.board == b.board && a.workers == b.workers

  /** Authoritative state with every action of the builder's prefix applied. */
  private fun predicted(): GameView? = authoritative?.let { base ->
    builder.prefix.fold(base) { acc, action -> Predict.apply(acc, action, base) }
  }

  private fun showPrediction() {
    val target = predicted() ?: return
    val shown = view
    boardAnim = shown?.let { diff(it, target) }
    view = target
    rememberHoneyDepths(target)
  }

  /** Square indices that changed and worker cells that moved. */
  private fun diff(a: GameView?, b: GameView): BoardAnim? {
    if (a == null) return null
    val from = mutableMapOf<Int, Int>()
    // Keys are team * 2 + worker, so team 1's worker 0 is key 2. Only moves between two board
    // squares are recorded; a worker going from or to -1 gets no slide.
    for (t in 0..1) for (w in 0..1) {
      val old = a.workers.getOrNull(t)?.getOrNull(w) ?: -1
      val new = b.workers.getOrNull(t)?.getOrNull(w) ?: -1
      if (old >= 0 && new >= 0 && old != new) from[t * 2 + w] = old
    }
    // getOrNull counts squares missing from the old board as changed.
    val heightChanged = b.board.indices.filter { i -> a.board.getOrNull(i) != b.board[i] }.toSet()
    if (from.isEmpty() && heightChanged.isEmpty()) return null
    // The id always grows, so two diffs with the same content still count as new animations.
    return BoardAnim(++animId, a.board, from, heightChanged)
  }

  /**
   * Levels below 4 are stored as-is. At 4 or more a square keeps its last stored depth, or 0 if it
   * was never seen lower; a square going from 3 to 4 keeps 3.
   */
  private fun rememberHoneyDepths(state: GameView) {
    val next = honeyDepths.toMutableMap()
    state.board.forEachIndexed { square, level ->
      if (level < Predict.DOME) next[square] = level
      else if (square !in next) next[square] = 0
    }
    honeyDepths = next
  }

  private fun autoAdvance() {
    // When no explicit source pick is needed, the first source is taken automatically.
    if (builder.source == null && !builder.needsSource()) builder.sources().firstOrNull()?.let { builder.selectSource(it) }
    // Falls back to the first bear on the board; leaves the cursor alone if there is neither.
    cursor = builder.targets().firstOrNull() ?: builder.sources().firstOrNull { it >= 0 } ?: return
  }

  companion object {
    val DEFAULT_SERVER = "wss://server.example/ws"
    const val ACTION_MS = 300L
  }
  fun moveCursor(dRow: Int, dCol: Int) {
    // The board is 5x5 with index row * 5 + col; moving past an edge clamps. From 12 (row 2, col
    // 2), (-1, 0) gives 7.
    val row = (cursor / 5 + dRow).coerceIn(0, 4)
    val col = (cursor % 5 + dCol).coerceIn(0, 4)
    cursor = row * 5 + col
  }

  /** Acts on the cell under the cursor: picks a source, finishes the turn, or takes a choice. */
  fun activate() {
    // Input is ignored while a choice list is open.
    if (pendingChoice != null) return
    val t = cursor
    if (builder.source == null && builder.needsSource()) {
      if (builder.selectSource(t)) {
        cursor = builder.targets().firstOrNull() ?: cursor
        publish(); return
      }
    } else {
      if (builder.canFinish() && !builder.mustFinish() && t == builder.source) { finishTurn(); return }
      val choices = builder.choicesAt(t)
      if (choices.isNotEmpty()) {
        if (choices.size == 1) {
          val choice = choices.first()
          if (builder.take(choice)) { afterAction(choice.actions.size) }
        } else { pendingChoice = choices }
      }
    }
  }

  fun resolveChoice(choice: TurnBuilder.Choice) {
    pendingChoice = null
    if (builder.take(choice)) { afterAction(choice.actions.size) }
  }

  private fun afterMutation() = publish()

  fun cancelChoice() { pendingChoice = null }

  private fun afterAction(committed: Int) {
    if (committed <= 0) return
    // Read before showPrediction and publish, while the last `committed` entries are the actions
    // just taken.
    val showing = builder.prefix.takeLast(committed)
    // The prediction is shown before submitting so the board moves without waiting for the server
    // echo.
    showPrediction()
    showing.forEach { client.submitAction(it) }
    cursor = builder.targets().firstOrNull() ?: cursor
    afterMutation()
  }
  fun finishTurn() { if (builder.canFinish()) client.endTurn() }

  fun back(): Boolean {
    if (pendingChoice != null) { pendingChoice = null; return true }
    // Read before back(), which may empty the prefix. Stepping back with no committed action sends
    // no undo.
    val hadPrefix = builder.prefix.isNotEmpty()
    val ok = builder.back()
    if (ok) {
      // Retract the last submitted action on the server as well.
      if (hadPrefix) client.undoAction()
      showPrediction(); publish()
    }
    return ok
  }

  fun queue() = client.queue()
  fun cancelQueue() { client.cancelQueue(); queued = false }
  fun createRoom() = client.createRoom()
  /**
   * Codes are uppercased so they match however they were typed.
   */
  fun joinRoom(code: String) = client.joinRoom(code.uppercase())
  fun spectate(code: String) = client.spectate(code.uppercase())
  fun pickPower(power: String) = client.pickPower(power)
  fun resign() { paused = false; client.resign() }
  fun rematch() = client.rematch()
  fun leaveRoom() {
    paused = false
    replay?.cancel()
    client.send(ClientMsg(type = "leave_room"))
    // Back to the same values as on creation.
    authoritative = null; view = null; seat = -2; roomCode = null
    gameOverReason = null; queued = false
    honeyDepths = emptyMap(); builder.reset(emptyList()); publish()
  }

  override fun onCleared() { client.close(); super.onCleared() }

  private fun serverUrl(): String = prefs.getString("server", null) ?: DEFAULT_SERVER
}
