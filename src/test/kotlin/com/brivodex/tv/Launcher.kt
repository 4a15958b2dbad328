package com.brivodex.tv

import android.content.Context
import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric as its host, pointed at the server in -Dserver (and -Dplayer as the
 * name). Reads one remote key a line from standard input (up, down, left, right, ok, back; an empty line only
 * looks again; any other word is typed into the focused field), then prints the texts on screen and saves
 * shots/PLAYER/screen-N.png. Run by `mvn exec:exec@app`, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
  private val keys = mapOf(
    "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
    "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
  )

  @Test
  fun run() {
    RuntimeEnvironment.getApplication().getSharedPreferences("brivodex", Context.MODE_PRIVATE).edit()
      .putString("server", System.getProperty("server"))
      .apply { System.getProperty("player")?.takeIf { it.isNotEmpty() }?.let { putString("name", it) } }
      .commit()
    val app = Ui.start()
    var screen = 0
    fun show() {
      Ui.settle(1500)
      println("--- screen $screen")
      Ui.texts(app).forEach { println("  $it") }
      Ui.screenshot(app, File("shots/${System.getProperty("player")}/screen-${screen++}.png"))
      System.out.flush()
    }
    show()
    while (true) {
      val word = readLine()?.trim() ?: break
      val code = keys[word]
      if (code != null) Ui.key(app, code) else if (word.isNotEmpty()) Ui.type(app, word)
      show()
    }
  }
}
