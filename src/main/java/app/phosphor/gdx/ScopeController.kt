/*
 * Connects a UI to the running simulation in both directions. publish turns a World into immutable
 * strip, shift and comms snapshots in volatile fields for the UI to read. Commands are queued
 * through gl onto the libGDX application thread and act on the world of that moment. selectedId
 * links the two: select and handoff change it, publish marks the matching strip, and target
 * resolves commands to that aircraft only while it is ACTIVE.
 */
package app.phosphor.gdx

import app.phosphor.core.sim.Aircraft
import app.phosphor.core.sim.Flight
import app.phosphor.core.sim.Lateral
import app.phosphor.core.sim.Status
import app.phosphor.core.sim.Turn
import app.phosphor.core.sim.World

import com.badlogic.gdx.Gdx

/**
 * Bridge between the UI and the game. Commands are applied by posting onto the
 * GL render context, and a read-model is published for the frontends to draw from.
 */
class ScopeController {
    internal var game: ScopeGame? = null

    // ── plain UI state ──────────────────────────────────────────────────────
    @Volatile var paused: Boolean = false
    @Volatile var directArmed: Boolean = false
    @Volatile var selectedId: Int? = null
        private set

    // ── read-model published for the UI ─────────────────────────────────────
    @Volatile var strips: List<StripInfo> = emptyList()
        private set
    @Volatile var comms: List<Pair<Boolean, String>> = emptyList()
        private set
    @Volatile var shift: ShiftInfo? = null
        private set
    @Volatile var lastGoAround: String = ""

    // ── world → UI projection ───────────────────────────────────────────────
    internal fun publish(world: World) {
        val sel = selectedId
        // Handed-off aircraft still get a strip, while the active count in ShiftInfo includes
        // ACTIVE aircraft only.
        val active = world.aircraft.filter { it.status == Status.ACTIVE || it.status == Status.HANDED_OFF }
        // Arrivals sort first because false orders before true for !arrival, then nearest first by
        // distanceNm.
        strips = active.map { a ->
            StripInfo(
                a.id, a.callsign, a.type,
                a.flight == Flight.ARRIVAL, a.heavy,
                a.alt.toInt(), a.targetAlt.toInt(),
                a.gs.toInt(), a.ias.toInt(), a.targetIas.toInt(),
                world.magnetic(a.hdg).toInt(), a.runway, modeText(a),
                a.pos.length, world.conflicts.any { it.a === a || it.b === a },
                a.id == sel, a.onFinal,
                a.status == Status.HANDED_OFF,
                a.lateral == Lateral.HEADING,
                flashUntil(world, a),
            )
        }.sortedWith(compareBy({ !it.arrival }, { it.distanceNm }))

        shift = ShiftInfo(
            windFrom = world.magnetic(world.wind.fromDeg).toInt(), windKts = world.wind.kts.toInt(),
            runway = world.runwayInUse.id, localHour = world.localHour,
            active = world.aircraft.count { it.status == Status.ACTIVE },
            landed = world.stats.landed, departed = world.stats.departed,
            losses = world.stats.losses, closestNm = world.stats.closestNm,
            runwayEnds = world.runwayEnds.map { it.first.id }, fixes = world.fixes.keys.sorted(),
        )

        // Keeps the last six log entries, with controller lines prefixed APP and pilot lines with
        // the sender, and a Boolean telling the UI which side spoke.
        comms = world.log.takeLast(6).map {
            it.toPilot to (if (it.toPilot) "APP  " else "${it.from}  ") + it.text
        }
    }

    /** A few seconds after the aircraft's own latest transmission, so the strip of a pilot who just spoke flashes. */
    private fun flashUntil(world: World, a: Aircraft): Long {
        // Long.MIN_VALUE is a deadline already passed, so an aircraft that has not spoken does not
        // flash.
        val said = world.log.lastOrNull { it.from == a.callsign } ?: return Long.MIN_VALUE
        // Converts the remaining sim seconds to a nanoTime deadline: said at 100 s, now 101 s and
        // FLASH_SEC 4 give nanoTime plus 3e9.
        return System.nanoTime() + ((said.time + FLASH_SEC - world.time) * 1e9).toLong()
    }

    private fun modeText(a: Aircraft): String = when {
        // onFinal is tested before lateral mode, so an aircraft on final shows ILS whatever its
        // lateral value.
        a.onFinal -> "ILS ${a.runway}"
        a.lateral == Lateral.LOCALIZER -> "LOC ${a.runway}"
        a.lateral == Lateral.HOLD -> "HOLD ${a.holdFix?.id ?: ""}"
        a.lateral == Lateral.ROUTE || a.lateral == Lateral.DIRECT ->
            a.nextFixName?.let { "→ $it" } ?: "HDG"
        else -> "HDG"
    }

    // ── UI → game: apply ON the render context ──────────────────────────────
    private fun gl(block: (World, ScopeGame) -> Unit) {
        // A command is dropped silently when no game is attached, when Gdx.app is null, or when
        // the world is null at the time the runnable runs.
        val g = game ?: return
        Gdx.app?.postRunnable { g.world?.let { w -> block(w, g) } }
    }
    /**
     * Reads selectedId when the command runs, so a selection that is no longer ACTIVE makes every
     * aircraft command do nothing.
     */
    private fun World.target(): Aircraft? =
        aircraft.firstOrNull { it.id == selectedId && it.status == Status.ACTIVE }

    // ── commands the UI calls ───────────────────────────────────────────────
    internal fun setSelected(a: Aircraft?) { selectedId = a?.id }
    fun select(id: Int?) = gl { w, g ->
        val a = w.aircraft.firstOrNull { it.id == id }
        w.aircraft.forEach { it.selected = (it === a) }
        selectedId = a?.id
        g.centerOn(a)
    }
    fun heading(mag: Int, turn: Turn = Turn.SHORTEST) = gl { w, _ -> w.target()?.let { w.heading(it, mag, turn) } }
    fun altitude(ft: Int) = gl { w, _ -> w.target()?.let { w.altitude(it, ft) } }
    fun speed(kts: Int) = gl { w, _ -> w.target()?.let { w.speed(it, kts) } }
    /**
     * Without an argument the runway in use is cleared, and an unknown runway end is ignored.
     */
    fun ils(runwayEnd: String? = null) = gl { w, _ ->
        w.target()?.let { a -> w.runwayEnds.firstOrNull { it.first.id == (runwayEnd ?: w.runwayInUse.id) }?.let { w.clearIls(a, it.first) } }
    }
    fun direct(fixId: String) = gl { w, _ -> w.target()?.let { a -> w.fixes[fixId]?.let { w.direct(a, it) } } }
    /**
     * Holds at the current route fix, or at the nearest known fix once the route index is past its
     * end.
     */
    fun hold() = gl { w, _ -> w.target()?.let { a ->
        (a.route.getOrNull(a.routeIndex) ?: w.fixes.values.minByOrNull { it.pos.distanceTo(a.pos) })?.let { w.hold(a, it) } } }
    /**
     * Clears both selectedId and the aircraft's flag so its strip no longer shows as selected.
     */
    fun handoff() = gl { w, _ -> w.target()?.let { w.handoff(it); selectedId = null; it.selected = false } }

    fun armDirect(on: Boolean) { directArmed = on }
    /**
     * pause and timeScale write straight to game without posting through gl.
     */
    fun pause(p: Boolean) { paused = p; game?.paused = p }
    fun timeScale(x: Float) { game?.timeScale = x }
    fun zoom(factor: Float) = gl { _, g -> g.zoomBy(factor) }
    fun recenter() = gl { _, g -> g.centerOn(null) }

    private companion object { const val FLASH_SEC = 4.0 }
}
