package app.phosphor.atc.ui

/** A selectable airport. */
data class AirportPick(val icao: String, val city: String, val name: String)
