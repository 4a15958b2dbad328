package com.brivodex.tv

import android.content.Context
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import com.brivodex.stub.GameServer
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
  private val url = GameServer().start()
  private var apps = 0

  @After fun closeApps() = Ui.closeAll()

  fun app(name: String, server: String = url): MainActivity {
    RuntimeEnvironment.getApplication().getSharedPreferences("brivodex", Context.MODE_PRIVATE).edit()
      .putString("token", "$name-${apps++}").putString("server", server).putString("name", name).commit()
    return Ui.start().also { sees(it, "BrivoDex: connected") }
  }

  fun sees(app: MainActivity, text: String) {
    if (!Ui.settle(5000) { Ui.texts(app).any { text in it } }) throw AssertionError("no \"$text\" in ${Ui.texts(app)}")
  }

  fun until(what: () -> Boolean) = assertTrue(Ui.settle(5000, what))

  fun keys(app: MainActivity, vararg codes: Int) = codes.forEach { Ui.key(app, it); Ui.settle(200) }

  fun vm(app: MainActivity) = ViewModelProvider(app)[GameViewModel::class.java]

  val down = KeyEvent.KEYCODE_DPAD_DOWN
  val ok = KeyEvent.KEYCODE_DPAD_CENTER
  val back = KeyEvent.KEYCODE_BACK

  /** Ann creates a room and Bob joins it with its code typed in lower case: phase "powers". */
  fun room(): Pair<MainActivity, MainActivity> {
    val a = app("Ann")
    keys(a, down, ok)
    sees(a, "waiting for the opponent")
    val b = app("Bob")
    keys(b, down, down, ok)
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
    sees(b, "Place a bear")
    keys(b, ok, ok)
    sees(a, "Pick a bear")
  }
}

class RoomsTest : Job() {
  @Test
  fun createJoinWatchAndWrongCode() {
    val (a, b) = room()
    sees(b, "Pick a friend")
    val c = app("Cat")
    keys(c, down, down, down, ok)
    Ui.type(c, "zzzz")
    keys(c, down, ok)
    sees(c, "No room with code ZZZZ")
    keys(c, back, down, down, down, ok)
    Ui.type(c, vm(a).roomCode!!)
    keys(c, down, ok)
    sees(c, "Bob: choosing a friend")
    assertEquals(-1, vm(c).seat)
  }
}

class QuickMatchTest : Job() {
  @Test
  fun cancelThenMatch() {
    val a = app("Ann")
    keys(a, ok)
    sees(a, "Looking for an opponent")
    keys(a, ok)
    sees(a, "Quick match")
    val b = app("Bob")
    keys(b, ok)
    sees(b, "Looking for an opponent")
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
    vm(b).pickPower("Raccoon")
    sees(a, "Bob: Raccoon")
    sees(a, "Place a bear")
  }
}

class PlacementTest : Job() {
  @Test
  fun bearsPlacedOnBothScreens() {
    val (_, b) = placed()
    until { vm(b).view?.workers == listOf(listOf(0, 1), listOf(2, 3)) }
  }
}
