package app.phosphor.core.sim

import app.phosphor.core.Airport
import app.phosphor.core.Vec
import app.phosphor.core.turnTo
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/** The shipped assets (src/main/assets is on the class path), and a plain controller that brings arrivals to the ILS. */
object Shipped {
    fun text(path: String): String = Shipped::class.java.getResource("/$path")!!.readText()
    fun airport(icao: String) = Airport.fromJson(text("airports/${icao.lowercase()}.json"))
    val tables: Tables by lazy { Tables.load(text("data/aircraft.json"), text("data/airlines.json")) }
    fun world(icao: String, seed: Long = 7, hour: Double = 12.0, realism: Realism = Realism.APPROACH) =
        World(airport(icao), tables, Settings(realism = realism, seed = seed), hour)

    /** Puts an aircraft of [type] into [w], as a spawn would. */
    fun put(w: World, flight: Flight, pos: Vec, hdg: Double, alt: Double, ias: Double = 250.0, type: String = "A320") =
        Aircraft(900 + w.aircraft.size, "TST${w.aircraft.size}", "test ${w.aircraft.size}", type, tables.perf(type), flight, pos, alt, hdg, ias)
            .also { it.targetAlt = alt; it.targetIas = ias; it.targetHdg = hdg; w.aircraft += it }

    /** The runway in use with its threshold. */
    fun inUse(w: World) = w.runwayEnds.first { it.first.id == w.runwayInUse.id }

    /** The runway in use's threshold and the point [nm] out on its approach. */
    fun final(w: World, nm: Double): Pair<Vec, Vec> {
        val (end, thr) = inUse(w)
        return thr to thr - Vec.heading(end.headingTrue) * nm
    }

    /** Vectors every arrival done with its route to a gate 16 nm out and 3 nm off the final, then clears the ILS. */
    fun vectorArrivals(w: World) {
        val (end, thr) = inUse(w)
        val inbound = Vec.heading(end.headingTrue)
        for (a in w.aircraft) {
            if (a.flight != Flight.ARRIVAL || a.status != Status.ACTIVE || a.ils != null || a.lateral != Lateral.HEADING) continue
            val rel = a.pos - thr
            val side = (rel.x * inbound.y - rel.y * inbound.x).sign.takeIf { it != 0.0 } ?: 1.0
            val gate = thr - inbound * 16.0 + Vec(inbound.y, -inbound.x) * (3.0 * side)
            if (a.targetAlt > 3000) { w.altitude(a, 3000); w.speed(a, 200) }
            val intercept = w.magnetic(end.headingTrue - 30 * side).roundToInt()
            if (abs(w.magnetic(a.targetHdg) - intercept) < 1) {
                // on the intercept heading: clear once the turn is done
                if (abs(a.hdg.turnTo(a.targetHdg)) < 1) w.clearIls(a, end)
            } else if (a.pos.distanceTo(gate) > 1.5) {
                val mag = w.magnetic(a.pos.bearingTo(gate)).roundToInt()
                if (abs(w.magnetic(a.targetHdg) - mag) > 5) w.heading(a, mag)
            } else w.heading(a, intercept)
        }
    }
}
