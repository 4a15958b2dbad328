/*
 * Hosts the TV app's Compose UI and routes the remote's keys. The activity keeps the lobby mode as
 * Compose state and hands Screen both the value and a setter. Screen chooses the lobby, the pause
 * menu, the waiting line, the friend picker or the board from the view model's room code, view,
 * pause flag and phase. dispatchKeyEvent sends each key press through onKey, which acts on the
 * view model for the choice list, pause, lobby and board. Keys that onKey declines fall through to
 * the framework, which moves the focus between TvButtons.
 */
package com.brivodex.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brivodex.tv.ui.Board

/** The TV launcher activity: the lobby, the friend picker and the board, driven by the remote. */
class MainActivity : ComponentActivity() {

  /**
   * Obtained through viewModels(), so it outlives a recreation of the activity; the tests reach
   * this same instance through ViewModelProvider.
   */
  private val vm: GameViewModel by viewModels()
  /**
   * Held here rather than inside Screen so that onKey can read it for the back key; a change
   * recomposes Screen.
   */
  private var mode by mutableStateOf(LobbyMode.MENU)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) { Screen(vm, mode) { mode = it } }
      }
    }
  }

  /**
   * Keeps the verdict of the last ACTION_DOWN so that the matching release is consumed too;
   * otherwise the release of a key the game acted on would still reach the default key handling.
   */
  private var handled = false

  /** Keys the board and the menus act on, pressed and released; the rest move the focus between controls. */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Only a press recomputes the verdict; a release or repeat of another kind reuses whatever the
    // last press decided.
    if (event.action == KeyEvent.ACTION_DOWN) handled = onKey(event.keyCode)
    return handled || super.dispatchKeyEvent(event)
  }

  /**
   * Returns true when the key was consumed. The order of the branches decides who owns a key: an
   * open choice list first, then the pause menu, then the lobby, and only then the board. For
   * example, back with a choice list open cancels the list and never reaches the undo. Any key
   * other than back falls through in the first three cases so that the focus can move between
   * buttons.
   */
  private fun onKey(code: Int): Boolean {
    val back = code == KeyEvent.KEYCODE_BACK
    val phase = vm.view?.phase
    when {
      vm.pendingChoice != null -> if (back) vm.cancelChoice() else return false
      vm.paused -> if (back) vm.resume() else return false
      // Back on a code field returns to the menu; back on the menu itself is left to the default
      // handling.
      vm.roomCode == null -> if (back && mode != LobbyMode.MENU) mode = LobbyMode.MENU else return false
      // During WAITING, POWERS and OVER the board takes no keys, so the buttons there get the
      // focus keys.
      phase != Phase.PLACEMENT && phase != Phase.PLAY -> return false
      // Checked before the seat, so a spectator can also pause. For a player, back first tries to
      // take back part of the turn, and it pauses only when there is nothing left to take back.
      back -> if (!vm.back()) vm.pause()
      // A spectator (seat -1) gets no cursor, so the arrows and OK go to the focus instead.
      vm.seat !in 0..1 -> return false
      // The first argument is the row step and the second the column step.
      code == KeyEvent.KEYCODE_DPAD_UP -> vm.moveCursor(-1, 0)
      code == KeyEvent.KEYCODE_DPAD_DOWN -> vm.moveCursor(1, 0)
      code == KeyEvent.KEYCODE_DPAD_LEFT -> vm.moveCursor(0, -1)
      code == KeyEvent.KEYCODE_DPAD_RIGHT -> vm.moveCursor(0, 1)
      code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER -> vm.activate()
      else -> return false
    }
    return true
  }
}

/** A button framed while it has the remote's focus; with [takeFocus] it takes the focus when it first shows. */
@Composable
internal fun TvButton(onClick: () -> Unit, takeFocus: Boolean = false, content: @Composable RowScope.() -> Unit) {
  // Both objects are remembered, so the same focus target and interaction state survive
  // recomposition.
  val focus = remember { FocusRequester() }
  val source = remember { MutableInteractionSource() }
  // A transparent frame when unfocused keeps the border width constant, so the layout does not
  // shift as the focus moves.
  val frame = if (source.collectIsFocusedAsState().value) Color.White else Color.Transparent
  Button(onClick, Modifier.focusRequester(focus).border(3.dp, frame, ButtonDefaults.shape), interactionSource = source, content = content)
  // LaunchedEffect(Unit) runs once each time the button enters composition, so the focus is taken
  // on first show and not on every recomposition.
  if (takeFocus) LaunchedEffect(Unit) { focus.requestFocus() }
}

/**
 * onClick comes last so that callers can pass it as a trailing lambda, as the Join and Watch
 * buttons do.
 */
@Composable
internal fun TvButton(label: String, takeFocus: Boolean = false, onClick: () -> Unit) = TvButton(onClick, takeFocus) { Text(label) }

@Composable
private fun Screen(vm: GameViewModel, mode: LobbyMode, onMode: (LobbyMode) -> Unit) {
  val status by vm.status.collectAsState()
  val view = vm.view
  Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The connection status, lowercased; the tests wait for "BrivoDex: connected" before pressing
    // keys.
    Text("BrivoDex: ${status.name.lowercase()}")
    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    val code = vm.roomCode
    when {
      // The lobby stays up until both a room code and a first view have arrived.
      code == null || view == null -> Lobby(vm, mode, onMode)
      // Pause is checked before the phase, so the pause menu covers every phase of a room.
      vm.paused -> {
        Text("Paused")
        TvButton("Resume", true, onClick = vm::resume)
        if (vm.seat >= 0) TvButton("Resign", onClick = vm::resign)
        TvButton("Leave", onClick = vm::leaveRoom)
      }
      view.phase == Phase.WAITING -> Text("Room $code: waiting for the opponent")
      view.phase == Phase.POWERS -> Powers(vm, view)
      else -> Board(vm, view)
    }
  }
}

@Composable
private fun Lobby(vm: GameViewModel, mode: LobbyMode, onMode: (LobbyMode) -> Unit) {
  // Resets the mode each time the lobby enters composition, for example after leaving a room, so a
  // leftover code mode does not reopen the field.
  LaunchedEffect(Unit) { onMode(LobbyMode.MENU) }
  when {
    // Queuing overrides the mode, so only Cancel shows while waiting for a match.
    vm.queued -> {
      Text("Looking for an opponent…")
      TvButton("Cancel", true, onClick = vm::cancelQueue)
    }
    mode == LobbyMode.MENU -> {
      TvButton("Quick match", true, onClick = vm::queue)
      TvButton("Create room", onClick = vm::createRoom)
      TvButton("Join with a code", onClick = { onMode(LobbyMode.JOIN_CODE) })
      TvButton("Watch with a code", onClick = { onMode(LobbyMode.WATCH_CODE) })
    }
    else -> {
      // The typed code lives only while this branch is composed; going back to the menu drops it.
      var code by remember { mutableStateOf("") }
      val focus = remember { FocusRequester() }
      // D-pad down leaves the field for its button.
      val focusManager = LocalFocusManager.current
      // True only for a DirectionDown key-down when moveFocus succeeds, so that is the only event
      // consumed; other keys, and the key-up, reach the field as usual.
      val down = Modifier.onPreviewKeyEvent {
        it.key == Key.DirectionDown && it.type == KeyEventType.KeyDown && focusManager.moveFocus(FocusDirection.Down)
      }
      OutlinedTextField(code, { code = it }, Modifier.focusRequester(focus).then(down), label = { Text("Room code") }, singleLine = true)
      LaunchedEffect(Unit) { focus.requestFocus() }
      if (mode == LobbyMode.JOIN_CODE) TvButton("Join") { vm.joinRoom(code) } else TvButton("Watch") { vm.spectate(code) }
    }
  }
}

/** The name of the player in [seat], or its place when it has none. */
internal fun GameView.playerName(seat: Int) = players[seat].name.ifEmpty { "Player ${seat + 1}" }

/** Both players with their friend once picked: its name and, where there is art, its icon. */
@Composable
internal fun Players(view: GameView) {
  // Shows the friend only once picked is set; the icon is drawn only when FriendArt has art for
  // that power.
  view.players.forEachIndexed { seat, player ->
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Text("${view.playerName(seat)}: " +
        if (player.picked) FriendArt.displayName(player.power) else "choosing a friend")
      if (player.picked) FriendArt.get(player.power)?.let { Image(painterResource(it.icon), null, Modifier.size(24.dp)) }
    }
  }
}

@Composable
private fun Powers(vm: GameViewModel, view: GameView) {
  Text("Pick a friend")
  Players(view)
  // Stops after the players for spectators and for a player who has already picked: getOrNull(-1)
  // is null, and null != false holds, so seat -1 returns here just as picked == true does.
  if (view.players.getOrNull(vm.seat)?.picked != false) return
  // Remembered, so the engine is asked for the names once per entry into composition and not on
  // every recomposition.
  val names = remember { Rules.powerNames() }
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    names.forEachIndexed { i, name ->
      Card(Modifier.width(220.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
          FriendArt.get(name)?.let { Image(painterResource(it.card), null, Modifier.size(120.dp)) }
          Text(FriendArt.displayName(name), style = MaterialTheme.typography.titleMedium)
          Text(FriendArt.rules[name].orEmpty(), style = MaterialTheme.typography.bodySmall)
          // Only the first card's button takes the focus, so OK right away picks the first power.
          TvButton({ vm.pickPower(name) }, i == 0) { PowerPickerButtonLabel(name) }
        }
      }
    }
  }
}
