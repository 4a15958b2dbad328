/*
 * Value-equal data class pairing an animation sequence number with previous levels, moved-from
 * entries and changed entries.
 */
package com.brivodex.tv.ui

data class BoardAnim(
    val seq: Long,
    val previousLevels: List<Int>,
    val movedFrom: Map<Int, Int>,
    val changed: Set<Int>,
)
