package com.brivodex.tv

/** Lobby screen modes. */
enum class LobbyMode { MENU, JOIN_CODE, WATCH_CODE }
