/*
 * Drives one live app by hand from standard input. The shared preferences take the server and an
 * optional name before the activity starts. A daemon thread copies input lines into a queue, and
 * the main loop polls it every 100 ms, turning known words into key presses and any other word
 * into typing. After each line, or whenever the texts on screen change, it prints them and saves a
 * screenshot.
 */
package com.brivodex.tv

import android.content.Context
import android.view.KeyEvent
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric as its host, pointed at the server in -Dserver (and -Dplayer as the
 * name). Reads one remote key a line from standard input (up, down, left, right, ok, back; an empty line only
 * looks again; any other word is typed into the focused field), then prints the texts on screen and saves
 * shots/PLAYER/screen-N.png; so it does too whenever what shows changes. Run by `mvn exec:exec@app`, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
  private val keys = mapOf(
    "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
    "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
  )

  /**
   * Put by the reader thread once readLine returns null, so the loop ends.
   */
  private val END = "\u0000"

  @Test
  fun run() {
    // The name is written only when -Dplayer is set and not empty.
    RuntimeEnvironment.getApplication().getSharedPreferences("brivodex", Context.MODE_PRIVATE).edit()
      .putString("server", System.getProperty("server"))
      .apply { System.getProperty("player")?.takeIf { it.isNotEmpty() }?.let { putString("name", it) } }
      .commit()
    val app = Ui.start()
    val lines = LinkedBlockingQueue<String>()
    // A daemon thread, so a reader still blocked on input does not keep the JVM alive.
    thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put(END) }
    var screen = 0
    var shown = listOf<String>()
    while (true) {
      Ui.settle(100)
      // poll returns null at once when no line is waiting; a null word means only look again.
      val line = lines.poll()
      if (line == END) break
      val word = line?.trim()
      val code = word?.let(keys::get)
      if (code != null) Ui.key(app, code) else if (!word.isNullOrEmpty()) Ui.type(app, word)
      // After any input the UI gets 1500 ms to settle before the texts are compared.
      if (word != null) Ui.settle(1500)
      // A new screen after each line, and whenever what shows changes.
      if (word == null && Ui.texts(app) == shown) continue
      shown = Ui.texts(app)
      println("--- screen $screen")
      shown.forEach { println("  $it") }
      // The counter advances with each saved shot, so file numbers match the printed screen
      // numbers.
      Ui.screenshot(app, File("shots/${System.getProperty("player")}/screen-${screen++}.png"))
      System.out.flush()
    }
  }
}
