/*
 * Opens the scope in a desktop window. The first argument picks the airport (KJFK when there is
 * none), the word amber anywhere in the arguments picks the amber palette, and the simulation is
 * seeded from the clock. It starts at the airport's local time of day.
 */
package app.phosphor.desktop

import app.phosphor.core.Airport
import app.phosphor.core.sim.Settings
import app.phosphor.core.sim.Tables
import app.phosphor.gdx.Phosphor
import app.phosphor.gdx.ScopeGame
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import java.time.ZoneId
import java.time.ZonedDateTime

/** The scope on the desktop (libGDX LWJGL3), standalone: no controller, so the comms lines are drawn on the scope. */
fun main(args: Array<String>) {
    val icao = args.getOrElse(0) { "KJFK" }
    // Reads a file from the classpath root; a missing file stops the launch here with a
    // NullPointerException from the !! operator.
    fun asset(path: String) = ScopeGame::class.java.getResource("/$path")!!.readText()
    val airport = Airport.fromJson(asset("airports/${icao.lowercase()}.json"))
    val tables = Tables.load(asset("data/aircraft.json"), asset("data/airlines.json"))
    // The start hour is a fraction: at 14:30 in the airport's time zone, ScopeGame gets 14.5.
    val now = ZonedDateTime.now(ZoneId.of(airport.tz))
    val theme = if ("amber" in args) Phosphor.AMBER else Phosphor.GREEN
    val config = Lwjgl3ApplicationConfiguration().apply { setTitle("Phosphor $icao"); setWindowedMode(1024, 768) }
    Lwjgl3Application(
        ScopeGame(airport, theme, tables, Settings(seed = System.currentTimeMillis()), now.hour + now.minute / 60.0),
        config,
    )
}
