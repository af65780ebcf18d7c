/*
 * Builds a libGDX scope view from the fragment arguments. It reads the airport file and the
 * aircraft and airline tables from assets and works out the current hour at the airport. It then
 * hands these, the chosen phosphor colour and a time-based seed to ScopeGame. newInstance supplies
 * the arguments.
 */
package app.phosphor.atc.scope

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.phosphor.core.Airport
import app.phosphor.core.sim.Settings
import app.phosphor.core.sim.Tables
import app.phosphor.gdx.Phosphor
import app.phosphor.gdx.ScopeController
import app.phosphor.gdx.ScopeGame
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidFragmentApplication
import java.time.ZoneId
import java.time.ZonedDateTime

/** Hosts the libGDX scope canvas. */
class ScopeFragment : AndroidFragmentApplication() {

    /**
     * Read only when the view is created, so it must be assigned before then to reach the game.
     */
    var controller: ScopeController? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // Without an "icao" argument the fragment falls back to KJFK; the asset name is
        // lowercased, e.g. airports/kjfk.json.
        val icao = requireArguments().getString("icao") ?: "KJFK"
        val amber = requireArguments().getBoolean("amber", false)
        val airport = Airport.fromJson(
            requireContext().assets.open("airports/${icao.lowercase()}.json")
                .bufferedReader().use { it.readText() }
        )
        val tables = Tables.load(
            requireContext().assets.open("data/aircraft.json").bufferedReader().use { it.readText() },
            requireContext().assets.open("data/airlines.json").bufferedReader().use { it.readText() },
        )
        // If the airport's zone id cannot be resolved, the device's default zone is used instead.
        val tz = runCatching { ZoneId.of(airport.tz) }.getOrDefault(ZoneId.systemDefault())
        val now = ZonedDateTime.now(tz)
        // Fractional hour, e.g. 14:30 gives 14 + 30/60 = 14.5.
        val localHour = now.hour + now.minute / 60.0

        val config = AndroidApplicationConfiguration().apply {
            useAccelerometer = false
            useCompass = false
            useWakelock = true
            useImmersiveMode = false
            numSamples = 0
        }
        return initializeForView(
            ScopeGame(
                airport, if (amber) Phosphor.AMBER else Phosphor.GREEN, tables,
                Settings(seed = System.currentTimeMillis()), localHour, controller,
            ),
            config,
        )
    }

    companion object {
        fun newInstance(icao: String, amber: Boolean): ScopeFragment =
            ScopeFragment().apply {
                arguments = Bundle().apply {
                    putString("icao", icao)
                    putBoolean("amber", amber)
                }
            }
    }
}
