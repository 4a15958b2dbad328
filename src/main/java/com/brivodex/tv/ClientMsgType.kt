/*
 * Holds the type strings of the messages the client sends, as constants with no state. The room,
 * queue and connection types come first, then the in-game ones for picking a friend, undoing,
 * submitting one action and ending a turn.
 */
package com.brivodex.tv

/** Client → server message types. */
object ClientMsgType {
    /**
     * Only the string values go on the wire, so renaming a constant is harmless but editing a
     * value is not.
     */
    const val CREATE_ROOM = "create_room"
    const val JOIN_ROOM = "join_room"
    const val QUEUE = "queue"
    const val CANCEL_QUEUE = "cancel_queue"
    const val HELLO = "hello"
    const val LEAVE_ROOM = "leave_room"
    const val REMATCH = "rematch"
    const val RESIGN = "resign"
    const val SPECTATE = "spectate"
    const val PING = "ping"
    const val SUBMIT_TURN = "submit_turn"

    const val PICK_POWER = "pick_power"

    const val UNDO_ACTION = "undo_action"

    /** Submit one Action. */
    const val SUBMIT_ACTION = "submit_action"

    const val END_TURN = "end_turn"
}
