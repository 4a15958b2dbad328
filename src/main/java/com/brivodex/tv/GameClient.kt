/*
 * Keeps one WebSocket to the game server and publishes connection state as a StateFlow and decoded
 * server messages as a SharedFlow. connect() opens a socket. The listener sends a hello when the
 * socket opens, decodes each text frame and emits it on the given scope. After a failure or close
 * it marks the client disconnected and schedules a retry with a growing delay, unless close() was
 * called. The attempt counter and closedByUs flag are shared by the listener callbacks, the retry
 * coroutine and the public methods.
 */
package com.brivodex.tv

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket client for the game server, with auto reconnect.
 */
class GameClient(
    private val url: String,
    private val token: String,
    private val name: String,
    private val wantLegalTurns: Boolean,
    private val scope: CoroutineScope,
) {
    private companion object {
        const val TAG = "GameClient"
    }

    enum class Status { DISCONNECTED, CONNECTING, CONNECTED }

    private val _status = MutableStateFlow(Status.DISCONNECTED)
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * With no replay, messages emitted while nothing collects are dropped; the 64-slot buffer lets
     * emit return at once when collectors fall behind, and emit suspends only once it is full.
     */
    private val _messages = MutableSharedFlow<ServerMsg>(extraBufferCapacity = 64)
    val messages: SharedFlow<ServerMsg> = _messages.asSharedFlow()

    /**
     * OkHttp pings every 20 s and fails the socket if no pong arrives in time, which reaches
     * onFailure and so triggers a reconnect.
     */
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private var socket: WebSocket? = null
    /**
     * Consecutive retries since the last successful open; it is the exponent of the backoff delay.
     */
    private var attempt = 0
    /**
     * Set by close() so that neither the closing callback nor a retry already waiting reopens the
     * socket; connect() clears it.
     */
    private var closedByUs = false

    fun connect() {
        closedByUs = false
        openSocket()
    }

    private fun openSocket() {
        _status.value = Status.CONNECTING
        // Only the name is URL-encoded, so spaces and symbols in it survive the query string.
        val request = Request.Builder()
            .url("$url?token=$token&name=${URLEncoder.encode(name, "UTF-8")}")
            .build()
        // Each attempt replaces the reference, so send always writes to the newest socket.
        socket = http.newWebSocket(request, listener)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            attempt = 0
            _status.value = Status.CONNECTED
            // Sent on every open, including after a retry, so the server learns the identity again
            // on each new socket.
            send(ClientMsg(type = "hello", token = token, name = name,
                wantLegalTurns = wantLegalTurns))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try {
                json.decodeFromString(ServerMsg.serializer(), text)
            } catch (e: Throwable) {
                // Unreadable message: log and skip it.
                Log.w(TAG, "unreadable message: $text", e)
                return
            }
            // emit is a suspend function and this callback is not, so the emit runs in a coroutine
            // on the caller's scope.
            scope.launch { _messages.emit(msg) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "connection failed", t)
            _status.value = Status.DISCONNECTED
            scheduleReconnect()
        }

        // A close from either side also retries, unless close() set closedByUs first.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            _status.value = Status.DISCONNECTED
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        if (closedByUs) return
        // 0.5s, 1s, 2s, 4s, 8s, capped at 15s; retry forever.
        val delayMs = minOf(15_000.0, 500.0 * 2.0.pow(attempt++)).toLong()
        scope.launch(Dispatchers.IO) {
            delay(delayMs)
            // Checked again because close() may run during the delay.
            if (!closedByUs) openSocket()
        }
    }

    fun send(msg: ClientMsg) {
        val s = socket
        if (s == null) {
            Log.w(TAG, "dropping ${msg.type}: not connected")
            return
        }
        s.send(json.encodeToString(ClientMsg.serializer(), msg))
    }

    // Convenience senders for each client message.
    fun queue() = send(ClientMsg(type = "queue"))
    fun cancelQueue() = send(ClientMsg(type = "cancel_queue"))
    fun createRoom() = send(ClientMsg(type = "create_room"))
    fun joinRoom(code: String) = send(ClientMsg(type = "join_room", code = code))
    fun spectate(code: String) = send(ClientMsg(type = "spectate", code = code))
    fun pickPower(power: String) = send(ClientMsg(type = "pick_power", power = power))
    fun submitTurn(turn: List<Action>) = send(ClientMsg(type = "submit_turn", turn = turn))
    fun submitAction(action: Action) =
        send(ClientMsg(type = "submit_action", action = action))
    fun endTurn() = send(ClientMsg(type = "end_turn"))
    fun undoAction() = send(ClientMsg(type = "undo_action"))
    fun resign() = send(ClientMsg(type = "resign"))
    fun rematch() = send(ClientMsg(type = "rematch"))

    fun close() {
        // The flag is set before the close so that the resulting onClosed does not schedule a
        // reconnect.
        closedByUs = true
        // 1000 is the WebSocket code for a normal closure.
        socket?.close(1000, null)
        socket = null
        _status.value = Status.DISCONNECTED
    }
}
