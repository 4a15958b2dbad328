/*
 * Exercises TurnBuilder and Predict on plain lists, with no activity or server. One test walks a
 * turn forward and back, one checks several choices on one cell and an early finish, and one
 * checks a move with a push, builds and a placement.
 */
package com.brivodex.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the board's jobs rest on: building a turn from the legal ones, and predicting the board. */
class RulesBeneathTest {
  /**
   * Both helpers act for worker 0.
   */
  private fun move(from: Int, to: Int) = Action(Kind.MOVE, 0, from, to)
  private fun build(from: Int, to: Int, dome: Boolean = false) = Action(Kind.BUILD, 0, from, to, dome = dome)

  @Test
  fun turnBuilderPicksABearMovesBuildsAndGoesBack() {
    // The bears stand on 0 and 4; picking 0 leaves move targets 1 and 5.
    val turns = listOf(listOf(move(0, 1), build(1, 2)), listOf(move(0, 5), build(5, 6)), listOf(move(4, 3), build(3, 8)))
    val b = TurnBuilder(turns)
    assertEquals(TurnBuilder.Stage.PICK_BEAR, b.stage())
    assertTrue(b.choicesAt(1).isEmpty())
    // Cell 2 starts no turn, so it cannot be a source.
    assertFalse(b.selectSource(2))
    assertTrue(b.selectSource(0))
    assertEquals(setOf(1, 5), b.moveTargets())
    assertTrue(b.take(b.choicesAt(5).single()))
    assertEquals(TurnBuilder.Stage.BUILD, b.stage())
    assertEquals(setOf(6), b.buildTargets())
    // Back from the build stage takes back both the move and the chosen bear.
    assertTrue(b.back())
    assertEquals(TurnBuilder.Stage.PICK_BEAR, b.stage())
    assertTrue(b.selectSource(0))
    assertTrue(b.take(b.choicesAt(1).single()))
    assertTrue(b.take(b.choicesAt(2).single()))
    assertEquals(listOf(move(0, 1), build(1, 2)), b.completed())
    // No legal turn extends the completed one, so it must finish.
    assertTrue(b.mustFinish())
  }

  @Test
  fun turnBuilderOffersEveryChoiceOnACellAndAnEarlyFinish() {
    // A move to 7 may or may not be followed by a build, so taking that move allows finishing
    // without forcing it.
    val b = TurnBuilder(listOf(listOf(build(12, 13)), listOf(build(12, 13, dome = true)), listOf(move(12, 7)), listOf(move(12, 7), build(7, 8))))
    assertEquals(TurnBuilder.Stage.MOVE_OR_BUILD, b.stage())
    assertEquals(2, b.choicesAt(13).size)
    assertTrue(b.take(b.choicesAt(7).single()))
    assertTrue(b.canFinish())
    assertFalse(b.mustFinish())
    // Nothing is completed before any action is taken.
    assertNull(TurnBuilder(listOf(listOf(move(0, 1), build(1, 2)))).completed())
  }

  @Test
  fun predictMovesPushesBuildsAndPlaces() {
    val view = GameView(phase = Phase.PLAY, board = List(25) { if (it == 2) 3 else 0 }, workers = listOf(listOf(0, 10), listOf(1, -1)))
    // push = 6 moves the opposing bear on 1 to 6 as the moving bear enters 1.
    val pushed = Predict.apply(view, Action(Kind.MOVE, 0, 0, 1, push = 6), view)
    assertEquals(listOf(listOf(1, 10), listOf(6, -1)), pushed.workers)
    // Cell 2 goes from 3 to DOME with one build and stays DOME after a second, while the dome flag
    // seals cell 3 from level 0.
    val built = Predict.applyAll(view, listOf(build(1, 2), build(1, 2), build(1, 3, dome = true)), view)
    assertEquals(listOf(0, 0, Predict.DOME, Predict.DOME), built.board.take(4))
    // With turn 1, the place action fills that team's empty slot for worker 1.
    val placed = Predict.apply(view.copy(turn = 1), Action(Kind.PLACE, 1, to = 24), view)
    assertEquals(listOf(listOf(0, 10), listOf(1, 24)), placed.workers)
  }
}
