/*
 * End-to-end jobs run through the app. Each app() call stores a token, server and name in the
 * shared preferences, starts MainActivity and waits until it reads connected. Tests then press
 * remote keys with keys(), wait with sees() or until(), and read state through the same
 * GameViewModel the activity uses. room(), picked() and placed() chain into each other to reach a
 * given phase with the key presses a player would make. serverSending() puts a MockWebServer in
 * place of the shared GameServer; it pushes fixed messages and records what the app sends.
 */
package com.brivodex.tv

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import com.brivodex.stub.GameServer
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The jobs through MainActivity against the stand-in server, each test in a JVM of its own; every app has its own token. */
@RunWith(RobolectricTestRunner::class)
abstract class Job {
  /**
   * Lazy, so the GameServer starts only when a test calls app() without a server of its own;
   * ChoiceTest and ReplayTest never start it.
   */
  private val url by lazy { GameServer().start() }
  /**
   * Counts apps so that tokens differ even for equal names: the first app gets "<name>-0", the
   * second "<name>-1".
   */
  private var apps = 0

  @After fun closeApps() = Ui.closeAll()

  fun app(name: String, server: String = url): MainActivity {
    // commit() writes synchronously, so the activity started next reads these values.
    RuntimeEnvironment.getApplication().getSharedPreferences("brivodex", Context.MODE_PRIVATE).edit()
      .putString("token", "$name-${apps++}").putString("server", server).putString("name", name).commit()
    return Ui.start().also { sees(it, "BrivoDex: connected") }
  }

  fun sees(app: MainActivity, text: String) {
    // Polls for up to 5000 ms; the failure message lists every text that was on screen.
    if (!Ui.settle(5000) { Ui.texts(app).any { text in it } }) throw AssertionError("no \"$text\" in ${Ui.texts(app)}")
  }

  fun until(what: () -> Boolean) = assertTrue(Ui.settle(5000, what))

  /**
   * Settles 200 ms after each key so that focus changes and recomposition finish before the next
   * key.
   */
  fun keys(app: MainActivity, vararg codes: Int) = codes.forEach { Ui.key(app, it); Ui.settle(200) }

  /**
   * Returns the activity's own GameViewModel instance, not a new one.
   */
  fun vm(app: MainActivity) = ViewModelProvider(app)[GameViewModel::class.java]

  val down = KeyEvent.KEYCODE_DPAD_DOWN
  val ok = KeyEvent.KEYCODE_DPAD_CENTER
  val back = KeyEvent.KEYCODE_BACK

  /** Messages that the app sent to [serverSending]. */
  val received = LinkedBlockingQueue<String>()

  /** The app's connection to [serverSending]. */
  var socket: WebSocket? = null

  /**
   * Usable only after the app has connected to serverSending, when onOpen has set socket.
   */
  fun send(message: ServerMsg) = socket!!.send(json.encodeToString(ServerMsg.serializer(), message))

  /** A server of the test's own that sends [messages] to the app that connects. */
  fun serverSending(vararg messages: ServerMsg): String = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        // The scripted messages go out in order as soon as the app connects.
        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket; messages.forEach(::send) }
        // Each text frame from the app is queued for the assertions.
        override fun onMessage(webSocket: WebSocket, text: String) { received += text }
      })
    }
  }.url("/ws").toString().replace("http", "ws")

  /** Ann creates a room and Bob joins it with its code typed in lower case: phase "powers". */
  fun room(): Pair<MainActivity, MainActivity> {
    // The key sequences follow the lobby's button order: down, ok is Create room; down, down, ok
    // is Join with a code; down after typing leaves the field for Join.
    val a = app("Ann")
    keys(a, down, ok)
    sees(a, "waiting for the opponent")
    val b = app("Bob")
    keys(b, down, down, ok)
    // The code is read from the first app's view model and typed in lower case.
    Ui.type(b, vm(a).roomCode!!.lowercase())
    keys(b, down, ok)
    sees(a, "Pick a friend")
    return a to b
  }

  /** Both picked the base game: phase "placement", Ann to place. */
  fun picked() = room().also { (a, b) -> keys(a, ok); keys(b, ok); sees(a, "Place a bear") }

  /** Ann's bears on 0 and 1, Bob's on 2 and 3, placed with OK where the cursor starts: phase "play". */
  fun placed() = picked().also { (a, b) ->
    keys(a, ok, ok)
    // Placement goes first player, then second: the second app is asked to place only after both
    // of the first player's bears are down.
    sees(b, "Place a bear")
    keys(b, ok, ok)
    // Once every bear is placed, the first player is asked to pick a bear to start play.
    sees(a, "Pick a bear")
  }
}

class RoomsTest : Job() {
  @Test
  fun createJoinWatchAndWrongCode() {
    val (a, b) = room()
    sees(b, "Pick a friend")
    val c = app("Cat")
    // Three downs reach Watch with a code.
    keys(c, down, down, down, ok)
    Ui.type(c, "zzzz")
    keys(c, down, ok)
    sees(c, "No room with code ZZZZ")
    // Back on the code field returns to the menu, where the same three downs reopen watching.
    keys(c, back, down, down, down, ok)
    Ui.type(c, vm(a).roomCode!!)
    keys(c, down, ok)
    sees(c, "Bob: choosing a friend")
    // The watcher holds seat -1.
    assertEquals(-1, vm(c).seat)
  }
}

class QuickMatchTest : Job() {
  @Test
  fun cancelThenMatch() {
    val a = app("Ann")
    // OK on the focused Quick match queues the app; the next OK hits the focused Cancel.
    keys(a, ok)
    sees(a, "Looking for an opponent")
    keys(a, ok)
    sees(a, "Quick match")
    val b = app("Bob")
    keys(b, ok)
    sees(b, "Looking for an opponent")
    // Queues the first app again, so the two apps are matched.
    keys(a, ok)
    sees(a, "Pick a friend")
    sees(b, "Pick a friend")
  }
}

class FriendsTest : Job() {
  @Test
  fun bothPicksShow() {
    val (a, b) = room()
    keys(a, ok)
    sees(b, "Ann: No friend")
    // Picks through the view model directly rather than through the cards.
    vm(b).pickPower("Raccoon")
    sees(a, "Bob: Raccoon")
    sees(a, "Place a bear")
  }
}

class PlacementTest : Job() {
  @Test
  fun bearsPlacedOnBothScreens() {
    val (_, b) = placed()
    // Polls because the second app learns of the placement only through the server.
    until { vm(b).view?.workers == listOf(listOf(0, 1), listOf(2, 3)) }
  }
}

class MoveTest : Job() {
  @Test
  fun moveAndBuildShownOnTheOtherApp() {
    val (a, b) = placed()
    keys(a, ok, ok)  // the bear on 0, onto 5
    until { vm(b).view?.workers?.get(0)?.get(0) == 5 }
    keys(a, ok)  // a pancake on 0
    until { vm(b).view?.board?.get(0) == 1 }
    // Both apps must hold the same board after the build.
    assertEquals(vm(a).view?.board, vm(b).view?.board)
    sees(b, "Your turn")
  }
}

class UndoTest : Job() {
  @Test
  fun backTakesTheMoveBack() {
    val (a, b) = placed()
    keys(a, ok, ok)
    until { vm(b).view?.workers?.get(0)?.get(0) == 5 }
    // In play, back takes the move back through vm.back(); the other app's view must revert as
    // well.
    keys(a, back)
    until { vm(a).view?.workers?.get(0)?.get(0) == 0 && vm(b).view?.workers?.get(0)?.get(0) == 0 }
    sees(a, "Pick a bear")
  }
}

class PauseTest : Job() {
  @Test
  fun resignFromThePauseMenuThenLeave() {
    val (a, b) = picked()
    // During placement, with nothing to take back, back pauses.
    keys(b, back)
    sees(b, "Paused")
    // Resume has the focus, so one down reaches Resign, which is shown because the player holds a
    // seat.
    keys(b, down, ok)
    sees(a, "Game over: resigned")
    sees(b, "Game over: resigned")
    sees(a, "You won")
    // On the game-over board Rematch has the focus, so down, ok presses Leave and returns to the
    // lobby.
    keys(b, down, ok)
    sees(b, "Quick match")
  }
}

class RematchTest : Job() {
  @Test
  fun rematchStartsANewGame() {
    val (a, b) = picked()
    // Resigns through the view model; both apps then press OK on the focused Rematch.
    vm(a).resign()
    sees(b, "Rematch")
    keys(a, ok)
    keys(b, ok)
    sees(a, "Pick a friend")
    sees(b, "Pick a friend")
  }
}

class WinTest : Job() {
  private fun turn(app: MainActivity, vararg actions: Action) {
    // Waits until the builder offers the first action, which means the app holds the turn.
    until { actions.first() in vm(app).builder.nextActions() }
    // Builds go in as Build choices and every other action, placements included, as a one-action
    // Move.
    actions.forEach { vm(app).resolveChoice(if (it.kind == Kind.BUILD) TurnBuilder.Choice.Build(it) else TurnBuilder.Choice.Move(listOf(it))) }
  }

  /**
   * Moves worker w and then builds from the cell it reached.
   */
  private fun step(w: Int, from: Int, to: Int, build: Int) = arrayOf(Action(Kind.MOVE, w, from, to), Action(Kind.BUILD, w, to, build))

  @Test
  fun climbingOntoThreeWins() {
    val (a, b) = picked()
    turn(a, Action(Kind.PLACE, 0, to = 6), Action(Kind.PLACE, 1, to = 4))
    turn(b, Action(Kind.PLACE, 0, to = 20), Action(Kind.PLACE, 1, to = 23))
    // Ann builds 0 to 1, 1 to 2 and 2 to 3, then climbs them; Bob goes to and fro, and seals 16 and 21 with honey.
    val ann = listOf(step(0, 6, 5, 0), step(0, 5, 6, 1), step(0, 6, 5, 1), step(0, 5, 6, 2), step(0, 6, 7, 2),
      step(0, 7, 6, 2), step(0, 6, 0, 5), step(0, 0, 1, 0))
    // Trace: cell 0 gets two builds, cell 1 two, cell 2 three and cell 5 one, so the first player
    // ends on 1 at level 2 beside 2 at level 3. Bob alternates, building 16 on even turns and 21
    // on odd ones, four builds each.
    ann.forEachIndexed { i, actions ->
      turn(a, *actions)
      turn(b, *if (i % 2 == 0) step(0, 20, 15, 16) else step(0, 15, 20, 21))
    }
    // The climb onto level 3 wins, so no build follows.
    turn(a, Action(Kind.MOVE, 0, 1, 2))
    sees(a, "You won")
    sees(b, "Ann won")
    sees(b, "Game over: won")
    // Honey keeps the height the cell had before sealing.
    assertEquals(3, vm(b).honeyDepths[16])
  }
}

class RulesTest : Job() {
  @Test
  fun withoutTheEngineTheServersTurnsAreUsed() {
    val turns = listOf(listOf(Action(Kind.PLACE, 0, to = 3)))
    // Without the engine the view's legal turns come back unchanged, and powerNames lists a single
    // empty name.
    assertEquals(turns, Rules.legalTurns(GameView(legalTurns = turns)))
    assertEquals(listOf(""), Rules.powerNames())
  }
}

class ChoiceTest : Job() {
  @Test
  fun twoChoicesOnOneCellResolvedFromTheList() {
    val build = Action(Kind.BUILD, 0, 12, 13)
    // Two legal turns that differ only by the dome flag put two choices on cell 13, so activating
    // shows the choice list instead of acting.
    val view = GameView(Phase.PLAY, workers = listOf(listOf(12, -1), listOf(-1, -1)), legalTurns = listOf(listOf(build), listOf(build.copy(dome = true))))
    // The room message gives seat 0, then the state message starts play.
    val a = app("Ann", serverSending(ServerMsg("room", code = "ABCD", seat = 0), ServerMsg("state", state = view)))
    sees(a, "Build")
    keys(a, ok)
    sees(a, "Seal with honey")
    keys(a, down, ok)
    // Waits for a sent submit_action that carries dome set, that is, the second choice.
    until { received.any { "submit_action" in it && "\"dome\":true" in it } }
  }
}

class ReplayTest : Job() {
  @Test
  fun theOpponentsTurnIsReplayedStepByStepAndHoneyKeepsItsDepth() {
    // Cell 6 starts at level 3, so one build seals it.
    val first = GameView(Phase.PLAY, 1, board = List(25) { if (it == 6) 3 else 0 }, workers = listOf(listOf(0, 24), listOf(20, 22)))
    val turn = listOf(Action(Kind.MOVE, 0, 0, 1), Action(Kind.BUILD, 0, 1, 6))
    val a = app("Ann", serverSending(ServerMsg("room", code = "ABCD", seat = 1), ServerMsg("state", state = first)))
    sees(a, "Player 1's turn")
    val seen = mutableListOf<GameView?>()
    // Records the view at every snapshot apply, so intermediate states are caught.
    val watch = Snapshot.registerApplyObserver { _, _ -> seen += vm(a).view }
    // The new state is the predicted result of the turn, with that turn as lastTurn, so the app
    // replays it action by action.
    send(ServerMsg("state", state = Predict.applyAll(first, turn, first).copy(seq = 2, turn = 1, lastTurn = turn)))
    until { vm(a).view?.board?.get(6) == Predict.DOME }
    watch.dispose()
    // Some recorded view had the bear already on 1 while cell 6 was still at 3, which shows the
    // move was drawn before the build.
    assertTrue(seen.any { it?.workers?.get(0)?.get(0) == 1 && it.board[6] == 3 })
    // The seal remembers the level 3 it was poured on.
    assertEquals(3, vm(a).honeyDepths[6])
  }
}
