/*
 * Runs a seeded radar-approach traffic simulation around one airport, advanced by repeated calls
 * to step. Each step moves active aircraft under the current wind, spawns arrivals and departures
 * at a rate tied to the local hour, moves aircraft through their statuses and removes finished
 * ones, rebuilds the conflict list, records replay snapshots and sometimes shifts the wind. The
 * public clearance methods change an aircraft's targets and lateral mode, then log the instruction
 * followed by a pilot readback through say. The radio log, replay buffer and stats are shared,
 * mutable state that both the step cycle and the clearance methods write.
 */
package app.phosphor.core.sim

import app.phosphor.core.Airport
import app.phosphor.core.RunwayEnd
import app.phosphor.core.Vec
import app.phosphor.core.turnTo
import app.phosphor.core.wrap360

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.random.Random

/**
 * The simulation world. All positions are expressed in the airport-local flat
 * frame (nm). Arrivals enter on arrival routes and are handed to Tower on
 * final; departures climb out and are handed to Center once clear.
 */
class World(
    val airport: Airport,
    val tables: Tables,
    val settings: Settings = Settings(),
    localHour: Double = 12.0
) {
    /**
     * One seeded generator is shared with the Generator, so spawn timing, wind drift, cruise
     * levels and misread readbacks all draw from the same sequence.
     */
    private val rnd = Random(settings.seed)
    private val gen = Generator(airport, tables, rnd, settings.sectorNm)
    private val proj = airport.projection
    /**
     * Fixes are keyed by id, and each position is projected into the local frame once; if two
     * fixes share an id, associate keeps the later one.
     */
    val fixes: Map<String, NavFix> = airport.fixes.associate { it.id to NavFix(it, proj.toLocal(it.lat, it.lon)) }

    var time = 0.0          // scenario seconds elapsed
        private set
    var localHour = localHour
        private set
    /**
     * The initial wind is from 0–360° at 4–16 kt; it must be set before runwayInUse because
     * pickRunway reads it.
     */
    var wind: Wind = Wind((rnd.nextDouble() * 360.0).wrap360(), 4.0 + rnd.nextDouble() * 12.0)
        private set

    /**
     * Holds every aircraft not yet REMOVED, including LANDED, DEPARTED and HANDED_OFF ones that
     * are still fading out.
     */
    val aircraft = ArrayList<Aircraft>()
    val log = ArrayList<Transmission>()        // radio log (newest last)
    val conflicts = ArrayList<Conflict>()
    val replay = ArrayList<Snapshot>()

    /** Runway currently in use for arrivals (and assumed for departures). */
    var runwayInUse: RunwayEnd = pickRunway()
        private set

    // -- scoring / state ----------------------------------------------------
    private var nextArrival = 20.0
    /**
     * The first arrival spawns at 20 s and the first departure at 45 s of scenario time; after
     * that, spawn sets both.
     */
    private var nextDeparture = 45.0
    private var nextId = 1

    /**
     * landed, departed, goArounds and handled are running totals, while losses is the highest
     * number of simultaneous actual losses seen in any one step; closestNm starts at 99 and only
     * drops when an actual loss is recorded.
     */
    class Stats {
        var landed = 0
        var departed = 0
        var goArounds = 0
        var losses = 0
        var handled = 0
        var closestNm = 99.0
    }
    var stats = Stats()

    /**
     * Scores both ends of the four longest runways as headwind × 10 + length / 1000, so wind
     * dominates: a 10 kt headwind on a 10,000 ft runway scores 100 + 10 = 110, and a tailwind
     * makes the first term negative; it runs only once, when the world is built.
     */
    private fun pickRunway(): RunwayEnd {
        // Prefer the longest primary runway aligned best with the wind
        val candidates = airport.runways.sortedByDescending { it.lengthFt }.take(4).flatMap { r -> r.ends }
        return candidates.maxByOrNull { e ->
            // Headwind component weighted over runway length
            val hw = wind.kts * cos(Math.toRadians(wind.fromDeg - e.headingTrue))
            val runwayLen = airport.runways.first { e in it.ends }.lengthFt.toDouble()
            (hw * 10) + runwayLen / 1000.0
        } ?: candidates.first()
    }

    /** Movement rate (movements/hour) for the current hour of day. */
    private fun hourlyRate(): Double {
        // Hours with no entry in the hourly table default to 4% of the daily movements.
        val pct = airport.hourly.getOrElse(localHour.toInt() % 24) { 4.0 }
        // For example, 500 movements/day at 6% gives 500 × 0.06 × 0.40 × trafficLevel = 12
        // movements/hour at trafficLevel 1.
        return airport.movementsPerDay * (pct / 100.0) * SECTOR_SHARE * settings.trafficLevel
    }

    /** Advance the world by dt seconds. */
    fun step(dt: Double) {
        time += dt
        // localHour wraps at 24 so it can index the hourly table.
        localHour = (localHour + dt / 3600.0) % 24.0

        // Move everything
        val w = wind.vector
        for (a in aircraft) if (a.status == Status.ACTIVE) a.step(dt, w, time)

        // Spawning
        spawn()
        // Lifecycle transitions, separation, replay
        lifecycle()
        separation()
        // nextSnapshotAt moves forward by only 1 s per step, so if dt is larger than 1 s the
        // snapshots fall behind and catch up one per step.
        if (time >= nextSnapshotAt) { snapshot(); nextSnapshotAt += 1.0 } // ~1 Hz replay
        // occasional wind drift
        if (rnd.nextDouble() < dt / 900.0) driftWind()
    }
    private var nextSnapshotAt = 0.0

    private fun driftWind() {
        // Each drift moves the direction by up to ±10° and the speed by up to ±3 kt, clamped to
        // 0–30 kt; runwayInUse is not picked again afterwards.
        wind = Wind((wind.fromDeg + (rnd.nextDouble() * 20 - 10)).wrap360(), (wind.kts + (rnd.nextDouble() * 6 - 3)).coerceIn(0.0, 30.0))
    }

    private fun spawn() {
        // Spawn cadence keyed to the current hourly movement rate, with random jitter.
        val perHour = hourlyRate().coerceAtLeast(2.0)
        val arrGap = 3600.0 / (perHour * 0.5)        // seconds between arrivals
        val depGap = 3600.0 / (perHour * 0.5)       // seconds between departures
        // At most one arrival and one departure spawn per step, however far past due the timer is.
        if (time >= nextArrival) {
            spawnArrival()
            nextArrival = time + arrGap * (0.6 + rnd.nextDouble() * 0.8)
        }
        if (time >= nextDeparture) {
            spawnDeparture()
            nextDeparture = time + depGap * (0.6 + rnd.nextDouble() * 0.8)
        }
    }

    private fun spawnArrival() {
        val ident = gen.nextIdent()
        val perf = tables.perf(ident.type)
        val entry = gen.arrivalEntry(fixes)
        val first = entry.route.first()
        val startPos = entry.start
        val flAlt = listOf(9000.0, 10000.0, 11000.0, 12000.0).random(rnd)
        val a = Aircraft(
            id = nextId++, callsign = ident.callsign, spoken = ident.spoken, type = ident.type,
            perf = perf, flight = Flight.ARRIVAL, pos = startPos,
            alt = flAlt, hdg = startPos.bearingTo(first.pos),
            ias = perf.descent + 20.0
        )
        a.targetAlt = flAlt
        a.targetIas = a.ias
        a.route = entry.route
        a.routeIndex = 0
        a.lateral = Lateral.ROUTE
        a.runway = runwayInUse.id
        aircraft += a
        stats.handled++
        // Initial call on frequency
        say(a, "${a.spoken}, with you, descending ${spokenAlt(flAlt)}, ${entry.name.lowercase().replace("rw", "runway ")} arrival", toPilot = false)
    }

    private fun spawnDeparture() {
        val ident = gen.nextIdent()
        val perf = tables.perf(ident.type)
        // The threshold position comes from runwayEnds, matched by the id of the runway in use.
        val rw = runwayEnds.first { it.first.id == runwayInUse.id }
        val end = rw.first
        val thr = rw.second
        val a = Aircraft(
            id = nextId++, callsign = ident.callsign, spoken = ident.spoken, type = ident.type,
            perf = perf, flight = Flight.DEPARTURE, pos = thr,
            alt = end.elevFt + 50, hdg = end.headingTrue, ias = 150.0
        )
        a.targetAlt = 5000.0
        a.targetIas = 220.0
        a.vs = perf.climbRate * 0.8
        a.targetHdg = end.headingTrue
        val sid = gen.departureExit(fixes)
        // Without an exit fix, the departure keeps the runway heading as its target and its
        // default lateral mode.
        if (sid != null) {
            a.route = listOf(sid)
            a.routeIndex = 0
            a.lateral = Lateral.ROUTE
        }
        a.runway = runwayInUse.id
        aircraft += a
        stats.handled++
        say(a, "${a.spoken}, airborne runway ${spokenRunway(end.id)}, climbing ${spokenAlt(5000.0)}", false)
    }

    private fun lifecycle() {
        // An explicit iterator lets REMOVED aircraft be dropped from the list while it is being
        // walked.
        val it = aircraft.iterator()
        while (it.hasNext()) {
            val a = it.next()
            when (a.status) {
                Status.ACTIVE -> {
                    // Tower handoff & landing detection
                    val dist = a.finalDistance()
                    if (a.onFinal && dist != null) {
                        // Hand off to tower once inside 6 nm on final
                        if (dist < 6.0 && a.handoffAt < 0) {
                            a.handoffAt = time
                            say(a, "${a.spoken}, contact tower, good day", toPilot = true)
                            say(a, "tower, ${a.spoken}", false)
                        }
                        // Unstable close to the field -> go around
                        val targetAgl = 600.0
                        val gs = a.glideslopeAlt()
                        // Inside 1 nm, being more than 600 ft above the glideslope or faster than
                        // vref + 35 (165 kt when vref is 130) triggers a single go-around.
                        if (dist < 1.0 && (a.alt > gs + targetAgl || a.ias > a.perf.vref + 35)) {
                            if (!a.goAround) goAround(a)
                        }
                        // Landing when at the threshold or down near field elevation
                        if (dist < 0.05 || a.alt <= (a.ils?.elevFt ?: 0.0) + 40) {
                            // handoffAt is reused as the landing time so that the 20 s fade-out
                            // below starts from touchdown.
                            a.status = Status.LANDED; stats.landed++; a.handoffAt = time
                        }
                    }
                    // Departure exit (beyond 3/4 of the sector radius / above 11.5k)
                    if (a.flight == Flight.DEPARTURE && (a.pos.length > settings.sectorNm * 0.75 || a.alt > 11500)) {
                        a.status = Status.DEPARTED; stats.departed++; a.handoffAt = time
                        say(a, "${a.spoken}, contact center, good day", toPilot = true)
                    }
                    // Arrival that has flown out of the sector
                    if (a.flight == Flight.ARRIVAL && a.pos.length > settings.sectorNm + 12 && a.ageSec > 60) {
                        a.status = Status.REMOVED
                    }
                }
                Status.LANDED, Status.DEPARTED, Status.HANDED_OFF -> {
                    // Fade out shortly after handoff
                    if (time - a.handoffAt > 20) a.status = Status.REMOVED
                }
                Status.REMOVED -> {}
            }
            if (a.status == Status.REMOVED) it.remove()
        }
    }

    private fun goAround(a: Aircraft) {
        // A go-around turns the aircraft to the ILS course in heading mode, climbs it to 3000 ft
        // and drops the ILS capture, so clearIls must be issued again.
        a.goAround = true
        stats.goArounds++
        a.lateral = Lateral.HEADING
        a.targetHdg = a.ilsCourse
        a.targetAlt = 3000.0
        a.targetIas = a.perf.approach + 30.0
        a.established = false
        a.onGlideslope = false
        a.ils = null
        a.ilsPos = null
        a.handoffAt = -1.0 // re-handoff
        say(a, "${a.spoken}, going around", false)
    }

    private fun separation() {
        conflicts.clear()
        // Aircraft at or below 400 ft are left out, so traffic on the ground or in the flare
        // raises no conflicts.
        val active = aircraft.filter { it.status == Status.ACTIVE && it.alt > 400 }
        for (i in active.indices) for (j in i + 1 until active.size) {
            val a = active[i]
            val b = active[j]
            val sep = a.pos.distanceTo(b.pos)
            val vertSep = abs(a.alt - b.alt)
            // Current conflict (existing loss)
            val now = sep < 3.0 && vertSep < 1000.0
            // Predicted conflict look-ahead ~90 s
            var predicted = false
            // Look-ahead runs only for pairs within 12 nm: each aircraft is projected 90 s along
            // its track at ground speed (7.5 nm at 300 kt), and its altitude is projected vs × 1.5
            // minutes, which treats vs as feet per minute.
            if (!now && sep < 12.0) {
                val lookA = 90.0
                val pa = a.pos + Vec.heading(a.track) * (a.gs / 3600.0 * lookA)
                val pb = b.pos + Vec.heading(b.track) * (b.gs / 3600.0 * lookA)
                val vA = a.alt + a.vs * 1.5
                val vB = b.alt + b.vs * 1.5
                if (pa.distanceTo(pb) < 3.0 && abs(vA - vB) < 1000.0) predicted = true
            }
            if (now || predicted) conflicts += Conflict(a, b, sep, vertSep, predicted)
            // Only actual losses, not predicted ones, lower closestNm.
            if (now) stats.closestNm = minOf(stats.closestNm, sep)
        }
        // Taking the max keeps the worst simultaneous count instead of adding up losses over time.
        stats.losses = max(stats.losses, conflicts.count { !it.predicted })
    }

    private fun snapshot() {
        // Each snapshot lists only ACTIVE aircraft, so aircraft that are fading out disappear from
        // replay at once.
        replay += Snapshot(time, aircraft.filter { it.status == Status.ACTIVE }.map {
            SnapTarget(it.id, it.pos.x, it.pos.y, it.alt, it.hdg, it.gs, it.callsign)
        })
        // 14,400 frames at one per second is four hours; removeAt(0) shifts the whole ArrayList
        // each time.
        if (replay.size > 14400) replay.removeAt(0) // cap ~4 h
    }

    // -- radio ---------------------------------------------------------------
    fun say(a: Aircraft?, text: String, toPilot: Boolean) {
        // Controller lines are logged as "YOU"; pilot lines use the callsign, or "---" when there
        // is no aircraft, and the log keeps the newest 300 entries.
        log += Transmission(time, if (toPilot) "YOU" else (a?.callsign ?: "---"), text, toPilot)
        if (log.size > 300) log.removeAt(0)
    }

    // -- clearances ------------------------------------------------------------
    /** Magnetic heading the player uses; truth = mag + magVar. */
    fun magnetic(trueDeg: Double) = (trueDeg - airport.magVar).wrap360()
    /**
     * The inverse of magnetic: with magVar 10, magnetic 90 becomes true 100.
     */
    fun toTrue(magDeg: Double) = (magDeg + airport.magVar).wrap360()

    fun heading(a: Aircraft, magHdg: Int, turn: Turn = Turn.SHORTEST) {
        a.lateral = Lateral.HEADING
        a.targetHdg = toTrue(magHdg.toDouble())
        a.turn = turn
        // A heading vector cancels any ILS clearance and glideslope capture.
        a.ils = null
        a.ilsPos = null
        a.established = false
        a.onGlideslope = false
        val dir = when (turn) {
            Turn.LEFT -> "turn left heading"
            Turn.RIGHT -> "turn right heading"
            else -> {
                // For the shortest turn, the phrase follows the sign of turnTo, with a negative
                // delta spoken as left; this sets only the wording, while the turn itself follows
                // a.turn.
                val delta = a.hdg.turnTo(a.targetHdg)
                if (delta < 0) "turn left heading" else "turn right heading"
            }
        }
        say(a, "${a.spoken}, $dir ${spokenHeading(magHdg)}", toPilot = true)
        readback(a, "$dir ${spokenHeading(magHdg)}")
    }

    fun altitude(a: Aircraft, ft: Int) {
        // Any target at or below the current altitude is worded as a descent.
        val word = if (ft > a.alt) "climb and maintain" else "descend and maintain"
        a.targetAlt = ft.toDouble()
        a.onGlideslope = false
        say(a, "${a.spoken}, $word ${spokenAlt(ft.toDouble())}", toPilot = true)
        readback(a, "$word ${spokenAlt(ft.toDouble())}")
    }

    fun speed(a: Aircraft, kts: Int) {
        // Any target at or below the current airspeed is worded as a reduction.
        val word = if (kts > a.ias) "increase speed to" else "reduce speed to"
        a.targetIas = kts.toDouble()
        say(a, "${a.spoken}, $word ${spokenNumber(kts)} knots", toPilot = true)
        readback(a, "$word ${spokenNumber(kts)} knots")
    }

    fun direct(a: Aircraft, fix: NavFix) {
        // Replaces the whole route with the single fix.
        a.route = listOf(fix)
        a.routeIndex = 0
        a.lateral = Lateral.DIRECT
        a.ils = null
        a.established = false
        say(a, "${a.spoken}, proceed direct ${fix.fix.name ?: fix.id}", true)
        readback(a, "direct ${fix.fix.name ?: fix.id}")
    }

    fun hold(a: Aircraft, fix: NavFix) {
        // Entering a hold resets the leg state, so the hold always starts on the inbound leg with
        // its timer at zero.
        a.holdFix = fix
        a.lateral = Lateral.HOLD
        a.holdOutbound = false
        a.holdTimer = 0.0
        say(a, "${a.spoken}, hold at ${fix.id} as published, expect further clearance in one zero minutes", true)
        readback(a, "hold at ${fix.id}")
    }

    fun clearIls(a: Aircraft, end: RunwayEnd): Boolean {
        val rw = runwayEnds.first { it.first.id == end.id }
        val thr = rw.second
        val course = end.headingTrue
        // must be at least 2 nm out on the approach side and roughly facing inbound
        val toField = a.pos - thr
        // along is the distance of the aircraft from the threshold measured back along the course,
        // assuming Vec.heading points along the course: for a course of 090, an aircraft 5 nm
        // short of the threshold gives along = 5.
        val along = -(toField.x * Vec.heading(course).x + toField.y * Vec.heading(course).y)
        val headingErr = abs(a.hdg.turnTo(course))
        // Clearance is refused when the aircraft is within 2 nm, past the threshold, or more than
        // 100° off the inbound course.
        if (along < 2.0 || headingErr > 100) {
            // not set up properly; pilot reports unable
            say(a, "${a.spoken}, unable, we're not set up for the ILS from here", false)
            return false
        }
        a.ils = end
        a.ilsPos = thr
        a.ilsCourse = course
        // clearIls only arms the localizer; capture and glideslope tracking start with established
        // and onGlideslope false.
        a.established = false            // must intercept & capture first
        a.onGlideslope = false
        a.runway = end.id
        a.lateral = Lateral.LOCALIZER
        say(a, "${a.spoken}, ${a.pos.distanceTo(thr).toInt()} miles from the field, cleared ILS runway ${spokenRunway(end.id)} approach", true)
        readback(a, "cleared ILS runway ${spokenRunway(end.id)}")
        return true
    }

    fun handoff(a: Aircraft) {
        // A manual handoff takes the aircraft off the frequency now, and lifecycle removes it 20 s
        // later.
        a.status = Status.HANDED_OFF
        a.handoffAt = time
        say(a, "${a.spoken}, contact ${if (a.flight == Flight.ARRIVAL) "tower" else "center"}, good day", toPilot = true)
        readback(a, "good day")
    }

    /** Occasionally misread back in Pro mode. */
    private fun readback(a: Aircraft, text: String) {
        val pro = settings.realism == Realism.PRO
        // In PRO realism, 4% of readbacks become a request to repeat, and the clearance is still
        // applied.
        val misread = pro && rnd.nextDouble() < 0.04
        val body = if (misread) "say again for ${a.spoken}?" else "$text, ${a.spoken}"
        say(a, body, false)
    }

    companion object {
        /** This position covers roughly 40% of the local traffic load. */
        const val SECTOR_SHARE = 0.40

        fun spokenAlt(ft: Double): String {
            val n = ft.toInt()
            // At or above 18,000 ft altitude is spoken as a flight level (24,000 becomes flight
            // level 240); below that, thousands and hundreds are spoken and tens are dropped, so
            // 9,550 is read as nine thousand five hundred.
            return if (n >= 18000) "flight level ${spokenNumber(n / 100)}"
            else {
                val th = n / 1000
                val hu = (n % 1000) / 100
                buildString {
                    if (th > 0) append(spokenNumber(th)).append(" thousand")
                    if (hu > 0) append(if (th > 0) " " else "").append(spokenNumber(hu)).append(" hundred")
                }
            }
        }
        fun spokenRunway(id: String): String {
            val digits = id.filter { it.isDigit() }
            val side = id.filter { it.isLetter() }
            val n = digits.toInt()
            // A two-digit id with a leading zero, such as 09L, is read digit by digit as "zero"
            // plus nine plus " left"; other ids are spoken as whole numbers.
            val num = if (digits.length == 2 && digits[0] == '0') "zero ${spokenNumber(digits[1] - '0')}" else spokenNumber(n)
            val s = when (side) { "L" -> " left"; "R" -> " right"; "C" -> " center"; else -> "" }
            return "$num$s"
        }
        fun spokenHeading(mag: Int): String {
            val s = spokenNumber(mag)
            // Headings are spoken as three digits, so 90 is zero niner zero and 5 is zero zero five.
            return when { mag < 10 -> "zero zero $s"; mag < 100 -> "zero $s"; else -> s }
        }
    }

    /** Runway ends paired with their threshold positions, computed once. */
    val runwayEnds: List<Pair<RunwayEnd, Vec>> =
        airport.runways.flatMap { r -> r.ends.map { it to proj.toLocal(it.lat, it.lon) } }
}
