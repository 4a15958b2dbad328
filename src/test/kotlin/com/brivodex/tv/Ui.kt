/*
 * Drives MainActivity under Robolectric. start builds a focused activity and records its
 * controller. settle advances the paused main looper and forces Compose layout on every recorded
 * activity until a condition holds. nodes and texts read the merged semantics tree of the Compose
 * root found under the decor view. key and type feed input without laying out again, except that
 * type settles. closeAll tears down every recorded activity.
 */
package com.brivodex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@OptIn(ExperimentalComposeUiApi::class)
/** Reads and drives MainActivity's Compose screen as the remote would: used by the tests and the launcher. */
object Ui {
  /** Runs the main looper frame by frame, letting the network answer, until [done] holds or [ms] have passed. */
  fun settle(ms: Long = 300, done: () -> Boolean = { false }): Boolean {
    // The deadline is wall-clock time, not looper time; with the default condition, which is
    // always false, settle runs until it passes and returns false.
    val end = System.currentTimeMillis() + ms
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
      // Compose lays out when the window draws, which this host leaves to the screenshots.
      controllers.forEach { it.get().window.decorView.composeRoot()?.measureAndLayoutForTest() }
      if (done()) return true
      if (System.currentTimeMillis() > end) return false
      Thread.sleep(5)
    }
  }

  /**
   * Depth-first search: a view that is itself a ViewRootForTest wins, otherwise the first match
   * among the children in order; null when none exists, so nodes then returns an empty list.
   */
  private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest
    ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).composeRoot() } }

  fun nodes(activity: MainActivity): List<SemanticsNode> =
    activity.window.decorView.composeRoot()?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()

  /**
   * Combines static Text entries with EditableText, so a text field yields both its label texts
   * and its current content.
   */
  private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

  /** Every text on screen, in order. */
  fun texts(activity: MainActivity) = nodes(activity).flatMap { it.texts() }

  /** Starts MainActivity with its window focused and out of touch mode, as on a TV, so the remote's keys reach it. */
  fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    .also { controllers += it }.get().also { it.window.decorView.requestFocusFromTouch() }

  /**
   * Shared by settle, which lays out every activity listed here, and closeAll, the only place that
   * empties it.
   */
  private val controllers = mutableListOf<ActivityController<MainActivity>>()

  /** Ends every started app, and so its connection. */
  fun closeAll() {
    // Follows the lifecycle order, pausing before stopping before destroying.
    controllers.forEach { it.pause().stop().destroy() }
    controllers.clear()
  }

  /** Presses [code] on the remote. */
  fun key(activity: MainActivity, code: Int) {
    // Neither event is followed by settle, so the caller must settle before reading the screen.
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
  }

  /** Types [text] at the end of the focused field. */
  fun type(activity: MainActivity, text: String) {
    // first throws when no focused node accepts SetText.
    val field = nodes(activity).first { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
    val old = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
    // Replaces the whole value: a field holding "ab" typed with "c" is set to "abc". The !! throws
    // if the action is null.
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(old + text))
    settle(100)
  }

  /** Draws the window into a PNG (needs GraphicsMode NATIVE). */
  fun screenshot(activity: MainActivity, file: File) {
    val view = activity.window.decorView
    // createBitmap throws if the window has zero width or height, so the window must be laid out
    // first.
    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(shot))
    file.parentFile?.mkdirs()
    // The quality of 100 is ignored for PNG, which is lossless.
    file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}
