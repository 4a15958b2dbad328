package com.brivodex.tv

import kotlinx.serialization.Serializable

// Snapshot of game state; every field has a default, so missing fields decode to these values.
@Serializable
data class GameView(
    val phase: String = "waiting",
    val seq: Long = 0,
    val board: List<Int> = List(25) { 0 },
    val workers: List<List<Int>> = listOf(listOf(-1, -1), listOf(-1, -1)),
    val turn: Int = 0,
    val winner: Int = -1,
    val noClimb: List<Boolean> = listOf(false, false),
    val players: List<PlayerView> = listOf(PlayerView(), PlayerView()),
    val spectators: Int = 0,
    val pending: List<Action> = emptyList(),
    val lastTurn: List<Action> = emptyList(),
    val legalTurns: List<List<Action>> = emptyList(),
)
