/*
 * Type strings of server messages, as stateless constants; the hello reply arrives as hello_ok,
 * not as the client's hello.
 */
package com.brivodex.tv

/** Server → client message types. */
object ServerMsgType {
    /**
     * Each value must match the server's message type string exactly.
     */
    const val HELLO = "hello_ok"
    const val ROOM = "room"
    const val STATE = "state"
    const val GAME_OVER = "game_over"
    const val ERROR = "error"
    const val PEER = "peer"
    const val QUEUED = "queued"
    const val PONG = "pong"
}
