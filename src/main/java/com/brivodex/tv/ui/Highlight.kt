/*
 * Defines six fixed highlight kinds, whose ordinals follow the listed order with NONE first.
 */
package com.brivodex.tv.ui

internal enum class Highlight { NONE, LEGAL, BUILD, BLOCKED, SOURCE, FINISH }
