/*
 * Renders the scope on the desktop backend and checks both drawn pixels and input handling. Pixel
 * sums show which palette colour dominates. Comms text must be drawn only when no controller is
 * attached, and the theme's map colour must be left as it was. Input tests check that tapping
 * selects and deselects, that panning and pinching move the camera by exact amounts, and that
 * dragging round the dial issues a rounded heading with a turn direction.
 */
package app.phosphor.gdx

import app.phosphor.core.sim.Lateral
import app.phosphor.core.sim.Turn
import app.phosphor.gdx.ScopeRun.cam
import app.phosphor.gdx.ScopeRun.field
import app.phosphor.gdx.ScopeRun.play
import app.phosphor.gdx.ScopeRun.screenOf
import app.phosphor.gdx.ScopeRun.tap
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.utils.ScreenUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class ScopeGameTest {
    /** Sums of red and green over a screen rectangle (GL origin: bottom left). */
    private fun rg(x: Int, y: Int, w: Int, h: Int): Pair<Long, Long> {
        // Pixels come back as RGBA bytes, so stepping by 4 reads red at i and green at i + 1;
        // masking with 0xff maps signed bytes to 0..255.
        val px = ScreenUtils.getFrameBufferPixels(x, y, w, h, false)
        var r = 0L; var g = 0L
        for (i in px.indices step 4) { r += px[i].toInt() and 0xff; g += px[i + 1].toInt() and 0xff }
        return r to g
    }

    /**
     * Brightest red or green byte in the region, 0..255; lit check-in text scores above 80, an
     * empty area below 40.
     */
    private fun brightest(px: ByteArray) = px.indices.step(4).maxOf { i -> maxOf(px[i].toInt() and 0xff, px[i + 1].toInt() and 0xff) }

    /**
     * Passes once world time passes 21 s, by when the first arrival has checked in; before that it
     * sets time scale 40 and answers false.
     */
    private val checkedIn: (ScopeGame) -> Boolean = { it.world!!.time > 21 || run { it.timeScale = 40f; false } }

    @Test fun drawsInThePaletteLeftAsItIsWithCommsOnlyWhenStandalone() {
        for (theme in listOf(Phosphor.GREEN, Phosphor.AMBER)) {
            val game = ScopeRun.game(theme = theme)
            play(game, checkedIn, { g ->
                val (r, gr) = rg(0, 0, ScopeRun.W, ScopeRun.H)
                assertTrue(if (theme === Phosphor.GREEN) gr > r else r > gr)
                // the arrival's check-in, bottom left: drawn only without a controller
                val lit = ScreenUtils.getFrameBufferPixels(12, 14, 220, 18, false)
                assertTrue(brightest(lit) > 80)
                val mono = g.field("fontMono") as BitmapFont
                assertNotNull(mono.data.getGlyph('↑')); assertNotNull(mono.data.getGlyph('↓'))
                true
            })
        }
        val map = Color(0.18f, 0.36f, 0.24f, 1f)
        val own = Phosphor.GREEN.copy(map = map.cpy())
        play(ScopeRun.game(theme = own, controller = ScopeController()), checkedIn, {
            val lit = ScreenUtils.getFrameBufferPixels(12, 14, 220, 18, false)
            assertTrue(brightest(lit) < 40)
            // Drawing must leave the theme's map colour untouched.
            assertEquals(map, own.map) // the map's lines fade on a copy
            true
        })
    }

    private val traffic: (ScopeGame) -> Boolean = { it.world!!.aircraft.isNotEmpty() || run { it.timeScale = 40f; false } }

    @Test fun tapSelectsAndDeselectsPanAndPinchMoveTheView() = play(ScopeRun.game(), traffic, { g ->
        g.timeScale = 0f
        val a = g.world!!.aircraft.first()
        // Centres the view on the aircraft at zoom 1, so a tap near screen centre lands on it.
        g.debugView(a.pos.x.toFloat(), a.pos.y.toFloat(), 1f)
        tap(ScopeRun.W / 2 + 3, ScopeRun.H / 2 - 2)
        assertTrue(a.selected)
        tap(ScopeRun.W / 2 + 200, ScopeRun.H / 2)
        assertTrue(g.world!!.aircraft.none { it.selected })
        val x0 = g.cam.position.x
        Gdx.input.inputProcessor.run { touchDown(400, 300, 0, 0); touchDragged(460, 300, 0); touchUp(460, 300, 0, 0) }
        // At zoom 1 a pixel is 80/600 nm, so dragging 60 px right moves the camera 60 × 80 / 600 =
        // 8 nm left.
        assertEquals(x0 - 60 * 80f / ScopeRun.H, g.cam.position.x, 1e-3f)
        Gdx.input.inputProcessor.run {
            touchDown(300, 300, 0, 0); touchDown(500, 300, 1, 0); touchDragged(600, 300, 1)
            touchUp(600, 300, 1, 0); touchUp(300, 300, 0, 0)
        }
        // The second finger goes from 200 px to 300 px from the first, giving a zoom of 200/300 =
        // 2/3.
        assertEquals(2f / 3f, g.cam.zoom, 1e-3f)
        true
    })

    @Test fun draggingTheDialRoundClearsAHeadingOnTheSweptSide() {
        var start = 0.0
        play(ScopeRun.game(), traffic, { g ->
            g.timeScale = 1f
            val w = g.world!!; val a = w.aircraft.first()
            g.debugView(a.pos.x.toFloat(), a.pos.y.toFloat(), 1f)
            tap(ScopeRun.W / 2, ScopeRun.H / 2)
            // Screen point 92 px from the 400,300 centre at a bearing in degrees, clockwise from
            // up, with y growing down.
            fun ring(deg: Double) = Math.toRadians(deg).let { Math.round(400 + 92 * sin(it)).toInt() to Math.round(300 - 92 * cos(it)).toInt() }
            start = a.hdg
            fun drag(degrees: Int) = Gdx.input.inputProcessor.run {
                ring(start).let { (x, y) -> assertTrue(touchDown(x, y, 0, 0)) }
                // Intermediate drag points every 10° let the sweep's direction be followed round
                // the ring.
                for (k in 1..degrees / 10) ring(start + 10 * k).let { (x, y) -> touchDragged(x, y, 0) }
                ring(start + degrees).let { (x, y) -> touchUp(x, y, 0, 0) }
            }
            drag(150)
            // Expected magnetic heading is the swept bearing rounded to the nearest 5°: 152 would
            // become 150.
            val mag = Math.round(w.magnetic(start + 150) / 5).toInt() * 5
            assertEquals(Turn.RIGHT, a.turn)
            assertEquals(Lateral.HEADING, a.lateral)
            assertEquals(w.toTrue(mag.toDouble()), a.targetHdg, 1e-6)
            val (said, readback) = w.log.takeLast(2)
            assertTrue(said.toPilot && said.text.startsWith("${a.spoken}, turn right heading "))
            assertEquals(a.callsign, readback.from)
            // A 150° sweep gives RIGHT; a 40° sweep stays within 95° of the nose and gives
            // SHORTEST.
            drag(40) // within 95° of the nose: the short way
            assertEquals(Turn.SHORTEST, a.turn)
            assertEquals(w.toTrue(Math.round(w.magnetic(start + 40) / 5) * 5.0), a.targetHdg, 1e-6)
            true
        }, { g -> val a = g.world!!.aircraft.first(); a.hdg.let { h -> (h - start + 360) % 360 in 5.0..90.0 } })
    }
}
