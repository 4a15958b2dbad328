// Stand-in game server: the real one is not part of this project and is not rebuilt. A plain WebSocket server
// on 127.0.0.1 (okhttp's MockWebServer) that speaks the client's protocol (ClientMsg in, ServerMsg out):
// rooms of two seats and spectators, quick match, friends recorded but not applied, the base game's rules.
// Run, once built (mvn test-compile): mvn -q exec:java@server -Dport=8080; it prints the ws:// address to give the app.
package com.brivodex.stub

import com.brivodex.tv.Action
import com.brivodex.tv.ClientMsg
import com.brivodex.tv.ClientMsgType
import com.brivodex.tv.GameView
import com.brivodex.tv.Kind
import com.brivodex.tv.Phase
import com.brivodex.tv.PlayerView
import com.brivodex.tv.Predict
import com.brivodex.tv.ServerMsg
import com.brivodex.tv.ServerMsgType
import java.net.InetAddress
import kotlin.math.abs
import kotlinx.serialization.json.Json
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class GameServer {
  private class Player(val token: String) {
    var name = ""
    var wantLegalTurns = false
    var socket: WebSocket? = null
    var room: Room? = null
    var seat = -2
    var rematch = false
  }

  private class Room(val code: String) {
    val seats = arrayOfNulls<Player>(2)
    val watchers = mutableListOf<Player>()
    var game = GameView()
  }

  private val wire = Json { encodeDefaults = true; explicitNulls = false }
  private val players = mutableMapOf<String, Player>()
  private val bySocket = mutableMapOf<WebSocket, Player>()
  private val rooms = mutableMapOf<String, Room>()
  private var waiting: Player? = null
  private val http = MockWebServer()

  /** Starts on 127.0.0.1 ([port] 0 takes a free one) and gives the address for the app. */
  fun start(port: Int = 0): String {
    http.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = handle(webSocket, text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = gone(webSocket)
      })
    }
    http.start(InetAddress.getByName("127.0.0.1"), port)
    return "ws://127.0.0.1:${http.port}/ws"
  }

  fun stop() = http.shutdown()

  private fun send(p: Player, msg: ServerMsg) { p.socket?.send(wire.encodeToString(ServerMsg.serializer(), msg)) }

  @Synchronized private fun gone(socket: WebSocket) {
    val p = bySocket.remove(socket) ?: return
    if (p.socket == socket) p.socket = null
    if (waiting == p) waiting = null
    p.room?.let { if (p.seat >= 0) setPlayer(it, p.seat) { copy(connected = false) } }
  }

  @Synchronized private fun handle(socket: WebSocket, text: String) {
    val msg = wire.decodeFromString(ClientMsg.serializer(), text)
    if (msg.type == ClientMsgType.HELLO) {
      val p = players.getOrPut(msg.token.orEmpty()) { Player(msg.token.orEmpty()) }
      p.name = msg.name.orEmpty(); p.wantLegalTurns = msg.wantLegalTurns; p.socket = socket
      bySocket[socket] = p
      send(p, ServerMsg(ServerMsgType.HELLO, token = p.token))
      p.room?.let { room ->
        send(p, ServerMsg(ServerMsgType.ROOM, code = room.code, seat = p.seat))
        if (p.seat >= 0) setPlayer(room, p.seat) { copy(connected = true) } else sendState(room, p)
      }
      return
    }
    val p = bySocket[socket] ?: return
    val room = p.room
    val g = room?.game
    when (msg.type) {
      ClientMsgType.PING -> send(p, ServerMsg(ServerMsgType.PONG))
      ClientMsgType.QUEUE -> if (room == null) {
        val other = waiting
        if (other == null || other == p) { waiting = p; send(p, ServerMsg(ServerMsgType.QUEUED)) }
        else { waiting = null; seat(newRoom(), other, 0); seat(other.room!!, p, 1) }
      }
      ClientMsgType.CANCEL_QUEUE -> if (waiting == p) waiting = null
      ClientMsgType.CREATE_ROOM -> if (room == null) seat(newRoom(), p, 0)
      ClientMsgType.JOIN_ROOM -> {
        val target = rooms[msg.code]
        when {
          target == null -> send(p, ServerMsg(ServerMsgType.ERROR, error = "No room with code ${msg.code}"))
          target.seats[1] != null -> send(p, ServerMsg(ServerMsgType.ERROR, error = "Room ${msg.code} is full"))
          else -> seat(target, p, 1)
        }
      }
      ClientMsgType.SPECTATE -> {
        val target = rooms[msg.code] ?: return send(p, ServerMsg(ServerMsgType.ERROR, error = "No room with code ${msg.code}"))
        p.room = target; p.seat = -1; target.watchers += p
        send(p, ServerMsg(ServerMsgType.ROOM, code = target.code, seat = -1))
        update(target) { copy(spectators = target.watchers.size) }
      }
      ClientMsgType.PICK_POWER -> if (g?.phase == Phase.POWERS && p.seat >= 0 && !g.players[p.seat].picked) {
        setPlayer(room, p.seat) { copy(power = msg.power.orEmpty(), picked = true) }
        if (room.game.players.all { it.picked }) update(room) { copy(phase = Phase.PLACEMENT, turn = 0, seq = seq + 1) }
      }
      ClientMsgType.SUBMIT_ACTION -> if (g != null && p.seat == g.turn && msg.action != null) {
        val pending = g.pending + msg.action
        val legal = legalTurns(g)
        if (legal.none { it.startsWith(pending) }) return send(p, ServerMsg(ServerMsgType.ERROR, error = "That move is not allowed"))
        if (pending in legal && legal.none { it.size > pending.size && it.startsWith(pending) }) play(room, pending)
        else update(room) { copy(pending = pending) }
      }
      ClientMsgType.END_TURN -> if (g != null && p.seat == g.turn && g.pending in legalTurns(g)) play(room, g.pending)
      ClientMsgType.UNDO_ACTION -> if (g != null && p.seat == g.turn && g.pending.isNotEmpty()) update(room) { copy(pending = pending.dropLast(1)) }
      ClientMsgType.RESIGN -> if (g != null && p.seat >= 0 && g.phase != Phase.OVER && g.phase != Phase.WAITING) over(room, 1 - p.seat, "resigned")
      ClientMsgType.REMATCH -> if (g?.phase == Phase.OVER && p.seat >= 0) {
        p.rematch = true
        if (room.seats.all { it?.rematch == true }) {
          room.seats.forEach { it!!.rematch = false }
          update(room) {
            GameView(Phase.POWERS, seq + 1, players = this.players.map { it.copy(power = "", picked = false) }, spectators = spectators)
          }
        }
      }
      ClientMsgType.LEAVE_ROOM -> if (room != null) {
        if (p.seat >= 0) { room.seats[p.seat] = null; setPlayer(room, p.seat) { PlayerView() } } else room.watchers -= p
        p.room = null; p.seat = -2; p.rematch = false
        if (room.seats.all { it == null }) rooms.remove(room.code)
        else update(room) { copy(spectators = room.watchers.size) }
      }
    }
  }

  private fun newRoom(): Room {
    var code: String
    do code = (1..4).map { ('A'..'Z').random() }.joinToString("") while (code in rooms)
    return Room(code).also { rooms[code] = it }
  }

  private fun seat(room: Room, p: Player, seat: Int) {
    room.seats[seat] = p; p.room = room; p.seat = seat
    send(p, ServerMsg(ServerMsgType.ROOM, code = room.code, seat = seat))
    setPlayer(room, seat) { copy(name = p.name, connected = true) }
    if (room.seats.all { it != null }) update(room) { copy(phase = Phase.POWERS) }
  }

  private fun setPlayer(room: Room, seat: Int, change: PlayerView.() -> PlayerView) =
    update(room) { copy(players = players.mapIndexed { i, it -> if (i == seat) it.change() else it }) }

  private fun update(room: Room, change: GameView.() -> GameView) {
    room.game = room.game.change()
    (room.seats.filterNotNull() + room.watchers).forEach { sendState(room, it) }
  }

  private fun sendState(room: Room, p: Player) {
    val g = room.game
    val mine = p.wantLegalTurns && p.seat == g.turn
    send(p, ServerMsg(ServerMsgType.STATE, state = g.copy(legalTurns = if (mine) legalTurns(g) else emptyList())))
  }

  /** Plays a whole legal turn: the board changes, the turn passes, and a win or a blocked player ends the game. */
  private fun play(room: Room, turn: List<Action>) {
    val g = room.game
    val moved = Predict.applyAll(g, turn, g)
    val move = turn.first()
    val won = move.kind == Kind.MOVE && g.board[move.to] == 3 && g.board[move.from] == 2
    val phase = if (g.phase == Phase.PLACEMENT && g.turn == 1) Phase.PLAY else g.phase
    val next = moved.copy(phase = phase, turn = 1 - g.turn, seq = g.seq + 1, pending = emptyList(), lastTurn = turn)
    when {
      won -> { room.game = next.copy(turn = g.turn); over(room, g.turn, "won") }
      next.phase == Phase.PLAY && legalTurns(next).isEmpty() -> { room.game = next; over(room, g.turn, "blocked") }
      else -> update(room) { next }
    }
  }

  private fun over(room: Room, winner: Int, reason: String) {
    (room.seats.filterNotNull() + room.watchers).forEach { send(it, ServerMsg(ServerMsgType.GAME_OVER, reason = reason)) }
    update(room) { copy(phase = Phase.OVER, winner = winner, pending = emptyList(), seq = seq + 1) }
  }

  companion object {
    private fun List<Action>.startsWith(prefix: List<Action>) = size >= prefix.size && subList(0, prefix.size) == prefix

    private fun neighbours(cell: Int) = (0 until 25).filter {
      it != cell && abs(it / 5 - cell / 5) <= 1 && abs(it % 5 - cell % 5) <= 1
    }

    /** Every whole turn of the player to move, from the turn's start; the base game only. */
    fun legalTurns(g: GameView): List<List<Action>> {
      val taken = g.workers.flatten().filter { it >= 0 }
      if (g.phase == Phase.PLACEMENT) {
        val free = (0 until 25).filter { it !in taken }
        return free.flatMap { a -> free.filter { it != a }.map { b -> listOf(Action(Kind.PLACE, 0, to = a), Action(Kind.PLACE, 1, to = b)) } }
      }
      if (g.phase != Phase.PLAY) return emptyList()
      return g.workers[g.turn].withIndex().filter { it.value >= 0 }.flatMap { (w, from) ->
        neighbours(from).filter { it !in taken && g.board[it] < 4 && g.board[it] <= g.board[from] + 1 }.flatMap { to ->
          val move = Action(Kind.MOVE, w, from, to)
          if (g.board[to] == 3 && g.board[from] == 2) listOf(listOf(move))
          else neighbours(to).filter { (it !in taken || it == from) && g.board[it] < 4 }.map { listOf(move, Action(Kind.BUILD, w, to, it)) }
        }
      }
    }

    @JvmStatic fun main(args: Array<String>) {
      println(GameServer().start(System.getProperty("port", "8080").toInt()))
      Thread.currentThread().join()
    }
  }
}
