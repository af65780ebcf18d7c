package app.phosphor.gdx

import app.phosphor.core.sim.Aircraft
import app.phosphor.core.sim.Turn
import app.phosphor.core.sim.World
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The in-sim heading dial.
 *
 * It draws a ring around the selected aircraft (via [cam]). **Drag on the ring to dial a heading**
 * — the number you're aiming at shows below the ring. **Release to commit** a vector, and the dial
 * decides the turn itself: a heading within roughly 95° of the current one resolves as the shortest
 * turn, anything further snaps to the side you actually swept — which is how "turn right heading 040"
 * dodges the turn it'd otherwise be. Drawing stays in true, matching the sim; the dial speaks
 * magnetic, matching the tower.
 */
class HeadingDial(
    private val theme: Phosphor,
    private val font: BitmapFont,
    private val uiScale: Float,
) : InputAdapter() {

    var target: Aircraft? = null
    var world: World? = null
    var cam: OrthographicCamera? = null

    private var dragging = false
    private var startAngle = 0.0 // screen-space compass bearing (0 = up, clockwise)
    private var lastAngle = 0.0
    private var sweep = 0.0      // accumulated signed drag, deciding the turn side
    private var proposed = 0.0   // heading currently aimed at, magnetic

    private val tmp = Vector3()
    private val layout = GlyphLayout()

    /**
     * At uiScale 1 the ring sits at 92 px and a touch arms between 62 and 122 px from the centre.
     */
    val radiusPx get() = 92f * uiScale
    val band get() = 30f * uiScale

    /**
     * The returned Vector3 is the shared tmp, because project() writes into it. It stays valid
     * only until the next centre() call, and is null without a target or camera.
     */
    private fun centre(): Vector3? {
        val a = target ?: return null
        val c = cam ?: return null
        tmp.set(a.pos.x.toFloat(), a.pos.y.toFloat(), 0f)
        return c.project(tmp)
    }

    override fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean {
        val c = centre() ?: return false
        val sy = (Gdx.graphics.height - y).toFloat() // flip to a y-up screen frame
        val d = hypot((x - c.x).toDouble(), (sy - c.y).toDouble())
        // Only a touch on the ring arms a drag, so taps elsewhere still select aircraft.
        if (d < radiusPx - band || d > radiusPx + band) return false
        dragging = true
        startAngle = angle(x, sy, c)
        lastAngle = startAngle
        sweep = 0.0
        // The first proposal only rounds to a whole degree; the 5° snap starts with the first
        // drag. Without a world the unrounded true bearing stands in.
        proposed = world?.magnetic(startAngle)?.roundToInt()?.toDouble() ?: startAngle
        return true
    }

    override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean {
        if (!dragging) return false
        val c = centre() ?: return false
        val a = angle(x, (Gdx.graphics.height - y).toFloat(), c)
        // Kept in [-180, 180), so crossing north counts as a small step. From 355 to 5 it gives (5
        // - 355 + 540) % 360 - 180 = +10, clockwise.
        val dAng = (a - lastAngle + 540) % 360 - 180 // unwrap across 0/360
        sweep += dAng
        lastAngle = a
        val mag = world?.magnetic(a) ?: a
        // Can yield 0 for north, e.g. 358 → 72 × 5 = 360 → 0.
        proposed = (mag / 5).roundToInt() * 5.0 % 360.0 // snap to 5 for a realistic cleared heading
        return true
    }

    override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean {
        if (!dragging) return false
        dragging = false
        // The touch is still consumed when world or target vanished mid-drag; dragging is already
        // cleared.
        val w = world ?: return true
        val a = target ?: return true
        // A cleared north heading is 360, never 000.
        val mag = proposed.roundToInt().let { if (it == 0) 360 else it }
        val cur = w.magnetic(a.hdg)
        // E.g. current 270, dialled 040: (40 - 270 + 540) % 360 - 180 = 130. That is past 95°, so
        // the sweep picks the side.
        val diff = (mag - cur + 540) % 360 - 180
        val turn = if (abs(diff) > 95.0) {      // far from the current heading → go the way it was swept
            // A positive sweep is clockwise, so right. An exactly zero sweep falls to LEFT.
            if (sweep > 0.0) Turn.RIGHT else Turn.LEFT
        } else {
            Turn.SHORTEST
        }
        w.heading(a, mag, turn)
        return true
    }

    /** Screen-space compass bearing from the centre (0 = up, clockwise), in [0, 360). */
    private fun angle(x: Int, sy: Float, c: Vector3): Double =
        ((Math.toDegrees(atan2((x - c.x).toDouble(), (sy - c.y).toDouble())) + 360.0) % 360.0)

    /**
     * Begins and ends both renderers itself, so the caller must not have either one begun.
     * screenMatrix must map screen pixels, since centre() is in screen space.
     */
    fun draw(shapes: ShapeRenderer, batch: SpriteBatch, screenMatrix: Matrix4) {
        val w = world ?: return
        val a = target ?: return
        val c = centre() ?: return
        val cx = c.x; val cy = c.y; val r = radiusPx

        shapes.projectionMatrix = screenMatrix
        shapes.begin(ShapeRenderer.ShapeType.Line)
        shapes.color = theme.dim
        shapes.circle(cx, cy, r, 72)
        // Copy first, because mul() changes the Color in place and the palette colours are shared.
        shapes.color = theme.map.cpy().mul(1.4f)
        shapes.circle(cx, cy, r - band * 0.9f, 72)
        shapes.circle(cx, cy, r + band * 0.9f, 72)

        // 10° ticks; magnetic compass angles are the bearing, so map to screen via toTrue.
        for (m in 0 until 360 step 10) {
            val ag = Math.toRadians(w.toTrue(m.toDouble()))
            val len = if (m % 30 == 0) 10f else 5f
            shapes.color = if (m % 30 == 0) theme.glow else theme.dim
            shapes.line(
                cx + sin(ag).toFloat() * (r - uiScale * len), cy + cos(ag).toFloat() * (r - uiScale * len),
                cx + sin(ag).toFloat() * r, cy + cos(ag).toFloat() * r,
            )
        }

        // The aircraft's current heading.
        val h = Math.toRadians(a.hdg)
        shapes.color = theme.text
        // hdg is drawn straight, being true already; the line stops at the band's inner edge.
        shapes.line(cx, cy, cx + sin(h).toFloat() * (r - band), cy + cos(h).toFloat() * (r - band))

        // The heading you're aiming at.
        if (dragging) {
            val pa = Math.toRadians(w.toTrue(proposed))
            shapes.color = theme.alert
            shapes.rectLine(
                cx, cy,
                cx + sin(pa).toFloat() * (r + band * 0.6f), cy + cos(pa).toFloat() * (r + band * 0.6f),
                2f * uiScale,
            )
        }
        shapes.end()

        // Labels.
        batch.projectionMatrix = screenMatrix
        batch.begin()
        for (m in 0 until 360 step 30) {
            val ag = Math.toRadians(w.toTrue(m.toDouble()))
            // Tens of degrees: 0, 30 … 330 read "00", "03" … "33".
            val txt = "%02d".format(m / 10)
            layout.setText(font, txt)
            font.color = theme.glow.cpy().mul(0.9f)
            font.draw(
                batch, txt,
                cx + sin(ag).toFloat() * (r + band * 0.45f) - layout.width / 2f,
                cy + cos(ag).toFloat() * (r + band * 0.45f) + layout.height / 2f,
            )
        }
        if (dragging) {
            // Same 0 → 360 mapping as on release, so the label matches the heading committed.
            val mag = proposed.roundToInt().let { if (it == 0) 360 else it }
            val txt = "HDG %03d".format(mag)
            layout.setText(font, txt)
            font.color = theme.alert
            font.draw(batch, txt, cx - layout.width / 2f, cy - r - band - 6f * uiScale)
        }
        batch.end()
    }

    fun isDragging() = dragging
}
