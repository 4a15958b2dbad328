/*
 * Draws the game screen: a Canvas of the 5 by 5 board beside a column of players, turn text, the
 * choice list and the game-over controls. The board is drawn in Spec's board pixels and scaled to
 * the canvas, so drawBoard never deals in dp. An animation from the view model's boardAnim is
 * driven by one Animatable that restarts whenever its seq changes. Its value p makes changed tiles
 * grow, drops a pancake or honey sprite onto them and slides moved bears from their old cells.
 * Highlights come from the view model's turn state, one mark per cell.
 */
package com.brivodex.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brivodex.tv.TvButton
import com.brivodex.tv.GameView
import com.brivodex.tv.GameViewModel
import com.brivodex.tv.Phase
import com.brivodex.tv.Players
import com.brivodex.tv.playerName
import com.brivodex.tv.Predict
import com.brivodex.tv.R
import com.brivodex.tv.TurnBuilder
import kotlin.math.roundToInt

/** The board with the players, whose turn it is, the stage, the choice list and the end of the game. */
@Composable
internal fun Board(vm: GameViewModel, view: GameView) {
  val art = rememberArt()
  val anim = vm.boardAnim
  // Keyed on seq, so each new animation gets a fresh Animatable at 0. With no animation it starts
  // at 1, so nothing is drawn mid-way.
  val progress = remember(anim?.seq) { Animatable(if (anim == null) 1f else 0f) }
  // Uses the same key, so the tween restarts for every new seq; when there is no animation,
  // animating from 1 to 1 changes nothing.
  LaunchedEffect(anim?.seq) { progress.animateTo(1f, tween(GameViewModel.ACTION_MS.toInt())) }
  Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
    Canvas(Modifier.size(360.dp)) {
      // Scaled about the top-left corner by the canvas width over Spec.BOARD, so every coordinate
      // in drawBoard is in board pixels.
      scale(size.width / Spec.BOARD, Offset.Zero) { drawBoard(art, vm, view, anim, progress.value) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Players(view)
      // Seat -1 marks a spectator.
      if (vm.seat == -1) Text("Watching, with ${view.spectators} watching")
      if (view.phase == Phase.OVER) {
        val winner = view.winner
        // A winner outside 0..1 shows no winner line, but the reason and the buttons below still
        // show.
        if (winner in 0..1) {
          Image(painterResource(if (winner == 0) R.drawable.bear_p1_win else R.drawable.bear_p2_win), null, Modifier.size(64.dp))
          Text(if (winner == vm.seat) "You won" else "${view.playerName(winner)} won")
        }
        vm.gameOverReason?.let { Text("Game over: $it") }
        if (vm.seat >= 0) TvButton("Rematch", true, onClick = vm::rematch)
        TvButton("Leave", onClick = vm::leaveRoom)
        // After the game ends, the turn text and the choice list are skipped.
        return@Column
      }
      Text(if (view.turn == vm.seat) "Your turn" else "${view.playerName(view.turn)}'s turn")
      // A non-null finishOn means the turn may end early by activating that bear.
      if (view.turn == vm.seat) Text(stageLine(vm.turn.stage) + if (vm.turn.finishOn != null) " (OK on the bear to finish)" else "")
      vm.pendingChoice?.forEach { choice -> TvButton(choiceLabel(choice), true) { vm.resolveChoice(choice) } }
    }
  }
}

/**
 * The when covers every Stage, so adding a stage needs a line here.
 */
private fun stageLine(stage: TurnBuilder.Stage) = when (stage) {
  TurnBuilder.Stage.NOTHING -> "Waiting"
  TurnBuilder.Stage.PICK_BEAR -> "Pick a bear"
  TurnBuilder.Stage.PLACE -> "Place a bear"
  TurnBuilder.Stage.MOVE -> "Move"
  TurnBuilder.Stage.BUILD -> "Build"
  TurnBuilder.Stage.MOVE_OR_BUILD -> "Move or build"
  TurnBuilder.Stage.DONE -> "Turn done"
}

/**
 * A move choice may chain several actions, read in order and joined with ", then "; a build choice
 * with dome set reads as the honey seal, which ChoiceTest looks for.
 */
private fun choiceLabel(choice: TurnBuilder.Choice) = when (choice) {
  is TurnBuilder.Choice.Move -> choice.actions.joinToString(", then ") { "${it.kind} to ${it.to}" }
  is TurnBuilder.Choice.Build -> if (choice.action.dome) "Seal with honey" else "Build a pancake"
}

/**
 * remember with no keys decodes the bitmaps once per composition of Board. pancake is indexed by
 * level minus one, and honey by honey depth 0 to 3.
 */
@Composable
private fun rememberArt(): Art {
  val res = LocalContext.current.resources
  return remember {
    fun img(id: Int) = ImageBitmap.imageResource(res, id)
    Art(
      img(R.drawable.tile_pan_empty),
      listOf(R.drawable.tile_pancake_1, R.drawable.tile_pancake_2, R.drawable.tile_pancake_3).map(::img),
      listOf(R.drawable.tile_honey_on_0, R.drawable.tile_honey_on_1, R.drawable.tile_honey_on_2, R.drawable.tile_honey_on_3).map(::img),
      listOf(img(R.drawable.bear_p1_idle), img(R.drawable.bear_p2_idle)),
      listOf(img(R.drawable.bear_p1_win), img(R.drawable.bear_p2_win)),
      img(R.drawable.sprite_pancake),
      img(R.drawable.sprite_honey_pour),
    )
  }
}

private val highlightColors = mapOf(
  Highlight.LEGAL to Color(0xFF4CD964), Highlight.BUILD to Color(0xFFFF9500), Highlight.BLOCKED to Color(0xFF8E8E93),
  Highlight.SOURCE to Color(0xFF34AADC), Highlight.FINISH to Color(0xFFCC73E1),
)

/** The strongest of the marks that apply to [cell]; later values of [Highlight] win. */
private fun highlight(vm: GameViewModel, view: GameView, cell: Int): Highlight {
  // Every mark that applies is collected and the highest in Highlight's order wins. For example, a
  // move target that is also finishOn is framed as FINISH, and a cell with no mark gets NONE.
  val t = vm.turn
  // Empty for a spectator, since getOrNull(-1) is null, so BLOCKED never applies to them.
  val mine = view.workers.getOrNull(vm.seat).orEmpty()
  return listOfNotNull(
    Highlight.LEGAL.takeIf { cell in t.targets || cell in t.moveTargets },
    Highlight.BUILD.takeIf { cell in t.buildTargets },
    Highlight.BLOCKED.takeIf { t.stage == TurnBuilder.Stage.PICK_BEAR && cell in mine && cell !in t.bears },
    Highlight.SOURCE.takeIf { cell == t.source || (t.source == null && cell in t.bears) },
    Highlight.FINISH.takeIf { cell == t.finishOn },
  ).maxOrNull() ?: Highlight.NONE
}

/**
 * Draws the whole bitmap stretched into a destination rectangle rounded to whole pixels.
 */
private fun DrawScope.image(img: ImageBitmap, x: Float, y: Float, w: Float, h: Float) =
  drawImage(img, IntOffset.Zero, IntSize(img.width, img.height), IntOffset(x.roundToInt(), y.roundToInt()), IntSize(w.roundToInt(), h.roundToInt()))

/** Draws in the board's own pixels (ui/Spec); [p] runs from 0 to 1 over [anim]. */
private fun DrawScope.drawBoard(art: Art, vm: GameViewModel, view: GameView, anim: BoardAnim?, p: Float) {
  // Cells are row-major, 5 to a row: cell 7 is column 2, row 1, so x is 2 pitches and y is 1
  // pitch.
  fun x(cell: Int) = cell % 5 * Spec.PITCH
  fun y(cell: Int) = cell / 5 * Spec.PITCH
  for (cell in 0 until 25) {
    val level = view.board[cell]
    // Level 0 or below shows an empty pan, levels below DOME show that many pancakes, and DOME or
    // above shows honey. The honey depth is clamped to 0..3, and 0 is used when the cell has no
    // depth recorded.
    val tile = when {
      level <= 0 -> art.panEmpty
      level < Predict.DOME -> art.pancake[level - 1]
      else -> art.honey[vm.honeyDepths[cell]?.coerceIn(0, 3) ?: 0]
    }
    // A changed cell scales from half size at p = 0 to full size at p = 1 about its centre; every
    // other cell draws at full size.
    val grow = if (anim != null && cell in anim.changed) p else 1f
    withTransform({ scale(0.5f + 0.5f * grow, Offset(x(cell) + Spec.TILE / 2, y(cell) + Spec.TILE / 2)) }) {
      // The tile image spills BLEED past the cell on each side, so it is drawn CANVAS wide.
      image(tile, x(cell) - Spec.BLEED, y(cell) - Spec.BLEED, Spec.CANVAS, Spec.CANVAS)
    }
    // The sprite falls from half a tile above the cell at p = 0 to the cell itself as p nears 1.
    // The quarter-tile inset centres the half-tile sprite, and the sprite stops drawing once p
    // reaches 1.
    if (anim != null && cell in anim.changed && p < 1f) {
      val sprite = if (level >= Predict.DOME) art.honeyPour else art.loosePancake
      image(sprite, x(cell) + Spec.TILE / 4, y(cell) - Spec.TILE * (1 - p) / 2, Spec.TILE / 2, Spec.TILE / 2)
    }
    val mark = highlight(vm, view, cell)
    // Stroke widths are in board pixels and scale with the board.
    if (mark != Highlight.NONE) drawRect(highlightColors.getValue(mark), Offset(x(cell), y(cell)), Size(Spec.TILE, Spec.TILE), style = Stroke(8f))
    // The cursor frame sits 6 board pixels outside the tile and shows only to seated players
    // before the game is over.
    if (cell == vm.cursor && vm.seat >= 0 && view.phase != Phase.OVER) drawRect(Color.White, Offset(x(cell) - 6, y(cell) - 6), Size(Spec.TILE + 12, Spec.TILE + 12), style = Stroke(6f))
  }
  // Bears are drawn after every tile, so they sit above the neighbouring tiles' bleed. A negative
  // cell is a bear not yet placed and is skipped.
  view.workers.forEachIndexed { team, bears ->
    bears.forEachIndexed { worker, cell ->
      if (cell < 0) return@forEachIndexed
      // movedFrom is keyed team * 2 + worker, so team 1's first bear is key 2. A bear that did not
      // move uses its own cell, so it does not slide.
      val from = anim?.movedFrom?.get(team * 2 + worker) ?: cell
      val bx = x(from) + (x(cell) - x(from)) * p
      // The height offset comes from the level of the destination cell for the whole slide.
      val stand = Spec.standSurface(view.board[cell])
      val by = y(from) + (y(cell) - y(from)) * p + stand
      // The winning team is drawn with its win art.
      val img = if (view.winner == team) art.winners[team] else art.bears[team]
      // Placed so that the bear's foot anchor lands at the slid position plus FOOT_X.
      image(img, bx + Spec.FOOT_X - Spec.BEAR_W / 2, by - Spec.FOOT_ANCHOR_Y, Spec.BEAR_W, Spec.BEAR_H)
    }
  }
}

