package app.phosphor.core.sim

import app.phosphor.core.RunwayEnd
import app.phosphor.core.Vec
import app.phosphor.core.turnTo
import app.phosphor.core.wrap360
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.tan

@Suppress("MemberVisibilityCanBePrivate")
class Aircraft(
    val id: Int,
    val callsign: String,
    val spoken: String,
    val type: String,
    val perf: Perf,
    val flight: Flight,
    var pos: Vec,
    var alt: Double,
    var hdg: Double,
    var ias: Double,
) {
    var vs: Double = 0.0
    var gs: Double = ias
    var track: Double = hdg

    // ---- clearance targets (what the controller asked for)
    var targetHdg: Double = hdg
    var targetAlt: Double = alt
    var targetIas: Double = ias
    var turn: Turn = Turn.SHORTEST

    var lateral: Lateral = Lateral.HEADING
    var route: List<NavFix> = emptyList()
    var routeIndex: Int = 0

    // ---- ILS
    var ils: RunwayEnd? = null
    var ilsPos: Vec? = null      // threshold position
    var ilsCourse: Double = 0.0  // deg, inbound course
    var established = false
    var onGlideslope = false
    var goAround = false
    var runway: String? = null

    // ---- hold
    var holdFix: NavFix? = null
    var holdOutbound = false
    var holdTimer = 0.0

    var status: Status = Status.ACTIVE
    var controlled: Boolean = false      // under my authority right now
    var handoffAt: Double = -1.0         // sim-clock time of handoff (seconds)
    var selected: Boolean = false

    var squawkIdent: Double = 0.0
    var emergency: String? = null
    var ageSec: Double = 0.0

    val history = ArrayDeque<Vec>()
    var lastTrailAt = 0.0

    fun step(dt: Double, wind: Vec, now: Double) {
        ageSec += dt

        // ---- lateral guidance: choose desired ground track heading
        val desiredHdg = when (lateral) {
            Lateral.HEADING -> targetHdg
            Lateral.ROUTE, Lateral.DIRECT -> {
                val fix = route.getOrNull(routeIndex)
                // Route exhausted: keep the current heading under HEADING guidance.
                if (fix == null) { lateral = Lateral.HEADING; targetHdg = hdg; hdg }
                else courseToWithWind(fix.pos, wind)
            }
            Lateral.LOCALIZER -> localizerHeading(wind)
            Lateral.HOLD -> holdHeading(dt, wind)
        }

        // ---- turn the nose (standard rate, capped by bank at this speed)
        val bankLimitRate = tan(Math.toRadians(25.0)) * 1091.0 / tas.coerceAtLeast(60.0) // deg/s at 25° bank
        val rate = min(perf.turnRate, bankLimitRate)
        var diff = hdg.turnTo(desiredHdg)
        // respect turn direction preference
        if (lateral == Lateral.HEADING && turn != Turn.SHORTEST && abs(diff) > 1.0) {
            // A forced direction takes the long way round. A diff of +90 with LEFT becomes -270.
            if (turn == Turn.LEFT && diff > 0) diff -= 360
            if (turn == Turn.RIGHT && diff < 0) diff += 360
        }
        // Clamped to the remaining diff so the nose never overshoots the desired heading.
        val step = (rate * dt).coerceAtMost(abs(diff))
        hdg = (hdg + sign(diff) * step).wrap360()
        // Once within 1°, the forced direction is cleared so later heading changes turn the short
        // way.
        if (abs(diff) < 1.0) turn = Turn.SHORTEST

        // ---- fly to waypoint: advance when within lead distance / abeam
        if (lateral == Lateral.DIRECT || lateral == Lateral.ROUTE) {
            route.getOrNull(routeIndex)?.let { wp ->
                val dist = pos.distanceTo(wp.pos)
                // Lead is 0.6 minutes of flight. At 300 kt TAS that is 3 nm, never below 0.5 nm.
                val leadIn = (tas / 60.0) * 0.6 // lead distance in nm
                if (dist < max(0.5, leadIn) || passedAbeam(wp.pos)) {
                    // Only ROUTE advances. DIRECT, or the last fix, falls back to holding the
                    // current heading.
                    if (routeIndex < route.size - 1 && lateral == Lateral.ROUTE) routeIndex++
                    else { lateral = Lateral.HEADING; targetHdg = hdg }
                }
            }
        }

        // ---- speed
        val accel = if (targetIas > ias) 1.5 else 2.0
        // Speed changes by at most 1.5 kt/s when speeding up and 2.0 kt/s when slowing.
        ias += (targetIas - ias).coerceIn(-accel * dt, accel * dt)

        // ---- vertical
        val onGs = lateral == Lateral.LOCALIZER && onGlideslope
        val target = if (onGs) glideslopeAlt() else targetAlt
        val maxVs = if (target > alt) perf.climbRate * (if (alt > 10_000) 0.7 else 1.0) else perf.descentRate
        val error = target - alt
        // 1000 ft of error asks for 4000 ft/min before the clamp. vs then changes by at most 800
        // ft/min per second.
        val desiredVs = (error / 0.25).coerceIn(-maxVs, maxVs) // ~15s lag feel
        vs += (desiredVs - vs).coerceIn(-800.0 * dt, 800.0 * dt)
        alt += vs * dt / 60.0
        // Snap to target when close and slow, so alt settles exactly.
        if (abs(error) < 20 && abs(vs) < 300) { alt = target; vs = 0.0 }

        // ---- kinematics (wind)
        val aVel = Vec.heading(hdg) * (tas / 3600.0) // nm/s through the air
        val gVel = aVel + wind * (1.0 / 3600.0)      // wind vel in nm/s (wind field stored in kt)
        pos = pos + gVel * dt
        gs = gVel.length * 3600.0
        // Below 1 kt ground speed the velocity is too short to give a bearing, so heading is used.
        track = if (gs > 1.0) Vec(0.0, 0.0).bearingTo(gVel) else hdg

        // ---- trail
        if (now - lastTrailAt >= 4.0) {
            // One point every 4 s, at most 8 kept, so about 32 s of trail.
            history.addLast(pos); if (history.size > 8) history.removeFirst(); lastTrailAt = now
        }
        if (squawkIdent > 0) squawkIdent -= dt
    }

    private fun passedAbeam(target: Vec): Boolean {
        val toWp = target - pos
        val h = Vec.heading(hdg)
        // Passed when the fix lies behind the nose (negative dot product) and within 2.5 nm.
        return toWp.x * h.x + toWp.y * h.y < 0 && toWp.length < 2.5
    }

    fun courseToWithWind(target: Vec, wind: Vec): Double {
        val course = pos.bearingTo(target)
        // simple crab: solve cross-track wind component
        val c = Vec.heading(course)
        val crossWind = wind.x * c.y - wind.y * c.x
        // Clamping to ±0.5 limits the crab to 30°. A 20 kt crosswind at 200 kt gives asin(0.1) ≈
        // 5.7°, taken off the course so the nose points into the wind.
        val wca = Math.toDegrees(asin((crossWind / tas).coerceIn(-0.5, 0.5)))
        return (course - wca).wrap360()
    }

    private fun localizerHeading(wind: Vec): Double {
        val thr = ilsPos ?: return hdg
        val crs = ilsCourse
        // project onto final axis; axis points from threshold toward approach (away from pos along course reversed)
        val alongHdg = Vec.heading(crs)
        val rel = pos - thr
        // Positive before the threshold, negative once past it.
        val dAlong = -(rel.x * alongHdg.x + rel.y * alongHdg.y)  // nm before threshold
        val cross = rel.x * alongHdg.y - rel.y * alongHdg.x      // + = right of course
        if (!established) {
            val hdgOffset = abs(hdg.turnTo(crs))
            if (abs(cross) < 0.35 && hdgOffset < 45.0) established = true
            else if (lateral == Lateral.LOCALIZER && hdgOffset < 95) return hdg // keep turning to join
            else return hdg
        }
        // glideslope capture
        if (!onGlideslope && alt <= glideslopeAlt() + 50 && dAlong > 0) onGlideslope = true

        // mild intercept geometry: steer toward a point up to 2.5nm ahead on the path
        val ahead = thr + alongHdg * -(dAlong - min(0.6 * dAlong, 2.5)).coerceAtLeast(0.0)
        // Aim point on the centreline 2.5 nm nearer, or 60% nearer when close. At 10 nm it aims at
        // 7.5 nm, at 2 nm at 0.8 nm.
        val toward = courseToWithWind(ahead, wind)
        // speed discipline on final
        targetIas = when {
            // Outside 3.5 nm these only lower the speed. Inside, vref replaces it.
            dAlong > 12 -> min(targetIas, 210.0)
            dAlong > 6  -> min(targetIas, 180.0)
            dAlong > 3.5 -> min(targetIas, perf.approach)
            else        -> perf.vref
        }
        return toward
    }

    fun glideslopeAlt(): Double {
        val thr = ilsPos ?: return targetAlt
        val alongHdg = Vec.heading(ilsCourse)
        val rel = pos - thr
        val dAlong = -(rel.x * alongHdg.x + rel.y * alongHdg.y)
        // 318.4 ft per nm is a 3° path, plus 50 ft over the threshold. At 5 nm: elev + 50 + 1592.
        return (ils?.elevFt ?: 0.0) + 50 + dAlong.coerceAtLeast(0.0) * 318.4 // 3°
    }

    fun finalDistance(): Double? {
        val thr = ilsPos ?: return null
        val a = Vec.heading(ilsCourse); val rel = pos - thr
        return -(rel.x * a.x + rel.y * a.y)
    }

    private fun holdHeading(dt: Double, wind: Vec): Double {
        val fix = holdFix ?: return hdg
        // Double modulo keeps negative hash codes in 0..359. -10 gives 350.
        val inbound = (fix.fix.id.hashCode() % 360 + 360) % 360.0
        holdTimer += dt
        if (!holdOutbound) {
            val d = pos.distanceTo(fix.pos)
            if (d < 0.5) { holdOutbound = true; holdTimer = 0.0 }
            return courseToWithWind(fix.pos, wind)
        }
        // After 60 s outbound, the aircraft turns back to fly to the fix again.
        if (holdTimer > 60) { holdOutbound = false; holdTimer = 0.0 }
        return (inbound + 180).wrap360()
    }

    val onFinal: Boolean get() = lateral == Lateral.LOCALIZER && established
    val heavy: Boolean get() = perf.wake == "H" || perf.wake == "J"
    /**
     * TAS grows 2% per 1000 ft. 250 kt IAS at 10000 ft gives 300 kt.
     */
    val tas: Double get() = ias * (1 + alt / 1000.0 * 0.02)
    val nextFixName: String?
        get() = route.getOrNull(routeIndex)?.id
}
