package com.brivodex.tv

import android.content.Context
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import com.brivodex.stub.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each job through MainActivity against the stand-in server; every app has its own token. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  private val server = GameServer()
  private lateinit var url: String

  @Before fun start() { url = server.start() }
  @After fun stop() = server.stop()

  private fun app(name: String): MainActivity {
    RuntimeEnvironment.getApplication().getSharedPreferences("brivodex", Context.MODE_PRIVATE).edit()
      .remove("token").putString("server", url).putString("name", name).commit()
    return Ui.start().also { sees(it, "BrivoDex: connected") }
  }

  private fun sees(app: MainActivity, text: String) =
    assertTrue(Ui.texts(app).toString(), Ui.settle(5000) { Ui.texts(app).any { text in it } })

  private fun keys(app: MainActivity, vararg codes: Int) = codes.forEach { Ui.key(app, it); Ui.settle(200) }

  private fun vm(app: MainActivity) = ViewModelProvider(app)[GameViewModel::class.java]

  private val down = KeyEvent.KEYCODE_DPAD_DOWN
  private val ok = KeyEvent.KEYCODE_DPAD_CENTER

  /** Two apps in one room, in phase "powers". */
  private fun room(): Pair<MainActivity, MainActivity> {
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

  @Test
  fun createJoinWatchAndWrongCode() {
    val (a, b) = room()
    sees(b, "Pick a friend")
    val c = app("Cat")
    keys(c, down, down, down, ok)
    Ui.type(c, "zzzz")
    keys(c, down, ok)
    sees(c, "No room with code ZZZZ")
    keys(c, KeyEvent.KEYCODE_BACK, down, down, down, ok)
    Ui.type(c, vm(a).roomCode!!)
    keys(c, down, ok)
    sees(c, "Bob: choosing a friend")
    assertEquals(-1, vm(c).seat)
  }
}
