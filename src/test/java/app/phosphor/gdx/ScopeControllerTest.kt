/*
 * Drives the scope through ScopeController on the desktop backend, where each play step runs once
 * a frame until it answers true. One test samples the published strips, shift and comms over one
 * wall-clock second. The other pauses the world and sends altitude, speed, ILS, direct, hold,
 * handoff, zoom, recenter, time scale and a tap-to-direct. Each command's effect on the aircraft,
 * camera or log is checked on the next frame.
 */
package app.phosphor.gdx

import app.phosphor.core.Vec
import app.phosphor.core.sim.Aircraft
import app.phosphor.core.sim.Lateral
import app.phosphor.core.sim.Status
import app.phosphor.gdx.ScopeRun.cam
import app.phosphor.gdx.ScopeRun.play
import app.phosphor.gdx.ScopeRun.screenOf
import app.phosphor.gdx.ScopeRun.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScopeControllerTest {
    private val c = ScopeController()
    /**
     * Passes once two aircraft exist; until then it sets time scale 40 to hurry spawns and answers
     * false.
     */
    private val two: (ScopeGame) -> Boolean = { it.world!!.aircraft.size >= 2 || run { it.timeScale = 40f; false } }

    @Test fun publishesStripsShiftAndCommsAboutThreeTimesASecond() {
        val seen = HashSet<List<StripInfo>>()
        var t0 = 0L
        // Time scale 1 and t0 taken here start the one-second window sampled by the next step.
        play(ScopeRun.game(controller = c), two, { g -> g.timeScale = 1f; t0 = System.nanoTime(); true }, { g ->
            seen += c.strips
            System.nanoTime() - t0 > 1_000_000_000L
        }, { g ->
            assertTrue("${seen.size} publishes", seen.size in 2..5)
            val w = g.world!!
            val s = c.strips
            assertEquals(w.aircraft.filter { it.status == Status.ACTIVE }.map { it.id }.toSet(), s.map { it.id }.toSet())
            // Arrivals sort first, because false orders before true on !arrival, then by distance.
            assertEquals(s.sortedWith(compareBy({ !it.arrival }, { it.distanceNm })), s)
            assertEquals(w.runwayInUse.id, c.shift!!.runway)
            // Each comms entry's text follows two spaces and must match the log's last six lines
            // in order.
            assertEquals(w.log.takeLast(6).map { it.text }, c.comms.map { it.second.substringAfter("  ") })
            true
        })
    }

    @Test fun commandsReachTheWorld() {
        lateinit var a: Aircraft
        lateinit var b: Aircraft
        // Puts a nm miles out on the extended centreline of end, heading for the threshold, in
        // heading mode.
        fun place(g: ScopeGame, end: String, nm: Double) {
            val (e, thr) = g.world!!.runwayEnds.first { it.first.id == end }
            a.pos = thr - Vec.heading(e.headingTrue) * nm; a.hdg = e.headingTrue; a.lateral = Lateral.HEADING
        }
        play(ScopeRun.game(controller = c), two, { g ->
            g.timeScale = 1f; c.pause(true)
            a = g.world!!.aircraft[0]; b = g.world!!.aircraft[1]
            c.select(a.id); true
        }, { g ->
            val t = g.world!!.time
            assertTrue(g.paused && c.selectedId == a.id && a.selected)
            assertEquals(Vec(g.cam.position.x.toDouble(), g.cam.position.y.toDouble()).distanceTo(a.pos), 0.0, 1e-3)
            c.altitude(5000); c.speed(210)
            place(g, g.world!!.runwayInUse.id, 10.0); c.ils()
            // The step ends only if world time has not moved, which proves the pause held.
            t == g.world!!.time
        }, { g ->
            assertEquals(5000.0, a.targetAlt, 0.0); assertEquals(210.0, a.targetIas, 0.0)
            assertEquals(g.world!!.runwayInUse.id, a.ils?.id)
            val other = g.world!!.runwayEnds.map { it.first.id }.first { it != g.world!!.runwayInUse.id }
            // At 1 nm on the other end the ILS is refused, as the log line checks; at 12 nm the
            // clearance gives LOCALIZER.
            place(g, other, 1.0); c.ils(other); true
        }, { g ->
            assertTrue(g.world!!.log.last().text.endsWith("unable, we're not set up for the ILS from here"))
            val other = g.world!!.runwayEnds.map { it.first.id }.first { it != g.world!!.runwayInUse.id }
            place(g, other, 12.0); c.ils(other); true
        }, { g ->
            assertEquals(Lateral.LOCALIZER, a.lateral)
            c.direct(g.world!!.fixes.keys.first()); true
        }, { g ->
            assertEquals(Lateral.DIRECT, a.lateral); assertEquals(listOf(g.world!!.fixes.keys.first()), a.route.map { it.id })
            c.hold(); true
        }, { g ->
            assertEquals(Lateral.HOLD, a.lateral); assertEquals(g.world!!.fixes.keys.first(), a.holdFix?.id)
            c.handoff(); c.zoom(0.5f); true
        }, { g ->
            assertEquals(Status.HANDED_OFF, a.status); assertEquals(null, c.selectedId)
            assertEquals(0.5f, g.cam.zoom, 1e-6f)
            c.recenter(); c.timeScale(4f); c.pause(false); true
        }, { g ->
            assertTrue(g.cam.position.x == 0f && g.cam.position.y == 0f && g.cam.zoom == 1f)
            assertEquals(4f, g.timeScale); assertFalse(g.paused)
            c.select(b.id); c.armDirect(true); true
        }, { g ->
            g.timeScale = 0f
            val fix = g.world!!.fixes.values.minBy { it.pos.length }
            // Tapping 4 px right of the fix nearest the origin must pick it for the armed direct
            // and disarm direct mode.
            g.screenOf(fix.pos).let { (x, y) -> tap(x + 4, y) }
            assertEquals(Lateral.DIRECT, b.lateral); assertEquals(fix.id, b.route.single().id)
            assertFalse(c.directArmed)
            true
        })
    }
}
