/*
 * Renders air traffic in two passes. drawShapes draws world-space symbols, history beads, velocity
 * and leader lines and conflict rings in one line-mode ShapeRenderer batch. drawText projects each
 * aircraft to screen pixels and places a three-line data block at the end of its leader. Both
 * passes read leaderDir, which arrangeLeaders fills with 45-degree-snapped angles for active
 * aircraft, so the line and its text agree. Active aircraft are drawn at full brightness and
 * handed-off ones dimmed; all other statuses are skipped, and pick only hits active aircraft.
 */
package app.phosphor.gdx

import app.phosphor.core.Vec
import app.phosphor.core.sim.Aircraft
import app.phosphor.core.sim.Flight
import app.phosphor.core.sim.Lateral
import app.phosphor.core.sim.Status
import app.phosphor.core.sim.World
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the live targets, their data-block leaders and fading history
 * trails, conflict alerts, and does the hit-testing.
 */
class TrafficLayer(
    private val theme: Phosphor,
    private val font: BitmapFont,
    private val uiScale: Float,
) {
    /**
     * Reused to measure each line's pixel width so left-pointing blocks can be right-aligned.
     */
    private val layout = GlyphLayout()
    /**
     * Scratch vector reused for every world-to-screen projection in drawText.
     */
    private val tmp = Vector3()
    // Per-aircraft leader direction (radians), arranged to avoid overlap.
    private val leaderDir = HashMap<Int, Float>()

    /**
     * time only drives the pulse of current conflict rings.
     */
    fun drawShapes(shapes: ShapeRenderer, world: World, cam: OrthographicCamera, time: Float) {
        // World units per screen pixel, for constant-size symbols.
        val nmPerPx = cam.zoom * (cam.viewportWidth / Gdx.graphics.width)
        // Symbol size is fixed in pixels and converted to world units: zoom 0.5 with 100 world
        // units across 1000 px gives 0.05 per pixel, so uiScale 1 makes sym 0.275.
        val sym = uiScale * 5.5f * nmPerPx

        shapes.begin(ShapeRenderer.ShapeType.Line)
        for (a in world.aircraft) {
            if (a.status != Status.ACTIVE && a.status != Status.HANDED_OFF) continue
            // Handed-off aircraft keep their shape but are drawn at half brightness.
            val fade = if (a.status == Status.ACTIVE) 1f else 0.5f

            // History trail: fading beads.
            val n = a.history.size
            a.history.forEachIndexed { i, p ->
                val age = (n - i).toFloat() / (n + 1)
                // The theme colour is copied before mul so the shared colour is not altered, and
                // alpha is reset so dimming only darkens RGB.
                shapes.color = theme.glow.cpy().mul(1f - 0.8f * age).also { it.a = 1f }
                val r = (0.35f - 0.15f * age) * sym
                shapes.circle(p.x.toFloat(), p.y.toFloat(), r, 8)
            }

            shapes.color = (if (a.selected) theme.text else theme.glow).cpy().mul(fade)
            val x = a.pos.x.toFloat(); val y = a.pos.y.toFloat()
            if (a.flight == Flight.ARRIVAL) {
                // Square = arrival.
                shapes.rect(x - sym / 2, y - sym / 2, sym, sym)
            } else {
                // Triangle = everything else.
                shapes.triangle(
                    x, y + 0.65f * sym,
                    x - 0.6f * sym, y - 0.5f * sym,
                    x + 0.6f * sym, y - 0.5f * sym,
                )
            }

            // Velocity leader (1 minute).
            val h = Vec.heading(a.track)
            val vel = a.gs / 60.0 * 1.0
            shapes.line(x, y, (x + h.x * vel).toFloat(), (y + h.y * vel).toFloat())

            // Data-block leader line.
            val ang = leaderDir.getOrPut(a.id) { (Math.PI / 4).toFloat() }
            // The line starts outside the symbol at 0.8 sym and stops at 2.4 sym; drawText puts
            // the text at 2.6 symbol widths, just past its end.
            val d1 = 0.8f * sym; val d2 = 2.4f * sym
            shapes.line(
                x + cos(ang) * d1, y + sin(ang) * d1,
                x + cos(ang) * d2, y + sin(ang) * d2,
            )

            if (a.selected) {
                shapes.color = theme.text.cpy().mul(0.6f)
                shapes.circle(x, y, 1.8f * sym, 24)
            }
        }

        // Conflict alert circles.
        for (c in world.conflicts) {
            // Predicted conflicts stay steady at 0.75. Current ones swing between 0.2 and 1.0, a
            // cycle of about 1.05 s.
            val pulse = if (c.predicted) 0.75f else 0.6f + 0.4f * sin((time * 6).toDouble()).toFloat()
            shapes.color = theme.alert.cpy().mul(pulse)
            for (a in listOf(c.a, c.b)) {
                // The 1.5 radius is in world units, so unlike the symbols these rings grow and
                // shrink with zoom.
                shapes.circle(a.pos.x.toFloat(), a.pos.y.toFloat(), 1.5f, 36)
            }
            shapes.line(c.a.pos.x.toFloat(), c.a.pos.y.toFloat(), c.b.pos.x.toFloat(), c.b.pos.y.toFloat())
        }
        shapes.end()
    }

    /** Data blocks in screen space (pixels through the world camera). */
    fun drawText(batch: SpriteBatch, world: World, cam: OrthographicCamera, screenMatrix: Matrix4) {
        // Text is placed in pixels, so the batch uses the screen matrix, not the world camera.
        batch.projectionMatrix = screenMatrix
        batch.begin()
        val symPx = uiScale * 5.5f
        for (a in world.aircraft) {
            if (a.status != Status.ACTIVE && a.status != Status.HANDED_OFF) continue
            tmp.set(a.pos.x.toFloat(), a.pos.y.toFloat(), 0f)
            cam.project(tmp) // tmp now in screen space
            // 0.78 is roughly the pi/4 default that drawShapes stores.
            val ang = leaderDir[a.id] ?: 0.78f
            val bx = tmp.x + cos(ang) * symPx * 2.6f
            val by = tmp.y + sin(ang) * symPx * 2.6f

            // Altitudes are shown in hundreds and truncated: 12350 shows as 123.
            val alt100 = (a.alt / 100).toInt()
            val tgt = (a.targetAlt / 100).toInt()
            val vsTag = when {
                a.vs > 300 -> "↑"
                a.vs < -300 -> "↓"
                else -> " "
            }
            val line1 = a.callsign
            // Altitude 123 climbing to 150 at groundspeed 250 gives "123↑150 25".
            val line2 = "%03d%s%03d %02d".format(alt100, vsTag, tgt, (a.gs / 10).toInt())
            val line3buf = StringBuilder(a.type)
            a.runway?.let { line3buf.append(" $it") }
            when {
                a.onFinal -> line3buf.append(" ILS")
                a.lateral == Lateral.LOCALIZER -> line3buf.append(" LOC")
                a.lateral == Lateral.ROUTE || a.lateral == Lateral.DIRECT -> a.nextFixName?.let { line3buf.append(" $it") }
                a.lateral == Lateral.HOLD -> line3buf.append(" HOLD")
            }
            if (a.emergency != null) line3buf.append(" EMG")
            val line3 = line3buf.toString()

            // Selection outranks handed-off dimming, and any conflict involving this aircraft
            // overrides both.
            val col = if (a.selected) theme.text else if (a.status == Status.HANDED_OFF) theme.dim else theme.glow
            val conflict = world.conflicts.any { it.a === a || it.b === a }
            font.color = if (conflict) theme.alert else col
            val lh = font.lineHeight * 0.92f
            // Leaders pointing into the left half-plane end each text line at bx instead of
            // starting it there.
            val left = ang > Math.PI / 2 || ang < -Math.PI / 2
            fun putLine(s: String, row: Int) {
                layout.setText(font, s)
                val x = if (left) bx - layout.width else bx
                // Rows sit at by+1.5, by+0.5 and by-0.5 line heights, stacking the block about the
                // leader end.
                font.draw(batch, s, x, by + (1 - row) * lh + 0.5f * lh)
            }
            putLine(line1, 0)
            // The second and third lines are drawn at 85% brightness unless the aircraft is in
            // conflict.
            font.color = if (conflict) theme.alert else col.cpy().mul(0.85f)
            putLine(line2, 1)
            putLine(line3, 2)
        }
        batch.end()
    }

    /** Untangle overlapping leaders: bias each away from its neighbors. */
    fun arrangeLeaders(world: World) {
        // Handed-off aircraft are neither arranged nor counted as neighbours.
        val act = world.aircraft.filter { it.status == Status.ACTIVE }
        for (a in act) {
            // Point away from the centroid of neighbors within 4nm, snapped to an octant.
            val near = act.filter { it !== a && it.pos.distanceTo(a.pos) < 4.0 }
            if (near.isEmpty()) {
                // Isolated aircraft alternate by id parity between 45 and 135 degrees.
                leaderDir[a.id] = if (a.id % 2 == 0) (Math.PI / 4).toFloat() else (3 * Math.PI / 4).toFloat()
                continue
            }
            val cx = near.sumOf { it.pos.x } / near.size
            val cy = near.sumOf { it.pos.y } / near.size
            val away = atan2(a.pos.y - cy, a.pos.x - cx).toFloat()
            val oct = (Math.PI / 4).toFloat()
            // The angle is rounded to the nearest multiple of 45 degrees: 100 degrees gives 2.22,
            // then 2, then 90 degrees.
            leaderDir[a.id] = Math.round(away / (Math.PI / 4)) * oct
        }
        // Entries for aircraft no longer active are dropped; drawShapes adds a pi/4 default back
        // for handed-off ones.
        leaderDir.keys.retainAll(act.map { it.id }.toSet())
    }

    /** Hit-test a world point; returns the nearest active aircraft within [radiusNm], or null. */
    fun pick(world: World, p: Vec, radiusNm: Double): Aircraft? =
        world.aircraft.filter { it.status == Status.ACTIVE }
            .minByOrNull { it.pos.distanceTo(p) }
            ?.takeIf { it.pos.distanceTo(p) <= radiusNm }
}
