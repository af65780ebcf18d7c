package app.phosphor.core.sim

import app.phosphor.core.Airport
import app.phosphor.core.Fix
import app.phosphor.core.Procedure
import app.phosphor.core.Vec
import kotlin.random.Random

val digitWords = listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "niner")
/**
 * Numbers are spoken digit by digit, so 209 becomes "two zero niner".
 */
fun spokenNumber(n: Int): String = n.toString().map { digitWords[it - '0'] }.joinToString(" ")

/**
 * Generates airport traffic: arrivals entering on a randomly chosen STAR/transition,
 * departures leaving via a random SID transition fix.
 */
class Generator(
    private val airport: Airport,
    private val tables: Tables,
    private val rnd: Random,
    private val sectorNm: Double = 40.0,
) {
    data class Spawn(val route: List<NavFix>, val name: String, val start: Vec)
    data class Entry(val route: List<NavFix>, val name: String)
    data class Ident(val icao: String, val callsign: String, val spoken: String, val type: String)

    private val used = HashSet<String>()
    private val mix: Map<String, Int>

    init {
        /**
         * Falls back to the first airport's mix when this airport has none, which throws if
         * byAirport is empty.
         */
        val byIcao = tables.byAirport[airport.icao] ?: tables.byAirport.values.first()
        /**
         * Only airlines with a definition are kept, so the getValue lookup in nextIdent cannot
         * miss.
         */
        mix = byIcao.filterKeys { tables.airlines.containsKey(it) }
    }

    fun nextDouble(): Double = rnd.nextDouble()
    fun nextInt(n: Int): Int = rnd.nextInt(n)

    fun nextIdent(): Ident {
        val total = mix.values.sum()
        // Weighted pick: with weights A=3 and B=1, r of 0 to 2 selects A and r of 3 selects B. A
        // zero total makes nextInt throw.
        var r = rnd.nextInt(total)
        var airline = mix.keys.first()
        for ((k, w) in mix) { r -= w; if (r < 0) { airline = k; break } }
        val def = tables.airlines.getValue(airline)
        var type = def.types[rnd.nextInt(def.types.size)]
        // A type without a performance entry is replaced by "A320".
        if (!tables.types.containsKey(type)) type = "A320"
        var cs: String
        var n: Int
        do {
            // Three draws in ten give a flight number from 1 to 99; the rest give 100 to 3999.
            n = if (rnd.nextInt(10) < 3) rnd.nextInt(1, 100) else rnd.nextInt(100, 4000)
            cs = airline + n
        } while (!used.add(cs))
        val perf = tables.perf(type)
        val suffix = when (perf.wake) { "H" -> " heavy"; "J" -> " super"; else -> "" }
        val spoken = def.callsign + " " + spokenNumber(n) + suffix
        return Ident(airline, cs, spoken, type)
    }

    /** An arrival entry: a STAR/transition the aircraft joins from outside the sector edge, or an entry fix. */
    fun arrivalEntry(fixes: Map<String, NavFix>): Spawn {
        val edge = sectorNm + 3.0
        // Every STAR + transition, offered as a follow-the-route candidate: enroute
        // transitions lead INTO the common route (enroute leg + its common-route continuation).
        val candidates = mutableListOf<Pair<Procedure, List<NavFix>>>()
        for (star in airport.stars) {
            val common = star.transitions.firstOrNull { it.type == "common" }?.legs ?: emptyList()
            val enroutes = star.transitions.filter { it.type == "enroute" }
            if (enroutes.isEmpty()) {
                candidates.add(star to common.mapNotNull { fixes[it.fix] })
            } else {
                for (t in enroutes) {
                    val chain = (t.legs + common).mapNotNull { fixes[it.fix] }
                       .distinctBy { it.id }   // transition→common seam fix can repeat
                    candidates.add(star to chain)
                }
            }
        }
        // pick a candidate whose chain has any fix inside the edge
        val eligible = candidates.filter { (_, legs) -> legs.any { it.pos.length <= edge } }
        if (eligible.isNotEmpty()) {
            val (star, legs) = eligible[rnd.nextInt(eligible.size)]
            // Fixes before the first one within the edge are dropped from the route.
            val i = legs.indexOfFirst { it.pos.length <= edge }
            val kept = legs.drop(i)
            // aircraft starts 5-9 nm out on the leg leading into its first kept fix
            val prev = legs.getOrNull(i - 1)
            // With no earlier fix, the point is projected out to the edge radius, so a fix at 20
            // nm gives a point at 43 nm. The 1.0 floor prevents division by zero at the origin.
            val from = prev?.pos ?: kept.first().pos * (edge / kept.first().pos.length.coerceAtLeast(1.0))
            val dir = kept.first().pos - from
            val offs = 5.0 + rnd.nextDouble() * 4.0
            val start = kept.first().pos - dir * (offs / dir.length.coerceAtLeast(0.1))
            return Spawn(kept, star.id, start)
        }
        // fallback: an entry fix inside the edge, else any fix between 15 nm and the edge
        val entries = fixes.values.filter { it.fix.entry && it.pos.length <= edge }
            .ifEmpty { fixes.values.filter { it.pos.length in 15.0..edge } }
        if (entries.isNotEmpty()) {
            val f = entries[rnd.nextInt(entries.size)]
            val out = Vec(0.0, 0.0).bearingTo(f.pos)
            val start = f.pos + Vec.heading(out) * (5.0 + rnd.nextDouble() * 4.0)
            return Spawn(listOf(f), f.id, start)
        }
        // Last resort: a fix 35 nm out and a start 42 nm out on one random bearing, at the default
        // 40 nm sector.
        val a = rnd.nextDouble() * 360
        val f = NavFix(Fix("ENTRY", 0.0, 0.0), Vec.heading(a) * (sectorNm - 5))
        return Spawn(listOf(f), "boundary", Vec.heading(a) * (sectorNm + 2))
    }

    /** The exit fix for a departure: a random SID transition's last fix. */
    fun departureExit(fixes: Map<String, NavFix>): NavFix? {
        val sids = airport.sids.flatMap { it.transitions.filter { t -> t.type == "enroute" } }
        val candidates = sids.mapNotNull { t -> t.legs.lastOrNull()?.fix?.let { fixes[it] } }
            .ifEmpty { fixes.values.filter { it.pos.length in 20.0..50.0 } }
        if (candidates.isEmpty()) return null
        return candidates[rnd.nextInt(candidates.size)]
    }
}
